/*
 * Checks the playlist service's expand, save, load and cancel actions by sending it intents and
 * reading back the broadcasts it sends, its status queries and the static current playlist. Each
 * test queues one or more intents through run(), then asserts on the recorded broadcast actions
 * and on the status extra of the latest one. Because the current playlist and the AudioService
 * playlist are static, each test sets the current playlist itself before acting on it.
 */
package com.pelsavik.mp3.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Host host = new Host();
    /**
     * Collects every broadcast of these five actions in arrival order; tests clear it between
     * phases so their assertions see only the latest work.
     */
    private final List<Intent> broadcasts = host.record(PlaylistManager.BROADCAST_PLAYLIST_LOADED,
            PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
            PlaylistManager.BROADCAST_PLAYLIST_SAVED, PlaylistManager.ERROR);

    /**
     * All intents are started before any service work runs, so they are handled in the order
     * given; the cancel test relies on this to put a cancel ahead of later work.
     */
    private void run(Intent... intents) throws Exception {
        for (Intent intent : intents)
            host.app.startService(intent);
        host.runStartedServices();
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, host.app, PlaylistManager.class).putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * Points the expand at the four array resources and asks for a save afterwards, which is why a
     * successful expand is followed by PLAYLIST_SAVED.
     */
    private Intent expand(String filename) {
        return intent(PlaylistManager.ACTION_EXPAND, filename)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private static Playlist playlist(String id) {
        Playlist list = new Playlist();
        list.id = id;
        list.name = "Name of " + id;
        list.author = "Author";
        list.artwork = "cover.png";
        return list;
    }

    /**
     * Reads the status extra of the most recent broadcast; it throws if nothing has been recorded
     * yet.
     */
    private String lastStatus() {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void expandBuildsTracksFromTheArraysAndSavesThemForLoad() throws Exception {
        // The id, name and author set here must survive expanding, as the asserts on these three
        // fields below show, while the tracks come from the arrays.
        PlaylistManager.setCurrentPlaylist(playlist("mine"));
        run(expand("mine.playlist"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(broadcasts));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // Identity rather than equality: AudioService must hold the very same playlist object.
        assertTrue(AudioService.playlist == expanded);
        assertEquals("mine", expanded.id);
        assertEquals("Name of mine", expanded.name);
        assertEquals("Author", expanded.author);
        String[] files = host.app.getResources().getStringArray(R.array.track_files);
        // One track per entry in track_files; checking the last index catches any off-by-one in
        // building the list.
        assertEquals(files.length, expanded.tracks.size());
        AudioItem last = expanded.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1], last.url);
        assertEquals(host.app.getResources().getStringArray(R.array.track_titles)[files.length - 1], last.title);
        assertEquals(host.app.getResources().getStringArray(R.array.track_descriptions)[files.length - 1], last.description);
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(host.app));

        // Clearing the current playlist forces the load to read the saved file instead of reusing
        // the object in memory.
        PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
        run(PlaylistManager.createLoadIntent(host.app, "mine.playlist"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), Host.actions(broadcasts));
        assertEquals("mine", broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        // A playlist just read from file is FRESH, whereas one just written reports SAVED.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(host.app));
        assertEquals(files[0], PlaylistManager.getCurrentPlaylist().tracks.get(0).url);
        assertTrue(AudioService.playlist == PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("saved"));
        run(intent(PlaylistManager.ACTION_SAVE, "saved.playlist"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), Host.actions(broadcasts));
        assertTrue(host.app.getFileStreamPath("saved.playlist").exists());
        assertFalse(PlaylistManager.isSavingOrExpanding(host.app));
    }

    @Test
    public void loadReportsMissingStaleUnnamedAndUnreadableFiles() throws Exception {
        run(PlaylistManager.createLoadIntent(host.app, "missing.playlist"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), Host.actions(broadcasts));
        assertEquals("NOT_FOUND", lastStatus());

        PlaylistManager.setCurrentPlaylist(playlist("old"));
        run(intent(PlaylistManager.ACTION_SAVE, "old.playlist"));
        // Sleeping 5 ms makes the file older than the 1 ms maximum age given to the load below, so
        // that load must report STALE.
        Thread.sleep(5);
        broadcasts.clear();
        run(intent(PlaylistManager.ACTION_LOAD, "old.playlist").putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), Host.actions(broadcasts));
        assertEquals("STALE", lastStatus());

        // Broadcasts were not cleared since the stale load, so NOT_LOADED sits at index 0 and this
        // run's ERROR at index 1.
        run(intent(PlaylistManager.ACTION_LOAD, ""));
        assertEquals("ERROR", Host.actions(broadcasts).get(1));
        assertEquals("ERROR_LOADING", lastStatus());

        // Writes a file in the saved shape, a timestamp followed by an object, but the object is a
        // String. The load can open it yet not use it, and reports NOT_LOADED, unlike the empty
        // name above, which gives ERROR. Mode 0 is Context.MODE_PRIVATE.
        try (ObjectOutputStream out = new ObjectOutputStream(host.app.openFileOutput("other.playlist", 0))) {
            out.writeLong(System.currentTimeMillis());
            out.writeObject("not a playlist");
        }
        broadcasts.clear();
        run(PlaylistManager.createLoadIntent(host.app, "other.playlist"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), Host.actions(broadcasts));
        assertEquals("ERROR_LOADING", lastStatus());
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void expandAndSaveWithoutPlaylistOrFilenameFail() throws Exception {
        run(expand("none.playlist"));
        assertEquals(Arrays.asList("ERROR"), Host.actions(broadcasts));
        assertEquals("ERROR_EXPANDING", lastStatus());

        run(intent(PlaylistManager.ACTION_SAVE, "none.playlist"));
        assertEquals("ERROR_SAVING", lastStatus());

        PlaylistManager.setCurrentPlaylist(playlist("unnamed"));
        run(intent(PlaylistManager.ACTION_SAVE, ""));
        // Broadcasts pile up across the three failed runs of this test, hence three ERROR actions
        // in the list.
        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), Host.actions(broadcasts));
        assertEquals("ERROR_SAVING", lastStatus());
        // Neither the failed expand, though it asked to save, nor the failed save may leave a file
        // behind.
        assertFalse(host.app.getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void cancelEndsTheWorkStillToComeOnThatInstance() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("kept"));
        // The cancel is queued first, so the expand and the load behind it are both reported as
        // cancelled. The current playlist keeps the zero tracks it was created with.
        run(intent(PlaylistManager.ACTION_CANCEL, null), expand("kept.playlist"), PlaylistManager.createLoadIntent(host.app, "kept.playlist"));
        assertEquals(Arrays.asList("ERROR", "ERROR"), Host.actions(broadcasts));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals("CANCELLED_LOADING", lastStatus());
        assertEquals(0, PlaylistManager.getCurrentPlaylist().tracks.size());
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
    }
}

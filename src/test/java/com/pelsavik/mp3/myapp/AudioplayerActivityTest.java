/*
 * Robolectric tests of AudioplayerActivity's grid of tracks, run against a Host that starts the
 * cache and player services, with tracks served by TrackServer. launch builds a fresh Host and
 * activity, so a second launch in one test stands for a restart with the files left on disk;
 * savePlaylist writes the playlist file the activity reads when it starts. The tests cover the
 * grid's contents and columns, tapping a track to download and play it, load errors shown as
 * toasts, and long presses that read a track's tags on a background thread into a dialog.
 */
package com.pelsavik.mp3.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final TrackServer server;
    private Host host;
    private AudioplayerActivity activity;

    public AudioplayerActivityTest() throws Exception {
        server = new TrackServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void launch() throws Exception {
        // The device plays every file as a track of one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new Host();
        // The cache service is built and bound before the activity, so that the activity's
        // bindService finds it.
        host.bindCache();
        activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // Runs the services the activity started during setup, so each test begins from a settled
        // state.
        host.runStartedServices();
    }

    /**
     * Saves the app's playlist file with tracks on the test server, named by their paths there.
     */
    private void savePlaylist(String... paths) throws Exception {
        Playlist list = new Playlist();
        // Titles equal the server paths, so a grid cell's text can be turned back into its URL
        // with server.url.
        list.id = "served";
        for (String path : paths) {
            AudioItem item = new AudioItem();
            item.title = path;
            item.url = server.url(path);
            list.tracks.add(item);
        }
        // Saved with the application context under the activity's playlist file name, so the next
        // launch reads it.
        new Playlist.PlaylistLoader(list).save(RuntimeEnvironment.getApplication(), AudioplayerActivity.PLAYLIST_FILE);
    }

    private RecyclerView grid() {
        // Takes the content view's first child to be the grid; a layout with another root view
        // would break this cast.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Only the attached child views are read, so the list holds the visible cells in order.
        for (int i = 0; i < grid().getChildCount(); ++i)
            titles.add(((TextView) grid().getChildAt(i)).getText().toString());
        return titles;
    }

    private void tap(int track) throws Exception {
        grid().getChildAt(track).performClick();
        // Runs the services the tap started, so the download and the playback are done before the
        // test checks them.
        host.runStartedServices();
    }

    private String cachedPath(int track) {
        // Maps a grid cell back to its cache path, failing the test unless the track is cached.
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = server.url(titles().get(track));
        assertTrue(cache.isCached(url));
        return cache.getCachedPath(url);
    }

    private ShadowMediaPlayer player() {
        // Reads AudioService's private player field, so renaming that field breaks these tests.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(host.service(AudioService.class), "player"));
    }

    private void offline() {
        // With no active network the cache refuses new downloads.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void longPressAndRead(int track) throws Exception {
        grid().getChildAt(track).performLongClick();
        // The request thread is null when the long press started no read; otherwise wait for it,
        // then idle the main looper so whatever it posted back runs.
        if (activity.trackInfoRequest != null)
            activity.trackInfoRequest.join();
        Host.idle();
    }

    @Test
    public void theGridShowsTheTrackArraysAtFirstAndTheSavedPlaylistLater() throws Exception {
        // The first launch finds no playlist file, so it shows the titles from the resource arrays
        // and ends in SAVED.
        launch();
        List<String> arrays = Arrays.asList(activity.getResources().getStringArray(R.array.track_titles));
        assertEquals(arrays, titles());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(activity));

        // The second launch reads the saved playlist back: the same titles, status FRESH, and the
        // cache switched to playlist.cache.
        launch();
        assertEquals(arrays, titles());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(activity));
        assertEquals("playlist.cache", ReflectionHelpers.getField(host.service(AudioCacheService.class), "currentFileName"));
    }

    @Test
    public void aLargeScreenInLandscapeHasMoreColumns() throws Exception {
        // The qualifiers apply to the next activity built, so each launch lays out for its own
        // orientation.
        RuntimeEnvironment.setQualifiers("large-port");
        launch();
        int portrait = ((GridLayoutManager) grid().getLayoutManager()).getSpanCount();
        RuntimeEnvironment.setQualifiers("large-land");
        launch();
        int landscape = ((GridLayoutManager) grid().getLayoutManager()).getSpanCount();
        // The message names both counts when the check fails.
        assertTrue(portrait + " columns in portrait, " + landscape + " in landscape", landscape > portrait);
    }

    @Test
    public void aTappedTrackIsDownloadedThenPlayedAndPlayedAtOnceLater() throws Exception {
        savePlaylist("/tracks/song.mp3");
        launch();
        tap(0);
        // A single tap both downloads the track and starts playing it.
        String path = cachedPath(0);
        assertEquals(DataSource.toDataSource(path), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        // Offline, a second tap still plays: the file is cached, so AudioService is the next
        // service started and no download is needed.
        offline();
        grid().getChildAt(0).performClick();
        Intent play = shadowOf(activity.getApplication()).peekNextStartedService();
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        host.runStartedServices();
        assertEquals(DataSource.toDataSource(path), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        // Every track lasts one second, so after two seconds playback has completed and the
        // service has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(host.service(AudioService.class)).isStoppedBySelf());
    }

    @Test
    public void aTrackThatCannotBeLoadedShowsWhyInAToast() throws Exception {
        // The first path is not served and answers 404; the second is loaded while offline.
        savePlaylist("/missing.mp3", "/tracks/later.mp3");
        launch();
        tap(0);
        // The toast carries the download error's message, which names the 404.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
        // A failed load starts no player service.
        assertFalse(host.running.containsKey(AudioService.class));

        offline();
        // An uncached track while offline fails before any download, with the no-network message.
        tap(1);
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertFalse(host.running.containsKey(AudioService.class));
    }

    @Test
    public void longPressingACachedTrackShowsItsTags() throws Exception {
        savePlaylist("/tracks/tagged.mp3");
        launch();
        tap(0);
        String path = cachedPath(0);
        // Tags are registered for the cached path, so the retriever that TrackInfo uses finds
        // them.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");

        grid().getChildAt(0).performLongClick();
        Thread request = activity.trackInfoRequest;
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A second long press while a read is running keeps the same request thread rather than
        // starting another.
        grid().getChildAt(0).performLongClick();
        assertSame(request, activity.trackInfoRequest);
        request.join();
        Host.idle();
        assertNull(shadowOf(activity).getDialogById(3));
        // The latest dialog is now the tags' AlertDialog, titled with the track's title.
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("/tracks/tagged.mp3", shadowOf(info).getTitle());
        String text = shadowOf(info).getMessage().toString();
        for (String tag : new String[] {"The Artist", "The Album", "Jazz", server.url("/tracks/tagged.mp3")})
            assertTrue(text, text.contains(tag));
        // The finished request is cleared, so the next long press starts a new read.
        assertNull(activity.trackInfoRequest);
    }

    @Test
    public void anUncachedTrackShowsItsTitleAndUrlAndAFailedReadAToast() throws Exception {
        savePlaylist("/tracks/plain.mp3", "/tracks/broken.mp3");
        launch();
        longPressAndRead(0);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("/tracks/plain.mp3", shadowOf(info).getTitle());
        // An uncached track has no file to read, so the message is the track_info text with only
        // the URL filled in.
        assertEquals(activity.getString(R.string.track_info, "", "", "", "", server.url("/tracks/plain.mp3")),
                shadowOf(info).getMessage().toString());
        info.dismiss();

        tap(1);
        // The retriever is made to throw for the cached file, so the read fails and a toast is
        // shown in place of the dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cachedPath(1)), new IllegalArgumentException());
        longPressAndRead(1);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(activity.trackInfoRequest);
    }
}

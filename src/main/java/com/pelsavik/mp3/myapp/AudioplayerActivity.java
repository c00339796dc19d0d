/*
 * At startup the activity registers for PlaylistManager's three playlist broadcasts, binds
 * AudioCacheService and asks PlaylistManager to load the file "playlist". A failed load leads to
 * expandTracks. The playlist and the cache binding can arrive in either order, and chooseCacheFile
 * runs after each. A tap hands the track's URL to a TrackLoader, whose result reaches
 * handleTrackLoaded and is played by AudioService. A long press reads tags on a worker thread
 * while dialog 3 is up, and trackInfoRequest blocks overlapping reads.
 */
package com.pelsavik.mp3.myapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the current playlist's tracks in a grid. Tapping a track gets it into the
 * audio cache and plays it; long-pressing it shows its tags in dialog 2, with dialog 3 up while
 * they are read. Keep this class under 16 anonymous classes: the files AudioplayerActivity$16 to
 * $19 hold top-level classes of those names.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Both the playlist's file name and its id, and so also the stem of its cache file,
     * "playlist.cache".
     */
    static final String PLAYLIST_FILE = "playlist";

    /**
     * The toast text handleTrackLoaded shows when a load ends without a path.
     */
    String trackLoadError;
    /**
     * dialogTitle becomes dialog 2's title; applyTrackInfo joins the next five fields into its
     * message.
     */
    String dialogTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogGenre;
    String dialogComment;
    String dialogUrl;
    boolean trackInfoShown;
    /**
     * The running track info read; null when none runs.
     */
    Thread trackInfoRequest;

    /**
     * The message of dialog 2; applyTrackInfo builds it, and it is read only when that dialog is
     * created.
     */
    private String trackInfoText;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();
    private Playlist playlist;
    /**
     * Null until the binding connects and again after a disconnect, so every caller checks it.
     */
    private AudioCacheApi audioCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        setContentView(grid);
        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so that the reply finds a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected later
        // supplies audioCache.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate, so that neither the receiver nor the
        // connection outlives the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and then reused, so dialog 2 keeps its text until
        // resetTrackInfoDialog removes it.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * No playlist file yet: the app's own tracks are expanded into an empty playlist and saved.
     */
    private void expandTracks() {
        Playlist empty = new Playlist();
        empty.id = PLAYLIST_FILE;
        empty.name = getString(R.string.app_name);
        PlaylistManager.setCurrentPlaylist(empty);
        // The file name is PLAYLIST_FILE, the same name onCreate asks PlaylistManager to load.
        startService(new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void showPlaylist(Playlist list) {
        playlist = list;
        // The adapter reads tracks directly, so the list is refilled in place and the adapter is
        // told to redraw everything.
        tracks.clear();
        tracks.addAll(list.tracks);
        adapter.notifyDataSetChanged();
        chooseCacheFile();
    }

    /**
     * Once a playlist is shown and the cache bound, the playlist gets a cache file of its own.
     */
    private void chooseCacheFile() {
        // E.g. the id "playlist" gives "playlist.cache". This is called from both showPlaylist and
        // onServiceConnected, and whichever runs second sets the file.
        if (playlist != null && audioCache != null)
            audioCache.setCurrentFile(playlist.id + ".cache");
    }

    private void onTrackClick(AudioItem item) {
        // Taps made while the cache is unbound do nothing.
        if (audioCache != null)
            new TrackLoader(this, audioCache, item.url, new TrackLoadListener(this, item)).load();
    }

    /**
     * Reads a cached track's tags off the main thread; a track not in the cache shows its title
     * and URL only. Ignored while a read runs.
     */
    private boolean onTrackLongClick(AudioItem item) {
        // Returning true still consumes the press, so no click follows it.
        if (trackInfoRequest != null)
            return true;
        showDialog(3);
        if (audioCache == null || !audioCache.isCached(item.url)) {
            // Runs directly on the main thread; no worker is started, so trackInfoRequest stays
            // null.
            new ResetTrackInfoRunnable(this, item).run();
            return true;
        }
        // Read on the main thread before the worker starts, so the worker never touches
        // audioCache, which a disconnect may set to null.
        String path = audioCache.getCachedPath(item.url);
        TrackInfoListener listener = new TrackInfoListener(this, item);
        TrackInfoErrorRunnable error = new TrackInfoErrorRunnable(this);
        // TrackInfo is built on this worker thread, and both results and errors return to the main
        // thread through runOnUiThread.
        trackInfoRequest = new Thread(() -> {
            try {
                TrackInfo info = new TrackInfo(path);
                runOnUiThread(() -> listener.onTrackInfo(info));
            } catch (IOException | RuntimeException e) {
                runOnUiThread(() -> {
                    // Inside the lambda, this is the activity. The request is cleared before the
                    // error handler runs, so a later long press can start a new read.
                    clearTrackInfoRequest(this);
                    error.run();
                });
            }
        });
        trackInfoRequest.start();
        return true;
    }

    static void handleTrackLoaded(AudioplayerActivity activity, AudioItem item, LoadResult result) {
        // Starting AudioService with a new path replaces whatever it was playing.
        if (result.path != null)
            activity.startService(new Intent(activity, AudioService.class).putExtra(AudioService.EXTRA_PATH, result.path));
        else
            Toast.makeText(activity, activity.trackLoadError, Toast.LENGTH_LONG).show();
    }

    static void clearTrackInfoRequest(AudioplayerActivity activity) {
        activity.trackInfoRequest = null;
    }

    /**
     * Puts the dialog fields into the text of dialog 2.
     */
    static void applyTrackInfo(AudioplayerActivity activity) {
        // The five values fill the track_info format in this order: artist, album, genre, comment,
        // URL.
        activity.trackInfoText = activity.getString(R.string.track_info, activity.dialogArtist, activity.dialogAlbum,
                activity.dialogGenre, activity.dialogComment, activity.dialogUrl);
    }

    /**
     * Removes dialog 2, so that it is built afresh from the dialog fields.
     */
    static void resetTrackInfoDialog(AudioplayerActivity activity) {
        // Needed because onCreateDialog builds dialog 2 only once; the next showDialog(2) creates
        // it again from the current fields.
        activity.removeDialog(2);
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only three actions, so anything else here is LOADED or EXPANDED;
            // both read the playlist that PlaylistManager holds as current.
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandTracks();
            else
                showPlaylist(PlaylistManager.getCurrentPlaylist());
        }
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose service implements AudioCacheApi, or these
            // casts throw.
            audioCache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
            chooseCacheFile();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost, not on unbindService; taps and
            // long presses then skip the cache until it reconnects.
            audioCache = null;
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(TextView view) {
            super(view);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setPadding(24, 24, 24, 24);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.title);
            // Listeners are set on every bind because holders are recycled for other positions;
            // each lambda captures this position's item.
            view.setOnClickListener(v -> onTrackClick(item));
            view.setOnLongClickListener(v -> onTrackLongClick(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}

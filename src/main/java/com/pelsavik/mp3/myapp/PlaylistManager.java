/*
 * Background IntentService that loads, expands and saves playlists one intent at a time on its
 * worker thread, and reports each outcome through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader and can reject it as stale. EXPAND builds a new playlist from the shared
 * current playlist plus four string-array resources, and can then save it. SAVE writes the current
 * playlist to a file. Every status change is also committed to private SharedPreferences, which
 * the static query methods read so other components can check progress. CANCEL takes effect in
 * onStartCommand on the main thread, where it flags the running loader or expander.
 */
package com.pelsavik.mp3.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager
extends IntentService {
    /**
     * Actions, broadcasts and ERROR share the prefix returned by getPrefix, while the extras use
     * the shorter package-and-class prefix.
     */
    public static final String ACTION_CANCEL = "com.pelsavik.mp3.myapp.Audioplayer_1597050495_8a13ba1384.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.pelsavik.mp3.myapp.Audioplayer_1597050495_8a13ba1384.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.pelsavik.mp3.myapp.Audioplayer_1597050495_8a13ba1384.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.pelsavik.mp3.myapp.Audioplayer_1597050495_8a13ba1384.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelsavik.mp3.myapp.Audioplayer_1597050495_8a13ba1384.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pelsavik.mp3.myapp.Audioplayer_1597050495_8a13ba1384.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelsavik.mp3.myapp.Audioplayer_1597050495_8a13ba1384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.pelsavik.mp3.myapp.Audioplayer_1597050495_8a13ba1384.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR = "com.pelsavik.mp3.myapp.Audioplayer_1597050495_8a13ba1384.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelsavik.mp3.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.pelsavik.mp3.myapp.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.pelsavik.mp3.myapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelsavik.mp3.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.pelsavik.mp3.myapp.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelsavik.mp3.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.pelsavik.mp3.myapp.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.pelsavik.mp3.myapp.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelsavik.mp3.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.pelsavik.mp3.myapp.Audioplayer_1597050495_8a13ba1384.PlaylistManager";
    /**
     * Static, so it is shared by every service instance and by callers of setCurrentPlaylist and
     * getCurrentPlaylist. LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
     */
    private static volatile Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * The job in progress is kept here so that onStartCommand and onDestroy can cancel it from
     * another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Reused for saving as well as loading, because savePlaylist replaces it with a loader that
     * wraps the list.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the status; setStatus keeps this field and the stored preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing or
     * unreadable. On cancel the status is left unchanged; a failed load is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Captured before the load starts, so the time spent loading is not counted in the
                // computed age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.loader.isCancelled() || this.loader.hasFailed()) return result;
                long age = now - this.loader.timestamp;
                // A max age of zero or less turns the check off. Otherwise a timestamp in the
                // future (negative age) or one older than the limit counts as stale. For example,
                // a limit of 60000 with a file stamped 90000 ms before now gives age 90000 >
                // 60000, so the status is STALE and null is returned.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = this.loader.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // The audio service is told about the list here, before onHandleIntent broadcasts
                // it.
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return result;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            // Reached only from the IOException catch.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return result;
        }
        return result;
    }

    /**
     * Builds a LOAD intent with max age 0, so the staleness check is skipped and a file of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context c, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, c, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the last status committed by any instance, or UNKNOWN if none is stored. The stored
     * text goes through valueOf, so it must be a PlaylistStatus constant name, which is what
     * saveStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefix() {
        return "com.pelsavik.mp3.myapp.Audioplayer_1597050495_8a13ba1384.PlaylistManager.";
    }

    /**
     * A null list, or a null or empty filename, gives ERROR_SAVING and an ERROR broadcast.
     * Otherwise the list is written through a new loader and PLAYLIST_SAVED is broadcast on
     * success. Replacing the loader field lets onDestroy see this save job.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(list);
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before any
     * broadcast that follows a setStatus call.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(KEY_STATUS, this.status);
    }

    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * These checks read the stored status rather than an instance, so any component holding a
     * ContextWrapper can use them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = PlaylistManager.getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = PlaylistManager.getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return PlaylistManager.getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers get the current status name so they can tell which failure occurred. The filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so teardown does not mark a write in progress as
        // cancelled. Pending or running loads and expansions are cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String intentAction = intent.getAction();
            if (ACTION_LOAD.equals(intentAction)) {
                // LOADING is stored before the filename is validated, so status queries see that
                // the job has started.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86400000 ms, while createLoadIntent passes 0 to turn
                // the check off.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation can arrive through onStartCommand while loadPlaylist runs. Any of
                // these three flags turns the result into CANCELLED_LOADING, even if a playlist
                // was returned.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting so that receivers calling getCurrentPlaylist see
                    // the new list.
                    currentPlaylist = playlist;
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(intent2);
                } else {
                    Intent intent3 = new Intent();
                    intent3.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent3.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                    // was loaded.
                    intent3.putExtra(EXTRA_STATUS, this.status.name());
                    intent3.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(intent3);
                }
                return;
            }
            if (ACTION_EXPAND.equals(intentAction)) {
                Playlist playlist;
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist baseList = PlaylistManager.getCurrentPlaylist();
                if (baseList != null) {
                    String baseListID = baseList.id;
                    // A missing id defaults to 0, which is not a valid resource id, so callers
                    // must supply all four array ids.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null one does not, and in that case
                    // savePlaylist reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, baseList.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(baseList.id, baseList.name);
                            playlist = null;
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Metadata is copied from the base list, so the expanded list
                                // keeps its name, category, description and author.
                                this.expander.name = baseList.name;
                                this.expander.category = baseList.category;
                                this.expander.description = baseList.description;
                                this.expander.author = baseList.author;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // The expander may have been cancelled from onStartCommand while expand was
                    // running.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, baseListID);
                        return;
                    }
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent intent4 = new Intent();
                        intent4.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent4.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intent4.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(intent4);
                        // Saving happens after the expanded broadcast, so receivers learn of the
                        // new list before the save outcome arrives.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                        return;
                    }
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, baseListID);
                    return;
                }
                // There is no current playlist to expand from.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(intentAction)) {
                // savePlaylist overwrites this with SAVING again, or with ERROR_SAVING on bad
                // input.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(intentAction)) {
                // Cancellation has already happened in onStartCommand, so the queued CANCEL intent
                // needs no work here.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Runs playlist work in the background one intent at a time: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist from string-array resources, and SAVE writes the current playlist
 * to a file. Each phase is recorded as a PlaylistStatus in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers.
 * Results go out as local broadcasts. The loaded or expanded playlist is kept in a static slot
 * that EXPAND and SAVE later read. CANCEL is acted on in onStartCommand as soon as it arrives, by
 * setting a flag and cancelling the active loader or expander.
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

public class Audioplayer_1597054636_48ee429dc3_PlaylistManager extends IntentService {

    /**
     * Prefix for the incoming action names (action.LOAD, action.EXPAND, action.SAVE,
     * action.CANCEL) and the outgoing broadcast actions.
     */
    private static final String PACKAGE_PREFIX = "com.sampleartist.mp3.myapp.Audioplayer_1597054636_48ee429dc3.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.sampleartist.mp3.myapp.PlaylistManager.extra.";

    /**
     * One preferences file shared by putStatus and readStatus, so status written by the service is
     * readable from any ContextWrapper in the app.
     */
    private static final String PREFS_NAME = "com.sampleartist.mp3.myapp.Audioplayer_1597054636_48ee429dc3.PlaylistManager";

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Static so it outlives a single service instance; set by LOAD and EXPAND, read by EXPAND and
     * SAVE.
     */
    private static volatile Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * broadcastError reports this field, so every path sets the status first and only then
     * broadcasts the error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onHandleIntent assigns it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;

    public Audioplayer_1597054636_48ee429dc3_PlaylistManager() {
        super("Audioplayer_1597054636_48ee429dc3_PlaylistManager");
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and is fresh enough;
     * otherwise returns null, leaving the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxage) {

        Playlist pl = null;

        // Kept in the field, not a local, so a CANCEL arriving during load can mark this loader
        // cancelled.
        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxage of 0 or less turns the age check off. With maxage 86400000 and a
                    // file timestamp two days old, age is 172800000, which exceeds maxage, so the
                    // result is STALE and null; a timestamp in the future gives a negative age and
                    // is also STALE.
                    if ((0 < maxage) && ((0 > age) || (maxage < age))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // as current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one, because FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * On success, sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException while writing gives ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        if (null == pl || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            // While status is SAVING, onDestroy leaves the loader alone, so this write is not
            // marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns a readStatus call from another component
     * already sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", this.status);
    }

    /**
     * A max age of 0 disables the staleness check; without this extra, onHandleIntent falls back
     * to 86400000 ms.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(PACKAGE_PREFIX + "action.LOAD", null, context, Audioplayer_1597054636_48ee429dc3_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent response = new Intent();
        response.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
        response.addCategory(Intent.CATEGORY_DEFAULT);

        response.putExtra(EXTRA_PREFIX + "FILENAME", filename);

        broadcastManager.sendBroadcast(response);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string goes through valueOf,
     * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != prefs && prefs.contains("STATUS")) {

            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Carries the current status name; the filename and playlist id extras are added only when
     * non-null.
     */
    private void broadcastError(final String playlistfile, final String playlistId) {

        Intent errorMsg = new Intent();
        errorMsg.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
        errorMsg.addCategory(Intent.CATEGORY_DEFAULT);

        errorMsg.putExtra(EXTRA_PREFIX + "STATUS", status.name());

        if (null != playlistfile) {
            errorMsg.putExtra(EXTRA_PREFIX + "FILENAME", playlistfile);
        }

        if (null != playlistId) {
            errorMsg.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(errorMsg);
    }

    static void setCurrentPlaylist(final Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading too, so callers waiting for any load-type work see both.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return PlaylistStatus.EXPANDING == status;
    }

    /**
     * EXPANDING also counts as saving here, since an expand may end in a save.
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast; onCreate runs before the first onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when no save is in progress; the expander is cancelled
        // whenever it is still running or pending.
        if (PlaylistStatus.SAVING != status
                && null != loader
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (null != expander
                && (expander.isRunning() || expander.isPending())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        final String action = intent.getAction();
        if ((PACKAGE_PREFIX + "action.LOAD").equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // Defaults to one day when the caller omits the extra; createLoadIntent always sends
            // 0.
            final long maxage = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);

            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist pl = loadPlaylist(filename, maxage);
            // Cancellation overrides whatever status loadPlaylist set, so a playlist that did load
            // is still discarded and CANCELLED_LOADING is reported.
            if (cancelled
                    || (null != loader && loader.isCancelled())
                    || (null != expander && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (null != pl) {
                /* Broadcast PLAYLIST_LOADED message */
                Intent response = new Intent();
                response.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
                response.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before the broadcast so receivers calling getCurrentPlaylist already get
                // the new playlist.
                setCurrentPlaylist(pl);
                response.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                response.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", pl.id);
                broadcastManager.sendBroadcast(response);
                return;
            }

            /* Broadcast PLAYLIST_NOT_LOADED message */
            Intent response = new Intent();
            response.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            response.addCategory(Intent.CATEGORY_DEFAULT);

            // This is STALE, NOT_FOUND or ERROR_LOADING.
            response.putExtra(EXTRA_PREFIX + "STATUS", status.name());
            response.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            broadcastManager.sendBroadcast(response);
            return;
        }

        if ((PACKAGE_PREFIX + "action.EXPAND").equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist oldPl = getCurrentPlaylist();
            if (null == oldPl) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = oldPl.id;

            int filesArrayRes = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
            int titlesArrayRes = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
            int descArrayRes = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
            int trackTypeArrayRes = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);

            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            boolean saveAfterExpanding = false;
            // Saving is only requested when the filename is not empty; a null filename still
            // passes, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
            }

            Playlist pl = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPl.id);
                return;
            } else {
                Resources resources = getResources();

                if (null != resources) {
                    expander = new Playlist.PlaylistExpander(oldPl.id, oldPl.name);
                    if (null != expander) {
                        final String[] filesArr = resources.getStringArray(filesArrayRes);
                        final String[] titlesArr = resources.getStringArray(titlesArrayRes);
                        final String[] descArr = resources.getStringArray(descArrayRes);
                        final String[] trackTypeArr = resources.getStringArray(trackTypeArrayRes);

                        // Carries the old playlist's playback settings into the expander so the
                        // expanded playlist keeps position, shuffle and repeat.
                        expander.maxTracks = oldPl.maxTracks;
                        expander.currentTrack = oldPl.currentTrack;
                        expander.shuffle = oldPl.shuffle;
                        expander.repeat = oldPl.repeat;

                        pl = expander.expand(filesArr, titlesArr, descArr, trackTypeArr).build();
                    }
                }
            }

            // Catches a cancel that arrived while expand was running; the id was captured earlier
            // from the old playlist.
            if (null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (null != pl) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, then the current playlist is replaced and
                // PLAYLIST_EXPANDED goes out, all before any save.
                AudioService.onPlaylistExpanded(pl);

                /* Broadcast PLAYLIST_EXPANDED message */
                Intent response = new Intent();
                response.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                response.addCategory(Intent.CATEGORY_DEFAULT);

                setCurrentPlaylist(pl);
                response.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", pl.id);
                broadcastManager.sendBroadcast(response);

                // The save moves status on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED
                // is not the final stored status in this case.
                if (saveAfterExpanding) {
                    savePlaylist(pl, filename);
                }
                return;
            }

            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }

        if ((PACKAGE_PREFIX + "action.SAVE").equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // A null current playlist, as before any LOAD or EXPAND, makes savePlaylist report
            // ERROR_SAVING.
            Playlist pl = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            savePlaylist(pl, filename);
            return;
        }

        if ((PACKAGE_PREFIX + "action.CANCEL").equals(action)) {
            /* cancelling is handled in onStartCommand() */
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
            // handles intents one by one on the worker thread, so cancelling here reaches work
            // already in progress. The CANCEL intent is still passed to super and reaches
            // onHandleIntent, where it does nothing.
            if ((PACKAGE_PREFIX + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();

                }
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

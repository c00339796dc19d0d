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

/**
 * A service for loading, expanding and saving playlists in background.
 */
public class AudioplayerPlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.examplestudio.mp3.myapp.Audioplayer_1597054343_629d4305f1.PlaylistManager.";

	/**
	 * Return the prefix of the actions and broadcasts of this service.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * These initialisers call getActionPrefix(), which is safe here because ACTION_PREFIX is a
	 * compile-time constant and is already set when they run.
	 */
	private static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Static, so it is shared by every instance in the process. Load and expand replace it, and
	 * save and expand read it.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * These fields are volatile because onHandleIntent runs on the worker thread, while
	 * onStartCommand and onDestroy read them or cancel through them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1597054343_629d4305f1_PlaylistManager");
	}

	/**
	 * Creates an Intent that loads a playlist and saves a reference to it.
	 * 
	 * @param context current context.
	 * @param filename name of file containing serialized Playlist.
	 * @return the Intent for loading a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.FILENAME", filename);
		// Passing 0 overrides the 86400000 ms default read in onHandleIntent. A maximum age of
		// zero means the file's timestamp is never checked.
		intent.putExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Load and store a Playlist.
	 * 
	 * @param filename The name of the file containing the serialized data.
	 * @return The Playlist saved in the file.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist list = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from when reading started. With maxAge 86400000, a file
					// stamped 90000000 ms before the start is STALE. A future timestamp gives a
					// negative age, which is also STALE unless maxAge <= 0.
					long age = start - loader.timestamp;
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						// Only an uncancelled, successful, fresh read yields a Playlist. A
						// cancelled read returns null without changing the status.
						list = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(list);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}

	/**
	 * Retrieve the current status of the PlaylistManager. 
	 * 
	 * @param context
	 * @return the current PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// This reads the persisted value, not the instance field, so it works without a running
		// service. A stored name that is not a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.examplestudio.mp3.myapp.Audioplayer_1597054343_629d4305f1.PlaylistManager", MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
		return status;

	}

	/**
	 * Set the currently selected Playlist.
	 * 
	 * @param playlist the Playlist to set as current.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	/**
	 * Save a Playlist.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails with ERROR_SAVING before anything is
		// written. The error broadcast includes the filename only when it is non-null.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Update the status in SharedPreferences when it changes.
	 * 
	 * @param status the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept in the field for this instance's broadcasts, and in SharedPreferences
		// for the static getStatus queries.
		this.status = status;
		persistStatus("STATUS", status);
	}

	/**
	 * Expands the current Playlist with the tracks of the given resource arrays.
	 * 
	 * @param playlistId
	 *            the id of the current Playlist.
	 * @param filesResId
	 *            the resource id of a an array of track file paths.
	 * @param titlesResId
	 *            the resource id of a an array of track names.
	 * @param descriptionsResId
	 *            the resource id of a an array of track descriptions.
	 * @param trackTypesResId
	 *            the resource id of a an array of track types.
	 * @param filename
	 *            the name of the file where the Playlist will be saved.
	 * @param saveAfter
	 *            whether to save the Playlist after expanding is complete.
	 * @return the expanded Playlist.
	 */
	private Playlist expandPlaylist(String playlistId, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId,
			final String filename, boolean saveAfter) {
		Playlist list = null;
		if(cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currentPlaylist.id);
			return list;
		} else if(currentPlaylist != null) {
			Resources resources = getResources();
			if(resources != null) {
				expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
				if(expander != null) {
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.description = currentPlaylist.description;
					expander.author = currentPlaylist.author;
					expander.category = currentPlaylist.category;
					expander.artwork = currentPlaylist.artwork;
					list = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		// Cancellation is checked before the result, so a list built before a cancel is reported
		// as CANCELLED_EXPANDING rather than EXPANDED.
		if(expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		} else if(list != null) {
			setStatus(PlaylistStatus.EXPANDED);

			AudioService.onPlaylistExpanded(list);

			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before the broadcast, so receivers calling
			// getCurrentPlaylist() get the expanded list.
			currentPlaylist = list;
			intent.putExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.PLAYLIST_ID", list.id);
			broadcastManager.sendBroadcast(intent);
			// Saving runs on the same worker thread after the broadcast, so the status goes
			// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
			if(saveAfter)
				savePlaylist(list, filename);
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
		return list;
	}

	/**
	 * Indicate whether expanding is in progress.
	 * 
	 * @param context current context.
	 * @return whether expanding is in progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicate whether loading or expanding is in progress.
	 * 
	 * @param context current context.
	 * @return whether loading or expanding is in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicate whether saving or expanding is in progress.
	 * 
	 * @param context current context.
	 * @return whether saving or expanding is in progress.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Create a local broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager. It is set before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel loading or expanding if they are in progress.
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, a running loader is left alone on destroy. In every other
		// status, a read or write in progress is marked CANCELLED.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Load, expand or save a Playlist. This method is called by the system to process an intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.FILENAME");

				// A maximum age of zero or less means the Playlist is
				// never considered stale.
				long maxAge = intent.getLongExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist list = loadPlaylist(filename, maxAge);

					// Any of the three cancel signals reports CANCELLED_LOADING, even when a list
					// was read.
					if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(list != null) {
						Intent intent1 = new Intent();
						intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = list;
						intent1.putExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.FILENAME", filename);
						intent1.putExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.PLAYLIST_ID", list.id);
						broadcastManager.sendBroadcast(intent1);
					} else {
						// This is reached on STALE, NOT_FOUND, ERROR_LOADING, or a read that
						// was cancelled without setting a status. The STATUS extra tells
						// receivers which one applied.
						Intent intent1 = new Intent();
						intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						intent1.putExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.STATUS", status.name());
						intent1.putExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(intent1);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if(currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A missing filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(
							"com.examplestudio.mp3.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					expandPlaylist(playlistId, filesResId, titlesResId, descriptionsResId, trackTypesResId, filename,
							saveAfter);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Cancel loading or expanding when a cancel action arrives, and stop the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// reaches work already running in onHandleIntent. The flag is never reset, so it
				// also applies to later intents handled by this instance.
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				// IntentService's onDestroy stops its worker looper, so intents still queued are
				// not handled.
				stopSelf();
			}
		}

		// The super call queues the intent for onHandleIntent, including CANCEL, which does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			intent.putExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.examplestudio.mp3.myapp.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * Persist status in SharedPreferences.
	 * 
	 * @param key name of the SharedPreferences key.
	 * @param status the status to persist.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				"com.examplestudio.mp3.myapp.Audioplayer_1597054343_629d4305f1.PlaylistManager", MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Retrieve the current Playlist.
	 * 
	 * @return the current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}

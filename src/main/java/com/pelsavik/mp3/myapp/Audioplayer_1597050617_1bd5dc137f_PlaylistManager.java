/*
 * Runs playlist load, expand and save requests as an IntentService, one at a time on its worker
 * thread, and reports each outcome through local broadcasts. A load reads a playlist file, rejects
 * it as stale when it is older than the requested age, and on success makes it the shared current
 * playlist. An expand builds a new playlist from the current one plus four string-array resources
 * and can then save it, while a save writes the current playlist to a file. Every status change is
 * kept in a field and also written to private shared preferences, so static helpers can read it
 * from other components. A cancel request is acted on as soon as it arrives rather than waiting in
 * the queue, by setting a flag and cancelling the active loader and expander.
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

public class Audioplayer_1597050617_1bd5dc137f_PlaylistManager extends IntentService {

	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Shared by all instances and read through the static accessors; replaced after each
	 * successful load or expand.
	 */
	private static volatile Playlist currentPlaylist;
	
	/**
	 * Mirrored to shared preferences by setStatus, and its name is sent in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
			
	/**
	 * Written on the worker thread but read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Replaced by each load and each save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Set on the main thread by a cancel request and read on the worker thread; once true it stays
	 * true for this instance, so later loads report a cancel and later expands stop early.
	 */
	private volatile boolean cancelled;
	
	public final static String KEY_PREFIX = 
			"com.pelsavik.mp3.myapp.Audioplayer_1597050617_1bd5dc137f.PlaylistManager.";
	
	public final static String ACTION_LOAD = KEY_PREFIX+"action.LOAD";
	public final static String ACTION_SAVE = KEY_PREFIX+"action.SAVE";
	public final static String ACTION_EXPAND = KEY_PREFIX+"action.EXPAND";
	public final static String ACTION_CANCEL = KEY_PREFIX+"action.CANCEL";
	
	public final static String PLAYLIST_LOADED_BROADCAST = 
			"com.pelsavik.mp3.myapp.Audioplayer_1597050617_1bd5dc137f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public final static String PLAYLIST_NOT_LOADED_BROADCAST = 
			"com.pelsavik.mp3.myapp.Audioplayer_1597050617_1bd5dc137f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public final static String PLAYLIST_EXPANDED_BROADCAST = 
			"com.pelsavik.mp3.myapp.Audioplayer_1597050617_1bd5dc137f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public final static String PLAYLIST_SAVED_BROADCAST = 
			"com.pelsavik.mp3.myapp.Audioplayer_1597050617_1bd5dc137f.PlaylistManager.broadcast.PLAYLIST_SAVED";
		
	public final static String ERROR_BROADCAST = 
			"com.pelsavik.mp3.myapp.Audioplayer_1597050617_1bd5dc137f.PlaylistManager.broadcast.ERROR";
	
	public final static String FILENAME_EXTRA = "com.pelsavik.mp3.myapp.PlaylistManager.extra.FILENAME";
	public final static String FILES_RES_ID_EXTRA = "com.pelsavik.mp3.myapp.PlaylistManager.extra.FILES_RES_ID";
	public final static String DESCRIPTIONS_RES_ID_EXTRA = "com.pelsavik.mp3.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	public final static String TRACK_TYPES_RES_ID_EXTRA = "com.pelsavik.mp3.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String TITLES_RES_ID_EXTRA = "com.pelsavik.mp3.myapp.PlaylistManager.extra.TITLES_RES_ID";
	public final static String PLAYLIST_ID_EXTRA = "com.pelsavik.mp3.myapp.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Milliseconds; a value of 0 or less turns off the staleness check.
	 */
	public final static String MAX_AGE_MILLISECS_EXTRA = "com.pelsavik.mp3.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String SAVE_AFTER_EXPANDING_EXTRA = "com.pelsavik.mp3.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String STATUS_EXTRA = "com.pelsavik.mp3.myapp.PlaylistManager.extra.STATUS";
		
	public Audioplayer_1597050617_1bd5dc137f_PlaylistManager() {
		super("Audioplayer_1597050617_1bd5dc137f_PlaylistManager");
	}
		
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}
			
	@Override
	public void onCreate() {
		super.onCreate();		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {		
		// The loader is not cancelled while the status is SAVING, so a save in progress is not
		// marked cancelled when the service goes away.
		if (status != PlaylistStatus.SAVING 
			&& loader != null) {
			if (loader.isRunning()) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} 
		}
		
		// An expander that is still running or waiting is cancelled along with the service.
		if (expander != null) {
			if (expander.isRunning()
				|| expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		// Runs on the main thread before the intent is queued, so a cancel takes effect while a
		// long load or expand is still running on the worker thread instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;		
				}
				if (expander != null) {
					expander.cancel();}
				stopSelf();
			}
				
			
		}
		
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {		
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);	
				
				Playlist playlist = null;
				// Without the extra the limit is 86400000 ms, which is 24 hours.
				long maxAgeMillisecs = intent.getLongExtra(
						MAX_AGE_MILLISECS_EXTRA, 
						86400000L);
		
				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {							
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);				
					broadcastError(filename, null);
					return;
				}
				
				// A cancel wins over any result, even a loaded playlist, so receivers get an error
				// with CANCELLED_LOADING.
				if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
										

					Intent intnt = new Intent();					
					intnt.setAction(PLAYLIST_LOADED_BROADCAST);					
					intnt.addCategory(Intent.CATEGORY_DEFAULT);
						
					// The playlist becomes current before the broadcast goes out, so receivers can
					// read it through getCurrentPlaylist.
					Audioplayer_1597050617_1bd5dc137f_PlaylistManager.setCurrentPlaylist(playlist);
					intnt.putExtra(FILENAME_EXTRA, filename);
					intnt.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					localBroadcastManager.sendBroadcast(intnt);
				} else {
					Intent intnt = new Intent();					
					intnt.setAction(PLAYLIST_NOT_LOADED_BROADCAST);					
					intnt.addCategory(Intent.CATEGORY_DEFAULT);					
					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					intnt.putExtra(STATUS_EXTRA, status.name());
					intnt.putExtra(FILENAME_EXTRA, filename);
					localBroadcastManager.sendBroadcast(intnt);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				Playlist current = Audioplayer_1597050617_1bd5dc137f_PlaylistManager.getCurrentPlaylist();
				// Kept before expanding so that later error broadcasts can name the playlist that
				// was being expanded.
				String playlistId = current != null ? current.id : null;
				
				// Each of the four ids must name a string-array resource; an absent extra gives 0.
				final int filesResId = intent.getIntExtra(
						FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(
						TITLES_RES_ID_EXTRA, 0);				
				final int descriptionsResId = intent.getIntExtra(
						DESCRIPTIONS_RES_ID_EXTRA, 0);				
				final int trackTypesResId = intent.getIntExtra(
						TRACK_TYPES_RES_ID_EXTRA, 0);				
				final String filename = intent.getStringExtra(
						FILENAME_EXTRA);
				
				// A null filename passes the first test, and savePlaylist then ends with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = 
						!"".equals(filename)
						&& intent.getBooleanExtra(
								SAVE_AFTER_EXPANDING_EXTRA, false);
				
				// A cancel that arrived earlier stops the expand before any resource is read.
				if (current != null && cancelled) {					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}  else if (current != null) {

					final Resources r = getResources();
					if (r != null) {
							
						this.expander = new Playlist.PlaylistExpander(
								current.id, 
								current.name); 
					
						if (this.expander != null) {						
	
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							
							// Copies the source playlist's directory, source URI, media type and
							// artwork onto the expanded playlist.
							this.expander.directory = current.directory;
							this.expander.sourceUri = current.sourceUri;
							this.expander.mediaType = current.mediaType;
							this.expander.artwork = current.artwork;
							
							playlist = this.expander
									.expand(files, titles, descriptions, trackTypes)
								.build();
			
						}	
					}
				} else {
					// With no current playlist there is nothing to expand, so it ends with
					// ERROR_EXPANDING and an error broadcast without an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// A cancel during expansion wins over a playlist that was built.
				if (this.expander != null 
						&& this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);		
				} else if (playlist != null) {
				
					setStatus(PlaylistStatus.EXPANDED);
					
					// The audio service is told about the expanded playlist before broadcast
					// receivers are, and the playlist then replaces the current one.
					AudioService.onPlaylistExpanded(playlist);
					Intent intnt = new Intent();					
					intnt.setAction(PLAYLIST_EXPANDED_BROADCAST);					
					intnt.addCategory(Intent.CATEGORY_DEFAULT);
						
					Audioplayer_1597050617_1bd5dc137f_PlaylistManager.setCurrentPlaylist(playlist);
					intnt.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					localBroadcastManager.sendBroadcast(intnt);
					
					// Saving comes after the expanded broadcast, so the status goes from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);				
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);			
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audioplayer_1597050617_1bd5dc137f_PlaylistManager.getCurrentPlaylist(), filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load was not cancelled, did not fail, and is
	 * within maxAgeMillisecs. Otherwise it returns null, with the status set to STALE, NOT_FOUND
	 * or ERROR_LOADING, or left unchanged on a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				long timeStamp = System.currentTimeMillis();
								
				loader.load(this, filename);
				// A failure sets ERROR_LOADING here and skips the age check below, so null is
				// returned.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
								
				if (!loader.isCancelled()					
					&& !loader.hasFailed()) {
					
					// A negative elapsed time means the save time lies in the future and is also
					// treated as stale. Example: with a maximum of 86400000 and a file saved 25
					// hours ago, elapsed is 90000000, so the playlist is STALE.
					long elapsed = timeStamp - loader.timestamp;
					
					// if retrieved file is too old, mark it stale
					if (maxAgeMillisecs > 0
							&& (elapsed < 0 
								|| elapsed > maxAgeMillisecs)) {						
						
						setStatus(PlaylistStatus.STALE);						
					} else {			
						
						// Only a fresh playlist is converted, marked FRESH and handed to the audio
						// service.
						playlist = loader.toPlaylist(this);
												
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}					
				}
				
				
			} catch (FileNotFoundException fnfex) {
				
				// no playlist file exists
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ioex) {
				
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null 
			&& filename != null 
				&& !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);

			try {
				
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				
				// Returning here means the error status and broadcast below run only when saving
				// failed or was skipped.
				return;					
				
			} catch (IOException ioex) {		
				ioex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {						
		
		Intent intnt = new Intent();					
		intnt.setAction(PLAYLIST_SAVED_BROADCAST);					
		intnt.addCategory(Intent.CATEGORY_DEFAULT);
		intnt.putExtra(FILENAME_EXTRA, filename);
		localBroadcastManager.sendBroadcast(intnt);
	}
	
	/**
	 * Filename and playlist id extras are added only when they are not null; the status name is
	 * always sent so receivers can tell which failure happened.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intnt = new Intent();					
		intnt.setAction(ERROR_BROADCAST);					
		intnt.addCategory(Intent.CATEGORY_DEFAULT);					
		intnt.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intnt.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intnt.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		localBroadcastManager.sendBroadcast(intnt);
	}
	
	/**
	 * Each change is committed synchronously, so readStatus in another component sees it as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		
		// Same preferences file that readStatus opens: the key prefix without its final dot.
		SharedPreferences prefs = getSharedPreferences(
				KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), 
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				
				editor.putString(key, status.name());
				editor.commit();			
			}
		}
	}
	
	/**
	 * Max age 0 disables the staleness check, so any loaded file that did not fail is
	 * accepted.
	 */
	static Intent createLoadIntent(Context c, 
			String filename) {
		
			Intent i = new Intent(ACTION_LOAD, 
				null, 
				c, 
				Audioplayer_1597050617_1bd5dc137f_PlaylistManager.class);
		
			i.putExtra(FILENAME_EXTRA, filename);
			i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		
		return i;
	}
	
	/**
	 * Reads the stored status, not the field, so the result reflects the last status any instance
	 * stored, even after the service has stopped; EXPANDING also counts here.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = Audioplayer_1597050617_1bd5dc137f_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = Audioplayer_1597050617_1bd5dc137f_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audioplayer_1597050617_1bd5dc137f_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
		
	static Playlist getCurrentPlaylist() {
		return Audioplayer_1597050617_1bd5dc137f_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; a stored value that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) { 
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), 
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {

				String stringStatus = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());					
				status = PlaylistStatus.valueOf(stringStatus);
		} 
		
		return status;
	}
	
	/**
	 * Not synchronized; the volatile field makes the new playlist visible to other threads.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
}

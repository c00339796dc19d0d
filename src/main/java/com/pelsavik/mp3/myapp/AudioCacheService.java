/*
 * Keeps one current AudioCacheMap of audio items keyed by source URI, tied to a named cache file,
 * and runs its downloads, loads, saves and merges through other services started with intents.
 * Those services answer with local broadcasts; the four inner receivers match each answer against
 * this service's state (currentFileName, savingFileName, loadingFileName, pendingDownloads),
 * update the current map and send AudioCache broadcasts to the rest of the app. Each queued
 * download raises activeDownloads and keeps the service in the foreground with a progress
 * notification; when the count returns to zero the cache is saved if dirty and foreground ends. A
 * status change in the current map stamps lastChangeTime, a confirmed save stamps lastSaveTime
 * with its start time, and comparing the two decides whether the cache is dirty. A static registry
 * maps cache file names to maps, and a map is registered under its name before the saver is
 * started with that name.
 */
package com.pelsavik.mp3.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as both a started and a bound service: onStartCommand dispatches action intents, while
 * bound clients reach the public AudioCacheApi methods through the binder returned by onBind.
 */
public class AudioCacheService extends Service
    implements AudioCacheApi
{
    /**
     * Registry of maps by cache file name, shared by all instances because it is static; it stays
     * null until the first registerCache call, and it is a ConcurrentHashMap so puts and gets from
     * different threads do not need outside locking.
     */
    static private @Nullable Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save now running, or "" when none; startSaving refuses a second save of the same
     * name, and the saver receiver ignores any reply whose name differs from it.
     */
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load now running, or "" when none; startLoading skips a repeat request for it,
     * and loader replies other than merges are matched against it.
     */
    private String loadingFileName;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager broadcastManager;


    /**
     * URIs queued here or reported as downloading; the set is dropped back to null whenever it
     * empties, so null and empty both mean nothing is pending.
     */
    private @Nullable Set<String> pendingDownloads;

    private StatusListener listener;

    /**
     * Name under which the current map is saved; "" means no file has been chosen yet, in which
     * case saveCurrentCache starts no save.
     */
    private String currentFileName = "";
    /**
     * A file name waiting to be loaded after the running save; each saver outcome loads it and
     * clears it, and startLoading clears it when it loads that name itself.
     */
    private String pendingFileName = "";

    /**
     * Start time of the last save the saver confirmed, not the time the reply came; starts at 0.
     */
    private long lastSaveTime;
    /**
     * Time the running save began; copied into lastSaveTime only when SAVED arrives for
     * savingFileName.
     */
    private long savingStartTime;
    /**
     * Time of the last status change or load; isDirty is true while it is later than lastSaveTime.
     */
    private long lastChangeTime;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the content text and progress set on it by one update carry into
     * every later build until they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Count of queued downloads not yet ended; each end event for a pending or current-file
     * download lowers it, and it is clamped at 0, where the service saves and leaves the
     * foreground.
     */
    private int activeDownloads;

    /**
     * The size passed to every AudioCacheMap this service creates, in onCreate, in the field
     * initializer and in selectCache.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Each call counts one more active download; startForeground with the same id replaces the
     * shown notification rather than adding a second one, so many downloads still show one
     * notification.
     */
    private void showForeground(Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty key is ignored, and a null map removes the key instead of storing null,
     * which ConcurrentHashMap would reject.
     */
    public static void registerCache(String key, AudioCacheMap cacheMap)
    {
        if (key == null || key.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMap != null) {
            cacheMaps.put(key, cacheMap);
        }
        else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for a null or empty key, before anything was registered, or when nothing is
     * stored under the key.
     */
    public static AudioCacheMap getCache(String key)
    {
        if (key == null || key.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(key);
    }

    /**
     * Stores a "notfound_" flag for the name in the private "AudioCacheService" preferences;
     * mergeCacheFile reads it to skip that name on later calls. apply writes to disk in the
     * background without waiting.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName == null || fileName.length() <= 0)
            return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Refuses an empty name, a null map or a name already being saved. Saving a different name
     * while one save runs overwrites savingFileName and savingStartTime, so the saver receiver
     * then accepts only the reply for the newer name.
     */
    private void startSaving(String fileName, AudioCacheMap cache)
    {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cache == null || fileName.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the name before the saver starts, because the intent carries
        // only the file name.
        registerCache(fileName, cache);
        intent.putExtra("com.pelsavik.mp3.myapp.extra.FILENAME", fileName);
        savingFileName = fileName;
        savingStartTime = System.currentTimeMillis();
        // ContextCompat chooses startForegroundService on Android 8 and later and startService on
        // older versions.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes fileName's map current and sets currentFileName. With keepOld and a registered map,
     * the entries of the map in use are appended into it first; for example the loader's LOADED
     * reply for "a" calls this with keepOld, so items queued while "a" was loading are carried
     * into the loaded map.
     */
    private void selectCache(String fileName, boolean keepOld)
    {
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // No map is registered for this name. An empty map becomes current at once, or with
        // keepOld the map in use stays current, and the loader is started to fill it; the result
        // arrives later as a LOADED broadcast.
        if (cache == null) {
            if (!keepOld || (currentCache == null))
                currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
            // The status listener is attached to whichever map ends up current, so its changes
            // stamp lastChangeTime and reach listeners.
            currentCache.statusListener = statusChangeListener;
            // Registering now lets a second selectCache for this name reuse this map instead of
            // creating another one.
            AudioCacheService.registerCache(fileName, currentCache);
            startLoading(fileName);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusChangeListener;
            // The identity check keeps a map from being appended into itself when the registered
            // map is already current.
            if (keepOld && (currentCache != null) && (cache != currentCache))
                cache.append(currentCache);
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Saves only when isDirty; with currentFileName "" startSaving returns at once, so a cache
     * with no chosen file is not written.
     */
    private void saveCurrentCache()
    {
        if (isDirty()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Shortcut for a plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public boolean download(String from)
    {
        return queueDownload(from, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download was started; returns false for an empty URI, a null current map or no network.
     * Example: a cached URI whose file was removed falls through the check and is downloaded
     * again.
     */
    public boolean queueDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Checked first, so a second request for a URI in flight neither restarts it nor changes
        // its status, and still reports success.
        if (isPending(from))
            return true;
        if (currentCache != null && from != null && from.length() > 0) {
            // With overwrite the cache check is skipped; overwrite changes nothing else here, as
            // the OVERWRITE extra sent below is false in every case.
            if (!overwrite && currentCache.isItemCached(from)) {
                String path = currentCache.getCachedPath(from);
                if (new File(path).exists()) {
                    // A file already on disk is marked READY and announced with ALREADY_IN_CACHE
                    // instead of being downloaded.
                    currentCache.setItemStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, path);
                    return true;
                }
            }
            // Without a network the item's status stays as it was and the method returns false.
            if (NetworkStatus.isAvailable()) {
                currentCache.setItemStatus(from, CacheItem.Status.QUEUED);
                // mkdirs returns false when the directory already exists, so its result is not
                // checked.
                new File(currentCache.getCacheDirectory()).mkdirs();
                // The item name is made and stored for the URI before the TO_PATH extra is built
                // from getCachedPath.
                String itemName = currentCache.makeItemName(from);
                currentCache.setItemName(from, itemName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.pelsavik.mp3.myapp.extra.FROM_URI", from);
                intent.putExtra("com.pelsavik.mp3.myapp.extra.TO_PATH", currentCache.getCachedPath(from));
                intent.putExtra("com.pelsavik.mp3.myapp.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pelsavik.mp3.myapp.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current at request time; the downloader
                // receiver compares it with currentFileName to tell replies for a file switched
                // away from.
                intent.putExtra("com.pelsavik.mp3.myapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.pelsavik.mp3.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.pelsavik.mp3.myapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.pelsavik.mp3.myapp.extra.OVERWRITE", false);
                // responses that are web pages instead of audio are rejected
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.pelsavik.mp3.myapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Only a queued download raises activeDownloads; its end lowers it again.
                showForeground(getNotificationBuilder().setContentText("").build());
                // FileDownloader is started with plain startService, unlike the saver and updater,
                // which go through ContextCompat.startForegroundService.
                startService(intent);
                // The URI is added after the downloader starts; its DOWNLOADING reply adds it
                // again, which the set ignores.
                addPendingDownload(from);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, by sending FileDownloader its CANCEL action;
     * every other status, a null map or an empty URI does nothing. The outcome arrives later as
     * the downloader's CANCELLED broadcast.
     */
    public void cancelDownload(String from)
    {
        if (currentCache == null || from == null || from.length() <= 0)
            return;
        CacheItem.Status status = currentCache.getItemStatus(from);
        if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
            Intent intent = new Intent("com.pelsavik.mp3.myapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.pelsavik.mp3.myapp.extra.FROM_URI", from);
            intent.putExtra("com.pelsavik.mp3.myapp.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.pelsavik.mp3.myapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns false for a null map, an empty URI, no network or an uncached item, and true
     * otherwise, even when the path is empty or the delete has not finished, so true means
     * accepted rather than deleted.
     */
    public boolean deleteCacheFile(String from)
    {
        if (currentCache == null || from == null || from.length() <= 0)
            return false;
        if (!NetworkStatus.isAvailable()) {
            return false;
        }
        if (!currentCache.isItemCached(from)) {
            return false;
        }
        String path = currentCache.getCachedPath(from);
        if ((path != null) && (path.length() > 0)) {
            boolean exists = (new File(path)).exists();
            if (exists) {
                // The map is held here, as the service may be destroyed before the delete ends.
                final AudioCacheMap cache = currentCache;
                // The callback decides the outcome: on success the item is unflagged, set READY
                // and announced with DELETED; on failure an ERROR broadcast carries the formatted
                // message with the path.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean deleted) {
                        if (deleted) {
                            cache.setItemFlag(from, false);
                            cache.setItemStatus(from, CacheItem.Status.READY);
                            broadcastDeleted(from, path);
                        }
                        else {
                            broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            }
            else {
                // A file already missing from disk needs no delete: the entry is reset at once
                // and, unlike the callback path, nothing is broadcast.
                currentCache.setItemFlag(from, false);
                currentCache.setItemStatus(from, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Delegates to the current map; after onDestroy, when the map is null, it returns
     * CacheItem.empty() instead of null.
     */
    public CacheItem getCacheItem(String from)
    {
        if (currentCache != null)
            return currentCache.getCacheItem(from);
        return CacheItem.empty();
    }

    /**
     * Delegates to the current map, returning false when there is none.
     */
    public boolean containsItem(String from)
    {
        if (currentCache != null)
            return currentCache.containsItem(from);
        return false;
    }

    /**
     * Delegates to the current map, returning false when there is none.
     */
    public boolean isCached(String from)
    {
        if (currentCache != null)
            return currentCache.isItemCached(from);
        return false;
    }

    /**
     * Delegates to the current map, returning "" when there is none.
     */
    public String getCachedPath(String from)
    {
        if (currentCache != null)
            return currentCache.getCachedPath(from);
        return "";
    }

    /**
     * Returns the stored item name from the current map, or "" when there is none.
     */
    public String getFileName(String from)
    {
        if (currentCache != null)
            return currentCache.getItemName(from);
        return "";
    }

    /**
     * Returns the current map's directory, or "" when there is none.
     */
    public String getCacheDirectory()
    {
        if (currentCache != null)
            return currentCache.getCacheDirectory();
        return "";
    }

    /**
     * The setters below forward to the current map and do nothing once onDestroy has set it to
     * null.
     */
    public void setItemFlag(String from, boolean flag)
    {
        if (currentCache != null)
            currentCache.setItemFlag(from, flag);
    }

    public void setItemStatus(String from, CacheItem.Status status)
    {
        if (currentCache != null)
            currentCache.setItemStatus(from, status);
    }

    public void setItemProgressState(String from, int progress, CacheItem.Status status)
    {
        if (currentCache != null)
            currentCache.setItemProgressState(from, progress, status);
    }

    public void setItemProgress(String from, int progress)
    {
        if (currentCache != null)
            currentCache.setItemProgress(from, progress);
    }

    /**
     * An empty name or the current name does nothing. With a current file "a" and a call for "b",
     * the map is registered under "a", "a" is saved whether or not it is dirty, and "b" becomes
     * current with keepOld false, so its entries do not include those of "a". With no file chosen
     * yet, keepOld is true, so items gathered before any file was named are kept.
     */
    public void setCurrentFile(@NonNull String fileName)
    {
        if (fileName.length() <= 0)
            return;
        if (currentCache != null) {
            if (fileName.equals(currentFileName))
                return;
            if ((currentFileName != null) && (currentFileName.length() > 0)) {
                // Registering here keeps the map findable under the old name even when startSaving
                // returns early because a save of that name is still running.
                registerCache(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            else {
                selectCache(fileName, true);
                return;
            }
        }
        selectCache(fileName, false);
    }

    /**
     * Starts a load in merge mode for another cache file; names flagged in preferences, after an
     * earlier merge or a FILE_NOT_FOUND reply, and the current file are skipped. loadingFileName
     * is not set, and the loader receiver's merge branch does not check it.
     */
    public void mergeCacheFile(@NonNull String fileName)
    {
        if (fileName.length() <= 0)
            return;
        boolean notFound = false;
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            notFound = preferences.getBoolean("notfound_" + fileName, false);
        }
        if (notFound || fileName.equals(currentFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.pelsavik.mp3.myapp.extra.FILENAME", fileName);
        intent.putExtra("com.pelsavik.mp3.myapp.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Creates the set on first use; adding a URI already present changes nothing.
     */
    private void addPendingDownload(String from)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(from);
    }

    /**
     * Saves the current map under the given name whether or not it is dirty; an empty name makes
     * startSaving return.
     */
    private void saveCache(String fileName)
    {
        startSaving(fileName, currentCache);
    }

    /**
     * An empty name or the name already loading is skipped. loadingFileName is set before the
     * loader starts, so replies can be matched; clearing a matching pendingFileName stops the
     * saver receiver from loading the same file again.
     */
    final void startLoading(String fileName)
    {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (fileName.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.pelsavik.mp3.myapp.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(pendingFileName))
            pendingFileName = "";
    }

    /**
     * False when the set is null, so a null set and an empty one give the same answer.
     */
    final boolean isPending(String from)
    {
        return (pendingDownloads != null) && (from != null) && pendingDownloads.contains(from);
    }

    /**
     * Both times start at 0, so a service with no status change or load since it was created is
     * not dirty.
     */
    private boolean isDirty()
    {
        // Dirty means a status change or load happened after the start of the last confirmed
        // save. lastSaveTime moves only when the saver reports SAVED for the file being saved, so
        // a cancelled or failed save leaves the cache dirty.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses channel "audio_cache", which onCreate creates on Android 8 and later; the builder is
     * ongoing and alerts only once, so progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each broadcast helper below sends through LocalBroadcastManager, so only receivers inside
     * this app process get it, with CATEGORY_DEFAULT added to match their filters.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsavik.mp3.myapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsavik.mp3.myapp.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsavik.mp3.myapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsavik.mp3.myapp.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The error without a message: FILE is "" and no ERROR_MESSAGE extra is sent, unlike
     * broadcastErrorMessage.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsavik.mp3.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsavik.mp3.myapp.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsavik.mp3.myapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsavik.mp3.myapp.extra.FROM_URI", from);
        intent.putExtra("com.pelsavik.mp3.myapp.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsavik.mp3.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsavik.mp3.myapp.extra.FROM_URI", from);
        intent.putExtra("com.pelsavik.mp3.myapp.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsavik.mp3.myapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsavik.mp3.myapp.extra.FROM_URI", from);
        intent.putExtra("com.pelsavik.mp3.myapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String from, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsavik.mp3.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsavik.mp3.myapp.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pelsavik.mp3.myapp.extra.FILE", from);
        broadcastManager.sendBroadcast(intent);
    }

    // implementation of Service callbacks

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * broadcastManager must be set before the receivers are registered and before any helper
     * broadcasts; each receiver is registered only while its field is null, so a repeat call does
     * not register it twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already made a map; this replaces it only when it is null or
        // the shared EMPTY instance, then attaches the status listener, which the initializer does
        // not set.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
        currentCache.statusListener = statusChangeListener;

        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelsavik.mp3.myapp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelsavik.mp3.myapp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pelsavik.mp3.myapp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pelsavik.mp3.myapp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelsavik.mp3.myapp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsavik.mp3.myapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pelsavik.mp3.myapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pelsavik.mp3.myapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Starting from "" instead of null lets the equals checks in startSaving and the saver
            // receiver compare safely against a real name.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsavik.mp3.myapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pelsavik.mp3.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pelsavik.mp3.myapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pelsavik.mp3.myapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsavik.mp3.myapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pelsavik.mp3.myapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pelsavik.mp3.myapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }

    }

    /**
     * Receivers are unregistered first, so the save started by saveCurrentCache runs with no
     * receiver here for its reply. Detaching both listeners stops a map still held in the static
     * registry from calling back into this destroyed instance.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * SAVE_CACHE and LOAD_CACHE fall back to currentFileName when FILENAME is missing or empty;
     * with no current file the name is "" and nothing starts. START and SET_ITEM do nothing.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.pelsavik.mp3.myapp.AudioCache.action.START")) {
            // not handled
        }
        else if (action.equals("com.pelsavik.mp3.myapp.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                fileName = currentFileName;
                if ((fileName == null) || (fileName.length() == 0))
                    fileName = "";
            }
            // With ONLY_IF_CHANGED false the save runs unconditionally; with true it runs only
            // while isDirty.
            boolean onlyIfUnsaved = intent.getBooleanExtra("com.pelsavik.mp3.myapp.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfUnsaved || isDirty()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.pelsavik.mp3.myapp.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                fileName = currentFileName;
                if ((fileName == null) || (fileName.length() == 0))
                    fileName = "";
            }
            startLoading(fileName);
        }
        else if (action.equals("com.pelsavik.mp3.myapp.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.pelsavik.mp3.myapp.AudioCache.action.DOWNLOAD")) {
            // The PendingIntent is read with getParcelableExtra and may be null, which
            // queueDownload accepts.
            queueDownload(intent.getStringExtra("com.pelsavik.mp3.myapp.extra.FROM_URI"), intent.getBooleanExtra("com.pelsavik.mp3.myapp.extra.OVERWRITE", false), intent.getBooleanExtra("com.pelsavik.mp3.myapp.extra.AUTOPLAY", false), intent.getParcelableExtra("com.pelsavik.mp3.myapp.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.pelsavik.mp3.myapp.AudioCache.action.DELETE")) {
            deleteCacheFile(intent.getStringExtra("com.pelsavik.mp3.myapp.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called by an AudioCacheMap when it deletes a file, mapping success to DELETED and failure to
     * an ERROR with the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(@NonNull String from, @NonNull String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(from, path);
            }
            else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Declared after deleteListener on purpose: field initializers run in text order, so placed
     * earlier this map would be built with a null listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

    /**
     * Every status change in the current map stamps lastChangeTime, making the cache dirty, then
     * sends STATUS_CHANGE with the status name, then calls listener when it is set.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChange(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            // broadcast a status change
            Intent intent = new Intent();
            intent.setAction("com.pelsavik.mp3.myapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelsavik.mp3.myapp.extra.STATUS", status.name());
            intent.putExtra("com.pelsavik.mp3.myapp.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // call listener
            if (listener != null)
                listener.onStatusChange(key, status);
        }
    };

    /**
     * Handles the updater's replies for downloads that finished under a cache file other than the
     * current one. A pending key is removed and ends one active download; for example with
     * activeDownloads at 1, SAVED for a pending key drops it to 0, saves a dirty cache and leaves
     * the foreground. A key that is not pending is only announced as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelsavik.mp3.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.pelsavik.mp3.myapp.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelsavik.mp3.myapp.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            // send throws CanceledException when the PendingIntent was cancelled;
                            // it is swallowed so the pending and count bookkeeping below still
                            // runs.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // do nothing
                        }
                    }
                }
                // if on the pending list, remove it and broadcast
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    --activeDownloads;
                    // The clamp keeps an extra end event from driving the count below zero, where
                    // a later download would then fail to reach zero when it ends.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        // true removes the progress notification along with foreground state.
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.pelsavik.mp3.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater do the same bookkeeping without a
                // broadcast; keys not pending are ignored.
                String key = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                // if on the pending list, remove it and check to see if more active downloads
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.pelsavik.mp3.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                // if on the pending list, remove it and check to see if more active downloads
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * current is true only when the reply's AUDIO_CACHE_FILENAME equals the current file name.
     * Each event is applied to the current map only when current or when the map already holds the
     * URI; a download-ended event for a current or pending URI ends one active download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.AUDIO_CACHE_FILENAME");
            boolean current = (fileName != null) && fileName.equals(AudioCacheService.this.currentFileName);
            if ("com.pelsavik.mp3.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.FROM_URI");
                if (from != null && from.length() > 0 && (current || currentCache.containsItem(from))) {
                    String to = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.TO_PATH");
                    currentCache.setItemStatus(from, CacheItem.Status.DOWNLOADING);
                    // A URI first seen through this broadcast becomes pending here too, so its
                    // later end event takes part in the count bookkeeping.
                    addPendingDownload(from);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.pelsavik.mp3.myapp.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.pelsavik.mp3.myapp.extra.FROM_URI", from);
                    downloadingIntent.putExtra("com.pelsavik.mp3.myapp.extra.TO_PATH", to);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.pelsavik.mp3.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    boolean found = current || currentCache.containsItem(from);
                    if (found) {
                        String to = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.TO_PATH");
                        // The flag is set before the status so listeners told of DOWNLOADED
                        // already see the item flagged.
                        currentCache.setItemFlag(from, true);
                        currentCache.setItemStatus(from, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.pelsavik.mp3.myapp.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelsavik.mp3.myapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Read before the URI is removed from the set below, after which isPending
                        // would always be false.
                        boolean pending = (current || isPending(from));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(from, to);
                        if (pending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is passed to AudioCacheUpdater,
                    // whether or not the current map also held the URI; it goes only when file
                    // name, URI and path are all non-empty.
                    if (!current) {
                        // the download belongs to another cache file, so let the updater record it there
                        String to = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.TO_PATH");
                        if (fileName != null && !(fileName.isEmpty()) && from != null && !(from.isEmpty()) && to != null && !(to.isEmpty())) {
                            Intent dIntent = new Intent("com.pelsavik.mp3.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All original extras, the autoplay ones included, are copied first,
                            // then the file name, KEY and PATH are set on top.
                            dIntent.putExtras(intent.getExtras());
                            dIntent.putExtra("com.pelsavik.mp3.myapp.extra.AUDIO_CACHE_FILENAME", fileName);
                            dIntent.putExtra("com.pelsavik.mp3.myapp.extra.KEY", from);
                            dIntent.putExtra("com.pelsavik.mp3.myapp.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, dIntent);
                        }
                    }
                }
            }
            else if ("com.pelsavik.mp3.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // The caption is the last path segment: "/cache/song.mp3" becomes "song.mp3", a
                // path using backslashes is cut at the last one, and a path with neither separator
                // is kept whole.
                String from = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.FROM_URI");
                if (from != null && from.length() > 0 && (current || currentCache.containsItem(from))) {
                    long progressBytes = intent.getLongExtra("com.pelsavik.mp3.myapp.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.pelsavik.mp3.myapp.extra.TOTAL_BYTES", 0);
                    String progressCaption = "";
                    String to = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.TO_PATH");
                    if (to != null)
                    {
                        progressCaption = to;
                        int ndx = progressCaption.lastIndexOf('/');
                        if (ndx < 0)
                            ndx = progressCaption.lastIndexOf('\\');
                        if (ndx >= 0)
                            progressCaption = progressCaption.substring(ndx+1);
                    }
                    // The long byte counts are cast to int for setProgress; notify with the
                    // foreground notification's id updates that notification in place.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(progressCaption)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.pelsavik.mp3.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.FROM_URI");
                if (from != null && from.length() > 0 && (current || currentCache.containsItem(from))) {
                    // The item is marked CANCELLED whenever it is accepted, but the count is
                    // lowered only when the reply is for the current file or the URI is pending.
                    currentCache.setItemStatus(from, CacheItem.Status.CANCELLED);
                    if (current || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.pelsavik.mp3.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.FROM_URI");
                if (from != null && from.length() > 0 && (current || currentCache.containsItem(from))) {
                    // A non-empty ERROR_MESSAGE is relayed with the URI; otherwise the generic
                    // error with an empty FILE is sent.
                    currentCache.setItemStatus(from, CacheItem.Status.ERROR);
                    String msg = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.pelsavik.mp3.myapp.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.pelsavik.mp3.myapp.extra.ERROR_MESSAGE", msg);
                        errorIntent.putExtra("com.pelsavik.mp3.myapp.extra.FILE", from);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    if (current || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes chosen by MERGE_AND_DELETE. A merge folds another file's
     * map into the current one; a plain load is applied only when it is for the current file, and
     * is ignored once the user has switched to another file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelsavik.mp3.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.FILENAME");
                if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
                    boolean delete = intent.getBooleanExtra("com.pelsavik.mp3.myapp.extra.MERGE_AND_DELETE", false);
                    if (delete) {
                        // A merge of the current file itself is ignored, as is one whose map was
                        // never registered under the loaded name.
                        if (cacheFileName.equals(currentFileName))
                            return;
                        AudioCacheMap map = getCache(cacheFileName);
                        if (map == null)
                            return;
                        map.deleteListener = deleteListener;
                        map.statusListener = statusChangeListener;
                        // The loaded map absorbs the current entries and then becomes current
                        // under the current file name. Example: current "a", merge of "b": b's map
                        // gains a's entries, is registered as "a", the file "b" is deleted,
                        // "notfound_b" is set and "b" leaves the registry.
                        if ((map != currentCache) && (currentCache != null))
                            map.append(currentCache);
                        currentCache = map;
                        registerCache(currentFileName, currentCache);
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory, where the merged file is deleted.
                        File loadedFile = getFileStreamPath(cacheFileName);
                        final String loadedFilePath = loadedFile.getAbsolutePath();
                        if (loadedFile.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean deleted) {
                                    // nothing to do once the merged file is removed
                                }
                            });
                            task.execute(loadedFilePath);
                        }
                        // Flagging the merged name makes later mergeCacheFile calls skip it, since
                        // its file is being deleted.
                        markNotFound(AudioCacheService.this, cacheFileName);
                        if (cacheMaps != null) {
                            cacheMaps.remove(cacheFileName);
                        }
                        // Stamping the change time makes the cache dirty, so the merged entries
                        // are saved under the current name at the next save check.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                    }
                    else if (cacheFileName.equals(currentFileName)) {
                        // keepOld is true so items added while the load ran are appended into the
                        // loaded map rather than lost.
                        selectCache(cacheFileName, true);
                        if (cacheFileName.equals(pendingFileName))
                            pendingFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.pelsavik.mp3.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.FILENAME");
                // A cancel reply for a name other than the running load is ignored.
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.pelsavik.mp3.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)
                    || "com.pelsavik.mp3.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // For merges, ERROR is ignored and FILE_NOT_FOUND flags the name so later merges
                // skip it; for a plain load either outcome sends the generic error, but only when
                // it is for the running load.
                String fileName = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.pelsavik.mp3.myapp.extra.MERGE_AND_DELETE", false);
                if ("com.pelsavik.mp3.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    if (delete) {
                        // don't do anything
                    } else if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                else if ("com.pelsavik.mp3.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    if (delete) {
                        markNotFound(AudioCacheService.this, fileName);
                    }
                    else if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies; a reply for a name other than savingFileName is ignored. Each
     * accepted outcome clears savingFileName and starts the load waiting in pendingFileName, if
     * any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelsavik.mp3.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.FILENAME");
                // Example: a save starts at 100, a status change at 150, SAVED sets lastSaveTime
                // to 100, and 150 > 100 keeps the cache dirty.
                if (fileName != null && fileName.equals(savingFileName)) {
                    savingFileName = "";
                    // The save's start time, so a change made while it ran keeps the cache dirty.
                    lastSaveTime = savingStartTime;
                    Intent intent2 = new Intent();
                    intent2.setAction("com.pelsavik.mp3.myapp.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.pelsavik.mp3.myapp.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(intent2);
                    // Loading waits for the save to end; startLoading itself clears
                    // pendingFileName, so clearing it again below has no further effect.
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.pelsavik.mp3.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.pelsavik.mp3.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // A failed save leaves lastSaveTime unchanged, so the cache stays dirty and
                    // the next save check retries it.
                    broadcastError();
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}

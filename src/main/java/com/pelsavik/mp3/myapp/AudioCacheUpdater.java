/*
 * Handles only SET_DOWNLOADED, which carries a cache file name, an item's URL key and the
 * downloaded file's path. It marks that item downloaded in the map and writes the map back to the
 * file. It then broadcasts SAVED or ERROR, echoing the request's extras, and runs in the
 * foreground with the saver's notification.
 */
package com.pelsavik.mp3.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in the cache file it was queued for, when that file is no longer the
 * current one: the registered map of that name, else the saved one, is updated and saved.
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.pelsavik.mp3.myapp.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.pelsavik.mp3.myapp.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.pelsavik.mp3.myapp.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends here without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String event = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            // A registered map is preferred, so its in-memory copy stays in step with the file; a
            // missing file throws FileNotFoundException and ends in ERROR.
            if (map == null)
                map = AudioCacheLoader.read(this, fileName);
            // Only the file name is kept, e.g. "track.mp3" from
            // "/storage/Music/AudioCache/track.mp3"; getCachedPath later joins it to the cache
            // directory.
            map.setItemName(key, new File(path).getName());
            map.setItemFlag(key, true);
            // A map just read from the file has no status listener, so this change is written but
            // not announced.
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            event = "SAVED";
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}

/*
 * A foreground IntentService that serializes the AudioCacheMap registered with AudioCacheService
 * under the intent's FILENAME. The map goes into the app-private file of the same name, then SAVED
 * or ERROR is broadcast locally with that file name. AudioCacheUpdater reuses the write helper and
 * the notification.
 */
package com.pelsavik.mp3.myapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app file of that name.
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.pelsavik.mp3.myapp.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.pelsavik.mp3.myapp.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground services, on the channel AudioCacheService
     * creates.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            // Holding the map's lock during writeObject keeps its synchronized setters from
            // changing items in the middle of the write.
            synchronized (map) {
                out.writeObject(map);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon afterwards,
        // or the system stops the app; AudioCacheUpdater uses the same notification id.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String event = "ERROR";
        // The result is ERROR when nothing is registered under that name or when the write fails.
        if (map != null) {
            try {
                write(this, fileName, map);
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Unlike the loader's broadcast, only FILENAME is echoed back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
    }
}

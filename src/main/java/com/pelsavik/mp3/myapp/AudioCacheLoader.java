/*
 * Runs one intent at a time on a worker thread: it deserializes the named app-private file into an
 * AudioCacheMap, hands it to AudioCacheService.registerCache, then broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR locally. AudioCacheUpdater reuses read for a cache file that is not
 * registered.
 */
package com.pelsavik.mp3.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the map saved in the app file FILENAME and registers it with AudioCacheService under
 * that name. Every broadcast echoes the extras it was started with, FILENAME and
 * MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.pelsavik.mp3.myapp.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The caller handles the exceptions; a file holding some other serialized type fails with
     * ClassCastException at the cast.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pelsavik.mp3.myapp.extra.FILENAME");
        // Stays ERROR unless registration succeeds or the file is missing.
        String event = "ERROR";
        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
        }
        // The action is BROADCAST plus the event, e.g.
        // "com.pelsavik.mp3.myapp.AudioCacheLoader.broadcast.LOADED".
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}

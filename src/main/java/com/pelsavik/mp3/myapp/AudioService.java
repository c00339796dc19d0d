/*
 * Plays one local file at a time with MediaPlayer. Each start intent carrying EXTRA_PATH replaces
 * the current player, and finishing or failing stops the service, whose onDestroy frees the
 * player. The static playlist is only stored by the two callbacks.
 */
package com.pelsavik.mp3.myapp;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the file it is handed under EXTRA_PATH, one at a time, and stops itself when the track
 * ends.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    static final String EXTRA_PATH = "com.pelsavik.mp3.myapp.extra.PATH";

    /**
     * The playlist PlaylistManager last loaded or expanded.
     */
    static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist list) {
        playlist = list;
    }

    static void onPlaylistExpanded(Playlist list) {
        playlist = list;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = intent != null ? intent.getStringExtra(EXTRA_PATH) : null;
        if (path != null) {
            // Frees any player still playing, so the new track replaces the old one.
            release();
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            try {
                player.setDataSource(path);
                // prepare blocks the main thread until the file is ready to play.
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                // A bad path or an unreadable file ends the service instead of leaving an idle
                // player behind.
                stopSelf();
            }
        }
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started; binding to it is refused.
        return null;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}

package com.pelsavik.mp3.myapp;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be obtained.
 */
final class TrackInfoErrorRunnable
implements Runnable {
    final AudioplayerActivity outer;

    TrackInfoErrorRunnable(AudioplayerActivity outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

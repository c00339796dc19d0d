package com.pelsavik.mp3.myapp;

/**
 * Load listener for one item. Success is passed to handleTrackLoaded, and some errors store their
 * message on the activity.
 */
final class TrackLoadListener
implements TrackLoader.LoadListener {
    final AudioItem item;
    final AudioplayerActivity outer;

    TrackLoadListener(AudioplayerActivity outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        AudioplayerActivity.handleTrackLoaded(this.outer, this.item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorType) {
        // Only error types -1 and -3 record the message; every other type is ignored.
        switch (errorType) {
            case -1: 
            case -3: {
                this.outer.trackLoadError = errorMessage;
            }
        }
    }
}

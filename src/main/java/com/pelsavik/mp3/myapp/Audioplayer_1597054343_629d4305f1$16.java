/*
 * Passes the outcome of a track load for one audio item to the activity. A result goes to the
 * activity's handler, and an error message is stored only for codes -3 and -1, while other codes
 * are ignored.
 */
package com.pelsavik.mp3.myapp;

final class Audioplayer_1597054343_629d4305f1$16 implements TrackLoader.LoadListener {
    
    final AudioplayerActivity activity;
    
    final AudioItem item;
    
    Audioplayer_1597054343_629d4305f1$16(
            final AudioplayerActivity activity, final AudioItem item) 
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {        
        AudioplayerActivity.handleTrackLoaded(activity, item, result);
    }
    
    @Override
    public final void onError(String message, int code) {        
        if (code == -3 || code == -1) {
            activity.trackLoadError = message;
        }
    }
}

/*
 * Listener for TrackLoader results, tied to one activity and one audio item. A finished load goes
 * to the activity's static handler along with that item, and an error may record its message.
 */
package com.pelsavik.mp3.myapp;

final class AudioplayerActivity$16 implements TrackLoader.LoadListener
{
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        AudioplayerActivity.handleTrackLoaded(outer, item, loadresult);
    }

    @Override
    public final void onError(String message, int type)
    {
        // Only types -3 and -1 are stored in trackLoadError; any other type is ignored.
        if(type == -3 || type == -1)
            outer.trackLoadError = message;
    }
}

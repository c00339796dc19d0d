package com.pelsavik.mp3.myapp;

final class AudioplayerActivity$18
    implements Runnable
{
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This sets the same fields as AudioplayerActivity$17 with every tag blank, then shows
        // dialog 2 after removing dialog 3.
        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        AudioplayerActivity.access$5500(outer);
        outer.title = item.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.composer = "";
        outer.path = item.path;
        AudioplayerActivity.access$5100(outer);
        outer.infoShown = true;
        outer.showDialog(2);
    }
}

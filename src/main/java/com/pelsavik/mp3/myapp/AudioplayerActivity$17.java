package com.pelsavik.mp3.myapp;

final class AudioplayerActivity$17 implements TrackInfoCallback
{
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        outer.title = item.title;
        // Without track info, artist, album and genre are cleared rather than keeping the previous
        // item's values. The composer field is always cleared.
        if(trackinfo != null)
        {
            outer.artist = trackinfo.artist;
            outer.album = trackinfo.album;
            outer.genre = trackinfo.genre;
        } else
        {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }
        outer.composer = "";
        outer.path = item.path;
        AudioplayerActivity.access$5100(outer);
        outer.infoShown = true;
        AudioplayerActivity.access$5500(outer);
        outer.showDialog(2);
    }
}

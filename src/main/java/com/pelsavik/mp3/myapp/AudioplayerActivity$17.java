/*
 * Callback that turns a track info lookup into the track info dialog. It removes dialog 3, clears
 * the request, and fills the activity's dialog fields from the captured item and the returned
 * info. It then applies the fields, marks the info as shown and opens dialog 2.
 */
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
        AudioplayerActivity.clearTrackInfoRequest(outer);
        // Title and URL always come from the captured item, never from trackinfo.
        outer.dialogTitle = item.title;
        // Without track info, artist, album and genre are cleared rather than keeping the previous
        // item's values. The comment field is always cleared.
        if(trackinfo != null)
        {
            outer.dialogArtist = trackinfo.artist;
            outer.dialogAlbum = trackinfo.album;
            outer.dialogGenre = trackinfo.genre;
        } else
        {
            outer.dialogArtist = "";
            outer.dialogAlbum = "";
            outer.dialogGenre = "";
        }
        outer.dialogComment = "";
        outer.dialogUrl = item.url;
        AudioplayerActivity.applyTrackInfo(outer);
        outer.trackInfoShown = true;
        AudioplayerActivity.resetTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}

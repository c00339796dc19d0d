/*
 * Runnable that shows dialog 2 for one item using only its title and URL. It first removes dialog
 * 3 and clears the track info request, and leaves artist, album, genre and comment empty.
 */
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
        outer.removeDialog(3);
        AudioplayerActivity.clearTrackInfoRequest(outer);
        // The reset runs here before the fields are filled, while the info callback resets after
        // applying them.
        AudioplayerActivity.resetTrackInfoDialog(outer);
        outer.dialogTitle = item.title;
        outer.dialogArtist = "";
        outer.dialogAlbum = "";
        outer.dialogGenre = "";
        outer.dialogComment = "";
        outer.dialogUrl = item.url;
        AudioplayerActivity.applyTrackInfo(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}

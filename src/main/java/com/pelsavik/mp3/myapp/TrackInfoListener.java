package com.pelsavik.mp3.myapp;

/**
 * Callback that receives track info for one item and shows it in the activity's dialog. It removes
 * dialog 3 and clears the request, sets the dialog fields, applies them, marks info as shown,
 * resets the dialog and then shows dialog 2.
 */
final class TrackInfoListener
implements TrackInfoCallback {
    final AudioItem item;
    final AudioplayerActivity outer;

    TrackInfoListener(AudioplayerActivity outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        AudioplayerActivity.clearTrackInfoRequest(this.outer);
        this.outer.dialogTitle = this.item.title;
        // With null info, artist, album and genre are blanked. The comment is blank in both cases.
        if (trackInfo != null) {
            this.outer.dialogArtist = trackInfo.artist;
            this.outer.dialogAlbum = trackInfo.album;
            this.outer.dialogGenre = trackInfo.genre;
        } else {
            this.outer.dialogArtist = "";
            this.outer.dialogAlbum = "";
            this.outer.dialogGenre = "";
        }
        this.outer.dialogComment = "";
        this.outer.dialogUrl = this.item.url;
        AudioplayerActivity.applyTrackInfo(this.outer);
        this.outer.trackInfoShown = true;
        AudioplayerActivity.resetTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}

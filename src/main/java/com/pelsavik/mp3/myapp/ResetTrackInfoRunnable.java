/*
 * Runnable that fills the activity's track-info dialog with only the item's title and URL, leaving
 * artist, album, genre and comment blank. It removes dialog 3, clears and resets the pending
 * request and dialog, applies the fields, marks track info as shown and then shows dialog 2.
 */
package com.pelsavik.mp3.myapp;

final class ResetTrackInfoRunnable
implements Runnable {
    final AudioItem item;
    final AudioplayerActivity outer;

    ResetTrackInfoRunnable(AudioplayerActivity outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        AudioplayerActivity.clearTrackInfoRequest(this.outer);
        AudioplayerActivity.resetTrackInfoDialog(this.outer);
        this.outer.dialogTitle = this.item.title;
        this.outer.dialogArtist = "";
        this.outer.dialogAlbum = "";
        this.outer.dialogGenre = "";
        this.outer.dialogComment = "";
        this.outer.dialogUrl = this.item.url;
        AudioplayerActivity.applyTrackInfo(this.outer);
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}

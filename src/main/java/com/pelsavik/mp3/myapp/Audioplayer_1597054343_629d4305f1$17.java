/*
 * Fills the activity's track info dialog from a track info lookup for one item and then shows the
 * dialog.
 */
package com.pelsavik.mp3.myapp;

final class Audioplayer_1597054343_629d4305f1$17 implements TrackInfoCallback 
{
	
	final AudioplayerActivity activity;
    
    final AudioItem item;
    
    Audioplayer_1597054343_629d4305f1$17(
            final AudioplayerActivity activity, final AudioItem item) 
    {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Fields are set before applyTrackInfo so it shows the new values. Dialog 3 is removed first
     * and dialog 2 shown last.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) 
    {        
    	activity.removeDialog(3);
        AudioplayerActivity.clearTrackInfoRequest(activity);
        activity.dialogTitle = item.title;
        
        // With null info, artist, album and genre are blank. The comment is always blank, and the
        // title and URL always come from the item.
        if (info != null) {            
            activity.dialogArtist = info.artist;
            activity.dialogAlbum = info.album;
            activity.dialogGenre = info.genre;
        } else {            
            activity.dialogArtist = "";
            activity.dialogAlbum = "";
            activity.dialogGenre = "";
        }
            
        activity.dialogComment = "";
        activity.dialogUrl = item.url;
        AudioplayerActivity.applyTrackInfo(activity);
        
        // The flag is set before the dialog is reset and shown.
        activity.trackInfoShown = true;
        AudioplayerActivity.resetTrackInfoDialog(activity);
        
        activity.showDialog(2);
        
    }
}

package com.pelsavik.mp3.myapp;

final class Audioplayer_1597054343_629d4305f1$18 implements Runnable 
{
	
	final AudioplayerActivity activity;
    
    final AudioItem item;
    
    Audioplayer_1597054343_629d4305f1$18(
            final AudioplayerActivity activity, final AudioItem item) 
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same sequence as the track info callback with no info: only the title and URL are filled,
     * and every other field is blank.
     */
    @Override
    public final void run() 
    {
        activity.removeDialog(3);
        
        AudioplayerActivity.clearTrackInfoRequest(activity);
        AudioplayerActivity.resetTrackInfoDialog(activity);        
        activity.dialogTitle = item.title;
        activity.dialogArtist = "";
        activity.dialogAlbum = "";
        activity.dialogGenre = "";
        activity.dialogComment = "";
        activity.dialogUrl = item.url;
        AudioplayerActivity.applyTrackInfo(activity);
        
        activity.trackInfoShown = true;
        
        activity.showDialog(2);
        
    }
}

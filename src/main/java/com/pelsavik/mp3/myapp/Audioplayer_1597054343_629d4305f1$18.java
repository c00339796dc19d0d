package com.pelsavik.mp3.myapp;

final class Audioplayer_1597054343_629d4305f1$18 implements Runnable 
{
	
	final Audioplayer_1597054343_629d4305f1 activity;
    
    final AudioItem item;
    
    Audioplayer_1597054343_629d4305f1$18(
            final Audioplayer_1597054343_629d4305f1 activity, final AudioItem item) 
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same sequence as the track info callback with no info: only the title and path are filled,
     * and every other field is blank.
     */
    @Override
    public final void run() 
    {
        activity.removeDialog(3);
        
        activity.clearInfoState();
        activity.dismissLoadingState();        
        activity.trackTitle = item.title;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.lyrics = "";
        activity.path = item.path;
        activity.updateInfoFields();
        
        activity.infoVisible = true;
        
        activity.showDialog(2);
        
    }
}

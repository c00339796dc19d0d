package com.pelsavik.mp3.myapp;

final class Audioplayer_1597054343_629d4305f1$17 implements TrackInfoCallback 
{
	
	final Audioplayer_1597054343_629d4305f1 activity;
    
    final AudioItem item;
    
    Audioplayer_1597054343_629d4305f1$17(
            final Audioplayer_1597054343_629d4305f1 activity, final AudioItem item) 
    {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Fields are set before updateInfoFields so it shows the new values. Dialog 3 is removed first
     * and dialog 2 shown last.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) 
    {        
    	activity.removeDialog(3);
        activity.clearInfoState();
        activity.trackTitle = item.title;
        
        // A null info leaves artist, album and genre blank rather than keeping values from earlier
        // tracks.
        if (info != null) {            
            activity.artist = info.artist;
            activity.album = info.album;
            activity.genre = info.genre;
        } else {            
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
        }
            
        activity.lyrics = "";
        activity.path = item.path;
        activity.updateInfoFields();
        
        activity.infoVisible = true;
        activity.dismissLoadingState();
        
        activity.showDialog(2);
        
    }
}

/*
 * Removes dialog 3 and shows a long toast with the message that track info could not be obtained.
 */
package com.pelsavik.mp3.myapp;

import android.widget.Toast;

final class Audioplayer_1597054343_629d4305f1$19 implements Runnable 
{
	
	final AudioplayerActivity activity;
    
    Audioplayer_1597054343_629d4305f1$19(
            final AudioplayerActivity activity) 
    {
        this.activity = activity;
    }

    @Override
    public final void run() 
    {
        activity.removeDialog(3);
        
        Toast.makeText(activity, R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
        
    }
}

/*
 * Hands NetworkStatus the application context as the process starts, before any activity or
 * service is created.
 */
package com.pelsavik.mp3.myapp;

import android.app.Application;

public class AudioplayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkStatus.init(this);
    }
}

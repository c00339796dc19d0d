/*
 * Callback that receives the tags once a TrackInfo has been read.
 */
package com.pelsavik.mp3.myapp;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

/*
 * Names the steps of the playlist jobs: load, expand and save each have a running value and end
 * values for success and error.
 */
package com.pelsavik.mp3.myapp;

/**
 * The steps of PlaylistManager's load, expand and save jobs, as stored in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

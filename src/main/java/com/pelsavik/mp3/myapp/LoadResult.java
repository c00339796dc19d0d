/*
 * An immutable result that TrackLoader passes on; handleTrackLoaded plays a non-null path or shows
 * an error toast.
 */
package com.pelsavik.mp3.myapp;

/**
 * How a TrackLoader load ended: the cached file's path, or null when the track could not be
 * loaded.
 */
final class LoadResult {
    final String path;

    LoadResult(String path) {
        this.path = path;
    }
}

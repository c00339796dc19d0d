/*
 * The value stored for each URL in AudioCacheMap. Every field starts in the not-yet-downloaded
 * state: empty name, not cached, READY, progress 0.
 */
package com.pelsavik.mp3.myapp;

import java.io.Serializable;

/**
 * One download of the audio cache: its file name, whether its file is in the cache, its status
 * and its progress.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String name = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    /**
     * Returns a new object on each call, so a caller that changes it cannot affect other lookups.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}

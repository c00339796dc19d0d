/*
 * Callback told when the cache item under a key changes status.
 */
package com.pelsavik.mp3.myapp;

public interface StatusListener {
    void onStatusChange(String key, CacheItem.Status status);
}

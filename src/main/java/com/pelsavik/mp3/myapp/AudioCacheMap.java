/*
 * Holds the CacheItems per URL in an access-ordered LinkedHashMap. Every setter goes through item,
 * which creates a missing item and inserts it through put, where the size limit is enforced.
 * Reading through getCacheItem counts as a use and moves the entry to the newest end; containsItem
 * does not. Both listeners are transient, so a deserialized map has none until its owner sets them
 * again, and every call to them is null-checked.
 */
package com.pelsavik.mp3.myapp;

import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached downloads by source URL, at most size of them: the least recently used item beyond
 * that is dropped and its file deleted. Synchronized, as AudioCacheSaver writes it off the main
 * thread.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface FileDeleteListener {
        void onFileDeleted(@NonNull String from, @NonNull String path, boolean deleted);
    }

    /**
     * Size 0 keeps nothing: each item a setter creates is evicted by the same put, so changes made
     * to EMPTY never stick.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public transient StatusListener statusListener;
    public transient FileDeleteListener deleteListener;

    /**
     * The most items kept; it is fixed at construction and serialized together with the items.
     */
    private final int size;
    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, FileDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * For an unknown URL this creates and inserts a blank CacheItem, which may evict another item.
     */
    private CacheItem item(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            put(from, item);
        }
        return item;
    }

    private void put(String from, CacheItem item) {
        items.put(from, item);
        if (items.size() > size) {
            // Access order makes the first key the least recently used; e.g. with size 2 holding A
            // then B, putting C evicts A.
            String eldest = items.keySet().iterator().next();
            // Must be read before the removal, because getCachedPath looks up the item's name;
            // once the item is removed it would get the empty item's name instead.
            String path = getCachedPath(eldest);
            CacheItem dropped = items.remove(eldest);
            // Only items recorded as cached have a file to delete, and the listener hears whether
            // the delete worked.
            if (dropped.cached) {
                boolean deleted = new File(path).delete();
                if (deleteListener != null)
                    deleteListener.onFileDeleted(eldest, path, deleted);
            }
        }
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public synchronized void append(AudioCacheMap other) {
        // Locks both maps. Items go in one by one through put, so the size limit may evict
        // entries, including ones appended earlier in this loop. The CacheItem objects are shared,
        // not copied, so later changes through either map show in both.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey()))
                    put(entry.getKey(), entry.getValue());
            }
        }
    }

    public String getCacheDirectory() {
        // Always the AudioCache folder in the shared Music directory, the same for every map.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /**
     * The last path segment of the URL, e.g. "track.mp3" for "http://host/music/track.mp3".
     */
    public String makeItemName(String from) {
        return Uri.parse(from).getLastPathSegment();
    }

    public synchronized String getCachedPath(String from) {
        return getCacheDirectory() + File.separator + getItemName(from);
    }

    public synchronized CacheItem getCacheItem(String from) {
        CacheItem item = items.get(from);
        // Unknown URLs get a fresh item that is not stored, so changing it leaves the map
        // untouched.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String from) {
        return items.containsKey(from);
    }

    public synchronized boolean isItemCached(String from) {
        return getCacheItem(from).cached;
    }

    public synchronized String getItemName(String from) {
        return getCacheItem(from).name;
    }

    public synchronized CacheItem.Status getItemStatus(String from) {
        return getCacheItem(from).status;
    }

    public synchronized void setItemName(String from, String name) {
        item(from).name = name;
    }

    public synchronized void setItemFlag(String from, boolean cached) {
        item(from).cached = cached;
    }

    public synchronized void setItemProgress(String from, int progress) {
        item(from).progress = progress;
    }

    public synchronized void setItemProgressState(String from, int progress, CacheItem.Status status) {
        item(from).progress = progress;
        // Goes through setItemStatus so that the listener hears about a status change; progress on
        // its own is never reported.
        setItemStatus(from, status);
    }

    /**
     * A change of status is told to the status listener.
     */
    public synchronized void setItemStatus(String from, CacheItem.Status status) {
        CacheItem item = item(from);
        // Setting the same status again triggers no notification.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChange(from, status);
        }
    }
}

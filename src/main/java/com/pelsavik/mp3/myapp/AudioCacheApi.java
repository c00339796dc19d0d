/*
 * Every call except getCacheDirectory, setCurrentFile and mergeCacheFile is keyed by a track's
 * source URL, which is also the key AudioCacheMap uses. AudioplayerActivity gets this interface by
 * casting the bound service. It calls setCurrentFile with the playlist id plus ".cache", then asks
 * isCached and getCachedPath when a track is long-pressed.
 */
package com.pelsavik.mp3.myapp;

import android.app.PendingIntent;
import android.support.annotation.NonNull;

/**
 * What clients of AudioCacheService call, reached through its ServiceBinder.
 */
public interface AudioCacheApi {
    boolean download(String from);

    boolean queueDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String from);

    boolean deleteCacheFile(String from);

    CacheItem getCacheItem(String from);

    boolean containsItem(String from);

    boolean isCached(String from);

    String getCachedPath(String from);

    String getFileName(String from);

    String getCacheDirectory();

    void setItemFlag(String from, boolean flag);

    void setItemStatus(String from, CacheItem.Status status);

    void setItemProgressState(String from, int progress, CacheItem.Status status);

    void setItemProgress(String from, int progress);

    void setCurrentFile(@NonNull String fileName);

    void mergeCacheFile(@NonNull String fileName);
}

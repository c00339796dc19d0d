/*
 * Registers itself with LocalBroadcastManager as a one-shot receiver and unregisters on the first
 * outcome for its URL. A caller makes one loader per track and calls load once; the listener is
 * told either at once from the cache or later from onReceive or finish.
 */
package com.pelsavik.mp3.myapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets one track into the audio cache: a cached file is loaded at once, anything else is queued
 * for download and loaded when the AudioCache broadcasts for its URL say it is in. Errors are
 * told with type -3 (could not queue, no network) or -1 (the download failed) before the load
 * ends with a result without a path.
 */
final class TrackLoader extends BroadcastReceiver {
    interface LoadListener {
        void onLoaded(LoadResult result);

        void onError(String message, int type);
    }

    /**
     * The suffixes DOWNLOADED, ALREADY_IN_CACHE and ERROR appended to this prefix must match the
     * actions the cache service broadcasts.
     */
    private static final String BROADCAST = "com.pelsavik.mp3.myapp.AudioCache.broadcast.";
    private static final String EXTRA = "com.pelsavik.mp3.myapp.extra.";

    private final Context context;
    private final AudioCacheApi cache;
    private final String url;
    private final LoadListener listener;

    TrackLoader(Context context, AudioCacheApi cache, String url, LoadListener listener) {
        this.context = context;
        this.cache = cache;
        this.url = url;
        this.listener = listener;
    }

    void load() {
        // Both checks are needed: an item recorded as cached whose file has since gone is
        // downloaded again instead of being handed on.
        if (cache.isCached(url) && new File(cache.getCachedPath(url)).exists()) {
            listener.onLoaded(new LoadResult(cache.getCachedPath(url)));
            return;
        }
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "ERROR");
        // An intent matches only if the filter holds every category it carries, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the download is queued, so no answer for this URL can arrive before
        // the receiver is listening.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // When the cache does not queue the download, finish unregisters at once and reports the
        // no-network message.
        if (!cache.queueDownload(url, false, false, null))
            finish(context.getString(R.string.no_network), -3);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // ERROR broadcasts name the URL in the FILE extra, the others in FROM_URI; broadcasts for
        // other URLs are ignored, so several loaders can listen at the same time.
        if ((BROADCAST + "ERROR").equals(intent.getAction())) {
            if (url.equals(intent.getStringExtra(EXTRA + "FILE")))
                finish(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), -1);
        } else if (url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            // Any matching non-error broadcast, DOWNLOADED or ALREADY_IN_CACHE, ends the load with
            // the path from its TO_PATH extra.
            listener.onLoaded(new LoadResult(intent.getStringExtra(EXTRA + "TO_PATH")));
        }
    }

    /**
     * Unregisters first so no later broadcast reaches a finished loader; onError always runs
     * before the pathless onLoaded.
     */
    private void finish(String errorMessage, int errorType) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener.onError(errorMessage, errorType);
        listener.onLoaded(new LoadResult(null));
    }
}

/*
 * Robolectric tests of AudioCacheService run through a Host: each test binds the service, starts
 * its intents with runStartedServices and checks its local broadcasts, its cache state and the
 * files in its cache directory, with tracks served by TrackServer. newProcess makes a fresh Host
 * together with a fresh recorder of the cache broadcasts, and the tests clear that recorder before
 * each step they check. Together the tests cover downloads and their failures, cancelling,
 * deleting, saving, loading and merging cache files, the file a download is recorded in, and
 * eviction under the size bound.
 */
package com.pelsavik.mp3.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's start actions, its broadcasts and its extras; the tests append the
     * suffix.
     */
    private static final String ACTION = "com.pelsavik.mp3.myapp.AudioCache.action.";
    private static final String BROADCAST = "com.pelsavik.mp3.myapp.AudioCache.broadcast.";
    private static final String EXTRA = "com.pelsavik.mp3.myapp.extra.";

    /**
     * JUnit builds a new test instance for each test, so each test gets its own server, closed in
     * tearDown.
     */
    private final TrackServer server;
    private Host host;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    public AudioCacheServiceTest() throws Exception {
        server = new TrackServer();
    }

    @Before
    public void setUp() {
        // FileDeleteTask's work is done at once, so that its result is there when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        newProcess();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Replaces host, service and recorder together: the old recorder is registered with the
     * LocalBroadcastManager that a new Host discards, so it would record nothing more.
     */
    private void newProcess() {
        host = new Host();
        service = host.bindCache();
        broadcasts = host.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
    }

    /**
     * Starts one service action with one string extra and runs it, and whatever it starts, to
     * completion.
     */
    private void send(String action, String extra, String value) throws Exception {
        host.app.startService(new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value));
        host.runStartedServices();
    }

    /**
     * Makes the cache file current; a file not saved yet is reported as an error.
     */
    private void select(String cacheFile) throws Exception {
        // setCurrentFile starts a load of the file; running it and then clearing the recorded
        // broadcasts keeps that load's result out of the step the caller checks.
        service.setCurrentFile(cacheFile);
        host.runStartedServices();
        broadcasts.clear();
    }

    /**
     * Downloads a served track into the given cache file and returns its URL, failing the test
     * unless the download was queued and ended cached.
     */
    private String download(String cacheFile, String track) throws Exception {
        String url = server.url("/tracks/" + track);
        select(cacheFile);
        assertTrue(service.download(url));
        host.runStartedServices();
        assertTrue(service.isCached(url));
        return url;
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndPlaysIt() throws Exception {
        // Records the downloader's own broadcasts, separate from the cache's.
        List<Intent> downloader = host.record("com.pelsavik.mp3.myapp.FileDownloader.broadcast.DOWNLOADING",
                "com.pelsavik.mp3.myapp.FileDownloader.broadcast.PROGRESS", "com.pelsavik.mp3.myapp.FileDownloader.broadcast.DOWNLOADED");
        List<Intent> played = host.record("play");
        String url = server.url("/tracks/one.mp3");
        select("main.cache");
        // AUTOPLAY makes the service fire AUTOPLAY_INTENT once the track is in; here that intent
        // broadcasts "play", which is looked for among the app's broadcasts below.
        host.app.startService(new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));
        host.runStartedServices();

        assertEquals("DOWNLOADING", Host.actions(downloader).get(0));
        assertTrue(Host.actions(downloader).contains("PROGRESS"));
        assertEquals("DOWNLOADED", Host.actions(downloader).get(downloader.size() - 1));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertEquals("one.mp3", service.getFileName(url));
        assertArrayEquals(TrackServer.bytes("one.mp3"), Files.readAllBytes(new File(service.getCachedPath(url)).toPath()));
        // The cache file is saved after a finished download, so SAVED follows DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADED", "SAVED"), Host.actions(broadcasts));
        assertEquals(service.getCachedPath(url), broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "play".equals(i.getAction())));

        broadcasts.clear();
        // A second download of a cached URL fetches nothing: the service answers ALREADY_IN_CACHE
        // and leaves the foreground.
        assertTrue(service.download(url));
        host.runStartedServices();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), Host.actions(broadcasts));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorWithAMessage() throws Exception {
        select("main.cache");
        // A 404 and a page served as text/html both fail, and the message names the status code or
        // the content type.
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            String url = server.url(path);
            broadcasts.clear();
            assertTrue(service.download(url));
            host.runStartedServices();
            // ERROR must be the first broadcast, and it names the URL in FILE rather than
            // FROM_URI.
            Intent error = broadcasts.get(0);
            assertEquals(BROADCAST + "ERROR", error.getAction());
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(path.endsWith(".html") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
            assertFalse(service.isCached(url));
            // No file is left in the cache directory under the URL's path name.
            assertFalse(new File(service.getCacheDirectory(), path.substring(1)).exists());
        }

        // With no active network the service refuses the download at once: download returns false
        // and no item is added.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(server.url("/tracks/offline.mp3")));
        assertFalse(service.containsItem(server.url("/tracks/offline.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload() throws Exception {
        // The test relies on the /slow/ request staying open until server.release(), so the first
        // download is still running when both cancels arrive.
        String running = server.url("/slow/running.mp3");
        String queued = server.url("/tracks/queued.mp3");
        service.setCurrentFile("main.cache");
        service.download(running);
        // start hands the intent over without finishing the worker, so the download runs in the
        // background while the test waits for its request to reach the server.
        host.start();
        // Waits up to ten seconds for the slow request; a timeout fails the test.
        assertTrue(server.slowRequested.await(10, TimeUnit.SECONDS));
        service.download(queued);
        service.cancelDownload(running);
        service.cancelDownload(queued);
        // Hands over the intents started since, while the first download is still blocked.
        host.start();
        // Lets the slow response complete, so runStartedServices can let the workers finish.
        server.release();
        host.runStartedServices();

        for (String url : new String[] {running, queued}) {
            assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
            assertFalse(service.isCached(url));
        }
        assertFalse(new File(service.getCacheDirectory(), "running.mp3").exists());
        // Neither the final file nor the running download's .part file may be left behind.
        assertFalse(new File(service.getCacheDirectory(), "running.mp3.part").exists());
        assertFalse(new File(service.getCacheDirectory(), "queued.mp3").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = download("main.cache", "gone.mp3");
        String path = service.getCachedPath(url);
        broadcasts.clear();
        send("DELETE", "FROM_URI", url);
        assertEquals(Arrays.asList("DELETED"), Host.actions(broadcasts));
        assertEquals(path, broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // Deleting a URL that is no longer cached returns false.
        assertFalse(service.deleteCacheFile(url));

        // A delete that ends after the service is destroyed.
        download("main.cache", "gone.mp3");
        assertTrue(service.deleteCacheFile(url));
        // destroy is called on the controller directly, so the service ends while the delete's
        // result is still waiting on the main looper.
        host.running.get(AudioCacheService.class).destroy();
        Host.idle();
        assertFalse(new File(path).exists());
    }

    @Test
    public void theCacheFileIsSavedAndLoadedBack() throws Exception {
        String url = download("kept.cache", "kept.mp3");
        broadcasts.clear();
        send("SAVE_CACHE", "FILENAME", "");
        assertEquals(Arrays.asList("SAVED"), Host.actions(broadcasts));

        // A change made while a save runs is saved by the next save of changes.
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        // start without finish leaves the save running in the worker.
        host.start();
        // The short sleep gives the save's worker time to begin before the status change below.
        Thread.sleep(5);
        // Marking another URL QUEUED changes the cache while the save is still in progress.
        service.setItemStatus(server.url("/tracks/other.mp3"), CacheItem.Status.QUEUED);
        host.runStartedServices();
        broadcasts.clear();
        // ONLY_IF_CHANGED saves only if something changed since the last save, so SAVED here shows
        // that the change made during the earlier save still counted as unsaved.
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runStartedServices();
        assertEquals(Arrays.asList("SAVED"), Host.actions(broadcasts));
        broadcasts.clear();

        // A new process starts with no cache maps, so nothing is cached until a file is loaded.
        newProcess();
        assertFalse(service.isCached(url));
        service.setCurrentFile("kept.cache");
        host.runStartedServices();
        assertEquals(Arrays.asList("LOADED"), Host.actions(broadcasts));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);

        // Loading the same file again by intent broadcasts LOADED a second time and keeps the
        // item.
        send("LOAD_CACHE", "FILENAME", "kept.cache");
        assertEquals(Arrays.asList("LOADED", "LOADED"), Host.actions(broadcasts));
        assertTrue(service.isCached(url));
    }

    @Test
    public void mergeAddsTheOtherFilesItemsOnce() throws Exception {
        // first.cache is written in one process and second.cache in the next, so the merge reads
        // first.cache back from storage.
        String first = download("first.cache", "first.mp3");
        newProcess();
        String second = download("second.cache", "second.mp3");
        broadcasts.clear();
        service.mergeCacheFile("first.cache");
        host.runStartedServices();
        assertEquals("LOADED", Host.actions(broadcasts).get(0));
        assertTrue(service.isCached(first));
        assertTrue(service.isCached(second));
        // Merging consumes the other file: it is removed once its items are added.
        assertFalse(host.app.getFileStreamPath("first.cache").exists());

        // A second merge of the removed file starts no service at all.
        service.mergeCacheFile("first.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDownloadBeforeAnyCacheFileIsKeptInTheFileChosenNext() throws Exception {
        String url = server.url("/tracks/early.mp3");
        // The download is requested before any cache file is chosen, and its item ends up in the
        // file chosen afterwards.
        assertTrue(service.download(url));
        service.setCurrentFile("chosen.cache");
        host.runStartedServices();
        assertTrue(service.isCached(url));
    }

    @Test
    public void aDownloadForAnEarlierCacheFileIsRecordedInThatFile() throws Exception {
        String url = server.url("/tracks/late.mp3");
        service.setCurrentFile("earlier.cache");
        service.download(url);
        // The current file changes while the download is pending; the finished download goes into
        // earlier.cache, the file current when it was requested.
        service.setCurrentFile("later.cache");
        host.runStartedServices();
        assertTrue(Host.actions(broadcasts).contains("DOWNLOADED"));
        assertFalse(service.isCached(url));
        // AudioCacheLoader.read reads the file from storage, so this shows the item was saved
        // there and not only held in memory.
        assertTrue(AudioCacheLoader.read(host.app, "earlier.cache").isItemCached(url));
    }

    @Test
    public void theSizeBoundDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        // Registers a two-item map for small.cache before its first use: with a bound of 2, the
        // third download must evict one item.
        AudioCacheService.registerCache("small.cache", new AudioCacheMap(2, null));
        String first = download("small.cache", "first.mp3");
        String second = download("small.cache", "second.mp3");
        String firstPath = service.getCachedPath(first);
        String secondPath = service.getCachedPath(second);
        // Reading first's item marks it recently used, which leaves second as the least recently
        // used of the two.
        service.getCacheItem(first);
        broadcasts.clear();
        download("small.cache", "third.mp3");
        // The eviction's DELETED comes before anything else the third download broadcasts, and it
        // names second's file.
        assertEquals("DELETED", Host.actions(broadcasts).get(0));
        assertEquals(secondPath, broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(secondPath).exists());
        assertFalse(service.containsItem(second));
        assertTrue(new File(firstPath).exists());
        assertTrue(service.isCached(first));
    }
}

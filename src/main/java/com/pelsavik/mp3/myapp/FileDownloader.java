/*
 * Downloads run in order on the IntentService worker thread, while CANCEL intents are also seen at
 * once on the main thread through onStartCommand. Optional extras are OVERWRITE, ACCEPT_HEADER and
 * UNACCEPTABLE_MIME_TYPES. Replies end in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR,
 * and receivers match them to a request by FROM_URI.
 */
package com.pelsavik.mp3.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP(S) to TO_PATH, one intent at a time, and broadcasts each step locally
 * with the extras it was started with. The data goes to a part file that becomes TO_PATH only
 * when it is whole, so a cancelled or failed download leaves no file there.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.pelsavik.mp3.myapp.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.pelsavik.mp3.myapp.FileDownloader.broadcast.";
    private static final String EXTRA = "com.pelsavik.mp3.myapp.extra.";

    /**
     * Sources whose download is to stop, added by onStartCommand on the main thread. The CANCEL
     * intent is queued behind the download it stops and takes its source out again.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * Set in onCreate, once the context exists.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a running download's loop sees
        // the cancel at its next chunk.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        // The CANCEL intent is still queued, so it reaches onHandleIntent in turn and clears the
        // entry.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Removing the mark here lets later downloads of the same URL run; any download queued
            // before this point has already seen it.
            cancelled.remove(from);
            return;
        }
        // This request was queued behind a CANCEL that has not been handled yet, so it is reported
        // cancelled without connecting.
        if (cancelled.contains(from)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target counts as done unless OVERWRITE is set, and nothing is fetched.
        if (to.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        File part = new File(to.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Only 200 is accepted; any other code becomes an ERROR reply carrying the code and
            // the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(getString(R.string.download_failed, connection.getResponseCode(), connection.getResponseMessage()));
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before comparing, e.g. "audio/mpeg; charset=utf-8" is checked
            // as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException(getString(R.string.unacceptable_content_type, type));
            // The value is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            broadcast(intent, "DOWNLOADING");
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                // The cancel check follows each read, so a cancel costs at most one extra chunk of
                // up to 64 KiB, which is then dropped.
                for (int n; (n = in.read(buffer)) > 0 && !cancelled.contains(from); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS per chunk with running totals, e.g. PROGRESS_BYTES 65536 of
                    // TOTAL_BYTES 3145728 if the first read fills the buffer.
                    broadcastManager.sendBroadcast(reply(intent, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            if (cancelled.contains(from)) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if (part.renameTo(to)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                throw new IOException(getString(R.string.unable_to_save_file, to.getPath()));
            }
        } catch (IOException e) {
            // Any failure, including a bad status or a rejected type, removes the partial part
            // file.
            part.delete();
            broadcastManager.sendBroadcast(reply(intent, "ERROR")
                    .putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            // Runs on every outcome of the transfer, including CANCELLED and DOWNLOADED.
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent reply(Intent request, String event) {
        return new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void broadcast(Intent request, String event) {
        broadcastManager.sendBroadcast(reply(request, event));
    }
}

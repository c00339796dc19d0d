/*
 * A one-shot AsyncTask: it is executed with a path, the delete runs on a background thread, and
 * the callback receives the result on the main thread.
 */
package com.pelsavik.mp3.myapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path it is given off the main thread and tells the callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first argument is used; the result is false when the file is missing or cannot
        // be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}

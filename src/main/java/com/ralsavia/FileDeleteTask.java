/*
 * An AsyncTask that deletes a single file: doInBackground deletes on a worker thread, and
 * onPostExecute passes the boolean from File.delete() to the listener on the main thread.
 */
package com.ralsavia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread whether
 * it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used, and the result is false as well when no file was there.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onResult(result);
    }
}

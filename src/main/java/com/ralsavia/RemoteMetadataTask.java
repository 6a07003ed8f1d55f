/*
 * Runs MediaMetadataRetriever off the main thread on the first URL it is given. The shared helpers
 * in AssetMetadataTask read the tags and release the retriever. onPostExecute then hands four tag
 * values to the listener on the main thread.
 */
package com.ralsavia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL. A file that cannot be fetched or read reports no
 * tags.
 */
class RemoteMetadataTask extends AsyncTask<String, Void, String[]> implements PendingRequest {
    private final Listener listener;

    RemoteMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends the request with no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Four nulls keep the same array length as a successful read, so onPostExecute can
            // always index positions 0 to 3.
            return new String[4];
        } finally {
            // Runs on both the success and the failure path, so the retriever is released either
            // way.
            AssetMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadata(tags[0], tags[1], tags[2], tags[3]);
    }
}

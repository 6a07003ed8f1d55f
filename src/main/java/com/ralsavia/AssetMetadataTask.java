/*
 * Reads an asset's tags off the main thread. It is executed with one descriptor; doInBackground
 * hands that descriptor's byte range to a MediaMetadataRetriever, and onPostExecute passes the
 * four tags to the listener on the main thread. readTags and release are static package helpers
 * that need no task instance.
 */
package com.ralsavia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset from its AssetFileDescriptor, which it closes. An asset the
 * retriever cannot read reports no tags.
 */
class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, String[]> implements PendingRequest {
    private final Listener listener;

    AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are required because an asset descriptor can point into a
            // section of the packaged APK rather than a file of its own.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The all-null array keeps onPostExecute's four index reads valid, so the listener
            // receives null for every tag.
            return new String[4];
        } finally {
            // The finally block runs on success and on failure alike, so the descriptor is closed
            // and the retriever released either way.
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadata(tags[0], tags[1], tags[2], tags[3]);
    }

    /**
     * Title, artist, album and year, in the order of Listener.onMetadata.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Requests run one at a time on IntentService's worker thread. Each request gets a fresh map and a
 * fresh DownloadCanceller, and the canceller is published in task so that onDestroy, on the main
 * thread, can stop the load; task is volatile for that handoff between threads. After the outcome
 * is chosen, task is cleared and exactly one broadcast goes out.
 */
package com.ralsavia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by the FILENAME extra into a new AudioCacheMap and registers it with
 * AudioCacheService under that name. It reports the outcome as one local broadcast, LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR, each carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private volatile Cancelable task;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load still running on the worker thread when the service is torn down.
        if (task != null) {
            task.cancel();
            task = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralsavia.extra.FILENAME");
        // The no-argument constructor takes its limit from AudioCacheService.getMaxCacheSize() and
        // has no delete callback.
        AudioCacheMap cache = new AudioCacheMap();
        Cancelable canceller = new DownloadCanceller();
        task = canceller;
        String action;
        try {
            cache.load(this, filename, canceller);
            // A cancelled load leaves the map partly filled, so it is not registered.
            if (canceller.isCancelled()) {
                action = "com.ralsavia.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                action = "com.ralsavia.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.ralsavia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.ralsavia.AudioCacheLoader.broadcast.ERROR";
        }
        task = null;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras returns the FILENAME to receivers, so they can tell which
        // cache the broadcast concerns.
        broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}

/*
 * Records on a background worker that an audio cache entry has finished downloading. A
 * SET_DOWNLOADED request names a cache file, a key and a path; the worker loads the map from that
 * file, sets the key's path, saved flag and DOWNLOADED state, and writes the map back. Each
 * outcome goes out as a local SAVED, CANCELLED or ERROR broadcast carrying the request's extras.
 * onStartCommand runs on the main thread, enters the foreground on API 26+ and handles CANCEL at
 * once through task, which the worker replaces for each load and save. foreground and lastStart
 * are shared between the two threads under the instance lock.
 */
package com.ralsavia;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that marks an audio cache entry as downloaded
 * and saves the audio cache to a local file on the device.
 */
public class AudioCacheUpdater extends IntentService {
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    /**
     * Set when startForeground is called and cleared when the service leaves the foreground, so
     * onDestroy and onHandleIntent call stopForeground only while it is set.
     */
    private boolean foreground;
    /**
     * The intent of the latest start that entered the foreground. Only the end of its handling
     * leaves the foreground.
     */
    private Intent lastStart;
    /**
     * Written on the worker thread and read on the main thread by a CANCEL start and by onDestroy;
     * volatile makes the latest canceller visible there.
     */
    private volatile Cancelable task;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras onto the broadcast, so a receiver can tell which filename and
     * key were affected.
     */
    private void broadcastCancelled(Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralsavia.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Like broadcastCancelled but with the ERROR action; onHandleIntent uses its notified flag so
     * that only one of the two is sent per request.
     */
    private void broadcastError(Intent intent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralsavia.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, the same level at which onStartCommand
        // enters the foreground, so older devices create no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance and no badge, lights, vibration or lock-screen content keep the
            // running-work notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // A stopSelf from a CANCEL start can destroy the service while a load or save is running;
        // cancelling here signals that task through its canceller.
        if(task != null) {
            task.cancel();
            task = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped, but the foreground check at the end still runs for it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralsavia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                boolean success = true;
                // Set once a cancelled or error broadcast has already been sent
                boolean notified = false;
                // Filename, key and path are checked in turn, and the first null or empty one ends
                // the request with nothing loaded or saved. For example, a request with a filename
                // and key but an empty path reaches only the final broadcastError.
                String filename = intent.getStringExtra("com.ralsavia.extra.AUDIO_CACHE_FILENAME");
                if(filename == null || filename.length() == 0) {
                    success = false;
                }
                else
                {
                    String key = intent.getStringExtra("com.ralsavia.extra.KEY");
                    if(key == null || key.length() == 0)
                    {
                        success = false;
                    }
                    else
                    {
                        String path = intent.getStringExtra("com.ralsavia.extra.PATH");
                        if(path == null || path.length() == 0)
                        {
                            success = false;
                        }
                        else
                        {
                            // A new map is filled from the file on each request, so the update is
                            // applied to what the file holds when this request runs.
                            AudioCacheMap map = new AudioCacheMap();

                            Cancelable loadCanceller = new DownloadCanceller();
                            task = loadCanceller;
                            try {
                                map.load(this, filename, loadCanceller);
                                // After a cancelled load nothing is set or saved, and CANCELLED is
                                // sent instead of ERROR. The local reference still holds the flag
                                // after onDestroy has cleared the field.
                                if(loadCanceller.isCancelled())
                                {
                                    success = false;
                                    notified = true;
                                    broadcastCancelled(intent);
                                }
                                task = null;
                            } catch (FileNotFoundException e) {
                                // A missing cache file is not an error; the entry is added to an empty map.
                            } catch (IOException e) {
                                // FileNotFoundException is a subclass of IOException, so it has to
                                // be caught first for a missing file to fall through to the
                                // update; any other read failure sends ERROR at once and skips the
                                // update.
                                e.printStackTrace();
                                success = false;
                                notified = true;
                                broadcastError(intent);
                                task = null;
                            }
                            // Reached only after a complete load or a missing file. The key then
                            // gets its path, its saved flag and the DOWNLOADED state.
                            if(success) {
                                map.setPath(key, path);
                                map.setSaved(key, true);
                                map.setState(key, CacheItem.CacheItemState.DOWNLOADED);

                                if (filename != null && filename.length() > 0) {
                                    // A second canceller is used for the save, so a cancel during
                                    // it is read from this save alone and not from the finished
                                    // load.
                                    Cancelable saveCanceller = new DownloadCanceller();
                                    task = saveCanceller;
                                    try {

                                        map.save(this, filename, saveCanceller);

                                        // As with the load, cancellation is seen only through the
                                        // flag; notified then keeps the final check from adding
                                        // ERROR.
                                        if(saveCanceller.isCancelled())
                                        {
                                            success = false;
                                            notified = true;
                                            broadcastCancelled(intent);
                                        }
                                        else
                                        {
                                            task = null;

                                            Intent broadcastIntent = new Intent();
                                            broadcastIntent.setAction("com.ralsavia.AudioCacheUpdater.broadcast.SAVED");
                                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            if (intent != null) {
                                                broadcastIntent.putExtras(intent);
                                            }
                                            broadcastManager.sendBroadcast(broadcastIntent);
                                        }
                                    } catch (IOException e) {
                                        // A failed write leaves notified false, so its ERROR
                                        // broadcast comes from the check after the nested blocks.
                                        e.printStackTrace();
                                        success = false;
                                    }
                                }
                            }
                        }
                    }
                }

                // One broadcast goes out per SET_DOWNLOADED request: SAVED or CANCELLED from
                // inside, ERROR from inside after a failed load, or ERROR here for bad extras or a
                // failed save.
                if(!success && !notified)
                {
                    broadcastError(intent);
                }
            } else if ("com.ralsavia.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
        // Leaves the foreground after the intent of the latest start. A later start calls
        // startForeground again in onStartCommand.
        synchronized (this) {
            // IntentService passes the same Intent object from onStartCommand to onHandleIntent,
            // so identity picks out the latest start. With starts A then B, lastStart ends as B:
            // handling A leaves the notification up and handling B removes it.
            if (foreground && intent == lastStart) {
                stopForeground(true);
                foreground = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String title = getString(R.string.audio_notification_saving);
                String text = "";

                // Title only, with empty text and no timestamp; the notification shows that work
                // is running, not its progress.
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                // Set under the lock that onHandleIntent takes, so the worker sees lastStart and
                // foreground change together.
                synchronized (this) {
                    lastStart = intent;
                    foreground = true;
                }
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null) {
                // CANCEL acts here on the main thread because the worker would reach it only after
                // the current load or save; it cancels that task, drops the foreground and asks
                // the service to stop.
                if (action.equals("com.ralsavia.AudioCacheUpdater.action.CANCEL")) {
                    if (task != null) {
                        task.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                }
            }
        }
        // Every start, CANCEL included, is passed on to IntentService, which queues it for
        // onHandleIntent; a queued CANCEL does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}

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

import java.io.IOException;

/**
 * Saves the AudioCacheMap that AudioCacheService holds for the FILENAME extra. It reports the
 * outcome as exactly one local broadcast, SAVED, CANCELLED or ERROR, each carrying the request's
 * extras.
 */
public class AudioCacheSaver extends IntentService {
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    private boolean foreground;
    /**
     * The intent of the latest start that entered the foreground. Only the end of its save leaves
     * the foreground.
     */
    private Intent lastStart;
    private volatile Cancelable task;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create the NotificationChannel, but only on API 26+
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating the same id again on every onCreate keeps any
        // channel settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a save still running on the worker thread when the service is torn down.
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
        boolean success = true;
        String filename = intent.getStringExtra("com.ralsavia.extra.FILENAME");

        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // A missing cache or an empty filename skips the save and ends in an ERROR broadcast.
        if(cache != null && filename != null && filename.length() > 0)
        {
            Cancelable canceller = new DownloadCanceller();
            task = canceller;
            try {
                cache.save(this, filename, canceller);

                Intent broadcastIntent;
                // save returns normally after cancellation, so this flag is the only sign of it. A
                // cancelled save is not a failure and sends no ERROR. The local reference still
                // holds the flag after onDestroy has cleared the field.
                if(canceller.isCancelled()) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ralsavia.AudioCacheSaver.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent);
                    }
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ralsavia.AudioCacheSaver.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent);
                    }
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }
        else
        {
            success = false;
        }

        if(!success)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ralsavia.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if(intent != null) {
                broadcastIntent.putExtras(intent);
            }
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        // IntentService handles one intent at a time. The foreground ends with the save of the
        // latest start; a later start enters it again in onStartCommand.
        synchronized (this) {
            if (foreground && intent == lastStart) {
                stopForeground(true);
                foreground = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // This runs on the main thread for every start, before the intent is queued. That lets
            // a service started with startForegroundService reach the foreground in time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String title = getString(R.string.audio_notification_saving);
                String text = "";

                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                synchronized (this) {
                    lastStart = intent;
                    foreground = true;
                }
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null) {
                // Cancel is handled here rather than in onHandleIntent, which would see it only
                // after the running save had finished. It is not queued, so it is never taken for
                // a save.
                if (action.equals("com.ralsavia.AudioCacheSaver.action.CANCEL")) {
                    if (task != null) {
                        task.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

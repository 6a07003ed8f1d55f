/*
 * Keeps an in-memory audio cache map for the selected cache file and drives helper services
 * (downloader, saver, loader, updater) through local broadcasts. Requests arrive as start commands
 * or as direct calls on the bound instance. A download starts FileDownloader, counts itself in
 * activeDownloads and shows a foreground notification. The receivers update item states,
 * re-broadcast the results under this service's own actions and, once the count reaches zero, save
 * if anything changed and leave the foreground. Maps are shared by filename through a static
 * registry, and timestamps plus the saving, loading and pending filenames decide when saves and
 * loads may start.
 */
package com.ralsavia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Start-command actions handled in onStartCommand. ACTION_START and ACTION_SET_ITEM return at
     * once without touching any state.
     */
    private static final String ACTION_START = "com.ralsavia.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.ralsavia.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.ralsavia.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.ralsavia.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.ralsavia.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.ralsavia.AudioCache.action.DELETE";

    // Broadcast actions
    private static final String BROADCAST_DOWNLOADED = "com.ralsavia.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this process
     * see them. STATUS_CHANGE comes from statusListener; the rest come from the receivers and the
     * public methods below.
     */
    private static final String BROADCAST_DOWNLOADING = "com.ralsavia.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_STATUS_CHANGE = "com.ralsavia.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_CANCELLED = "com.ralsavia.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.ralsavia.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DELETED = "com.ralsavia.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ERROR = "com.ralsavia.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_SAVED = "com.ralsavia.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED = "com.ralsavia.AudioCache.broadcast.LOADED";

    // Actions of the helper services
    private static final String FILE_DOWNLOADER_ACTION_CANCEL = "com.ralsavia.FileDownloader.action.CANCEL";
    /**
     * Helper results this service listens for. Each helper has its own receiver class and
     * IntentFilter, registered in onCreate and removed in onDestroy.
     */
    private static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADED = "com.ralsavia.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADING = "com.ralsavia.FileDownloader.broadcast.DOWNLOADING";
    private static final String FILE_DOWNLOADER_BROADCAST_PROGRESS = "com.ralsavia.FileDownloader.broadcast.PROGRESS";
    private static final String FILE_DOWNLOADER_BROADCAST_CANCELLED = "com.ralsavia.FileDownloader.broadcast.CANCELLED";
    private static final String FILE_DOWNLOADER_BROADCAST_ERROR = "com.ralsavia.FileDownloader.broadcast.ERROR";
    private static final String AUDIO_CACHE_SAVER_BROADCAST_SAVED = "com.ralsavia.AudioCacheSaver.broadcast.SAVED";
    private static final String AUDIO_CACHE_SAVER_BROADCAST_CANCELLED = "com.ralsavia.AudioCacheSaver.broadcast.CANCELLED";
    private static final String AUDIO_CACHE_SAVER_BROADCAST_ERROR = "com.ralsavia.AudioCacheSaver.broadcast.ERROR";
    private static final String AUDIO_CACHE_LOADER_BROADCAST_LOADED = "com.ralsavia.AudioCacheLoader.broadcast.LOADED";
    private static final String AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND = "com.ralsavia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String AUDIO_CACHE_LOADER_BROADCAST_CANCELLED = "com.ralsavia.AudioCacheLoader.broadcast.CANCELLED";
    private static final String AUDIO_CACHE_LOADER_BROADCAST_ERROR = "com.ralsavia.AudioCacheLoader.broadcast.ERROR";
    /**
     * Intent action for AudioCacheUpdater, sent when a finished download was tagged with a cache
     * file other than the current one.
     */
    private static final String AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED = "com.ralsavia.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String AUDIO_CACHE_UPDATER_BROADCAST_SAVED = "com.ralsavia.AudioCacheUpdater.broadcast.SAVED";
    private static final String AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED = "com.ralsavia.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String AUDIO_CACHE_UPDATER_BROADCAST_ERROR = "com.ralsavia.AudioCacheUpdater.broadcast.ERROR";

    // Extras
    private static final String EXTRA_STATUS = "com.ralsavia.extra.STATUS";
    /**
     * Keys for extras passed to and read back from the helper services. A key changed here must
     * match the key the helper reads or writes.
     */
    private static final String EXTRA_FROM_URI = "com.ralsavia.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ralsavia.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.ralsavia.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.ralsavia.extra.ERROR_MESSAGE";
    private static final String EXTRA_FILENAME = "com.ralsavia.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.ralsavia.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ralsavia.extra.MERGE_AND_DELETE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralsavia.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ralsavia.extra.KEY";
    private static final String EXTRA_PATH = "com.ralsavia.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.ralsavia.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ralsavia.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.ralsavia.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.ralsavia.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.ralsavia.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralsavia.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.ralsavia.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ralsavia.extra.TOTAL_BYTES";

    /**
     * Channel created in onCreate on API 26 and later; the notification builder posts to it on
     * every version.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Created in onCreate; every broadcast this service sends and every receiver registration goes
     * through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Size limit passed to each AudioCacheMap this service creates, and returned by
     * getMaxCacheSize.
     */
    private static final int MAX_CACHE_SIZE_MBYTES = 1024;

    /**
     * Map for currentFilename. selectFile and the merge-and-delete load replace it, and onDestroy
     * sets it to null, so each public accessor checks for null first.
     */
    private AudioCacheMap cache;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When set, it receives each status change after the local STATUS_CHANGE broadcast has been
     * sent.
     */
    private StatusListener externalListener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counted downloads while the foreground notification is up. Each showForegroundNotification
     * call adds one, and each terminal event for a counted uri subtracts one. The count is clamped
     * at zero; reaching zero saves if changed and calls stopForeground.
     */
    private int activeDownloads;
    /**
     * Uris whose download was started or reported as DOWNLOADING and has not yet finished. The
     * field is null rather than empty, so membership checks go through isPending.
     */
    private Set<String> pendingDownloads;

    /**
     * Both values are wall-clock milliseconds. hasUnsavedChanges compares them, and only the
     * saver's SAVED result advances lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When the running save was started. Its SAVED makes this the last save time, so changes made
     * while it ran are still unsaved.
     */
    private long savingTime;
    /**
     * An empty string means no file is selected. Downloads and cancels are tagged with this value
     * so the receivers can tell which file a result belongs to.
     */
    private String currentFilename = "";
    /**
     * Name of the save in progress; an empty string means none. startSaver refuses a second save
     * of this same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the load in progress; an empty string means none. loadFile drops a repeat request
     * for it, and the loader receiver clears it on the matching result.
     */
    private String loadingFilename;
    /**
     * File to load once the running save ends. Every terminal saver result loads it and then
     * clears it, and loadFile clears it when that file is requested directly.
     */
    private String pendingFilename = "";

    /**
     * Static, so registered maps outlive a single service instance and can be found by filename,
     * both by this service and by the saver, whose intent carries only the filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Static accessor for the size limit, usable without a service instance.
     */
    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE_MBYTES;
    }

	/**
	 * Each call counts one download. startForeground runs with the same notification id every
	 * time, so repeated calls update one notification instead of adding more. stopForeground in
	 * the receivers is the counterpart.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null or empty filename is ignored, and a null cache removes the entry. The map is created on
	 * first registration.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
        // An empty or null name changes nothing. A second map registered under the same name
        // replaces the first. Passing null is how the merge-and-delete path forgets a merged file.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for an
     * unknown name. selectFile takes null to mean the file is not in memory and has to be loaded.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Records a "notfound_" + filename flag in the "AudioCacheService" preferences. mergeAndDelete
     * reads the flag and skips such files, so a file already merged or missing is not requested
     * again. apply() writes asynchronously, but later reads in this process already see the new
     * value.
     */
    private static void markNotFound(Context context, String path) {
        if (path != null && path.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + path;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound. The result is false for a null or empty path or when
     * no flag exists.
     */
    private static boolean isNotFound(Context context, String path) {
        if (path != null && path.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + path;
                return prefs.getBoolean(key, false);
            }
        }
        return false;
    }

    /**
     * The map is registered before the saver starts, because the intent carries only the filename.
     * savingTime is taken just before the start, so SAVED can record the start time rather than
     * the finish time. A request for the name already being saved is dropped. A request for a
     * different name replaces savingFilename, so the earlier save's results no longer match and
     * are ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                AudioCacheService.registerCache(filename, cache);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * When the name is not registered, an empty map becomes current, is registered and a load is
     * started. When LOADED arrives, selectFile runs again with canMerge true. If the registry then
     * holds a different map, the items gathered meanwhile are merged into it. When the name is
     * already registered, its map is adopted, given this service's listener and callback, and
     * optionally merged with the outgoing map.
     */
    private void selectFile(String filename, boolean canMerge) {
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(MAX_CACHE_SIZE_MBYTES, deleteCallback);
            cache.statusListener = statusListener;
            AudioCacheService.registerCache(filename, cache);
            loadFile(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            // The identity check keeps a map from merging into itself, for example when selectFile
            // re-selects the map it registered on the first pass.
            if (canMerge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Saves the current map under currentFilename only when a status change or load is newer than
     * the last completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Reports a download request answered from the existing file; the extras are the same as for
     * DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used by setCurrentFile just before switching, so the outgoing map is saved under its own
     * name while currentFilename still names it.
     */
    private void saveCurrent() {
        AudioCacheService.registerCache(currentFilename, cache);
        saveFile(currentFilename);
    }

    /**
     * Saves the current in-memory map under the given name, which can differ from currentFilename
     * when ACTION_SAVE_CACHE names a file explicitly.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * lastSaveTime is set only when the saver reports SAVED, to the time that save started.
     * lastChangeTime is bumped by every item status change and by loads. A change in the same
     * millisecond as a save's start counts as saved.
     */
    private boolean hasUnsavedChanges() {
        // Example: a save starts at 1000 and an item changes at 1200. SAVED then sets lastSaveTime
        // to 1000, and 1200 > 1000 keeps the change unsaved. A change at exactly 1000 would count
        // as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so download starts and progress updates change only the text and
     * progress bar. setOnlyAlertOnce keeps those updates silent, and setOngoing keeps the user
     * from swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use; adding a uri that is already pending leaves the set
     * unchanged.
     */
    private void markPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Attached to every map this service creates or adopts, so deletions the map performs itself
     * are reported as DELETED or as an error that carries the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean fileDeleted) {
            if (fileDeleted) {
                // File was deleted
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A request for the file already loading is dropped. loadingFilename is cleared by the loader
     * receiver on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. Clearing pendingFilename here keeps
     * the saver receiver from loading the same file a second time.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename)) {
                    // No longer pending
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. An event counts for this service when it was
     * tagged with the current file or when the current map already has the uri. The action checks
     * are independent if-statements, not else-ifs, but each broadcast carries a single action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentFile;

            // The tag is currentFilename as it was when the download started. A file switch in the
            // meantime makes isCurrentFile false even for downloads this instance started.
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            isCurrentFile = (filename != null && filename.equals(currentFilename));

            if (FILE_DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // Marking pending here also covers downloads not started by download(), so later
                // terminal events for the uri pass isPending.
                if (uri != null && uri.length() > 0 && (isCurrentFile || cache.hasItem(uri))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setState(uri, CacheItem.CacheItemState.DOWNLOADING);
                    markPending(uri);

                    broadcastDownloading(uri, path);
                }
            }

            // Both the current-file branch and the other-file branch below can run for one
            // broadcast: a uri from another file that also exists in the current map updates both.
            if (FILE_DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(uri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The state change fires statusListener, which bumps lastChangeTime, so
                        // the saveIfChanged below writes the new DOWNLOADED record.
                        cache.setSaved(uri, true);
                        cache.setState(uri, CacheItem.CacheItemState.DOWNLOADED);

                        // The autoplay PendingIntent is fired once the file is recorded. A
                        // cancelled PendingIntent is silently ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {

                                }
                            }
                        }

                        // Computed before the uri leaves pendingDownloads, because that removal
                        // would make isPending false.
                        boolean decrement = isCurrentFile || isPending(uri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, toPath);

                        // Clamping at zero keeps the count from going negative. The save runs
                        // before stopForeground(true), which also removes the notification.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so AudioCacheUpdater records it
                    // there. The updater's SAVED result then broadcasts DOWNLOADED and settles the
                    // pending count.
                    if (!isCurrentFile) {
                        // Save to the other audio cache file
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent(AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED, null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The copied extras include EXTRA_AUTOPLAY and
                                // EXTRA_AUTOPLAY_INTENT, which the updater receiver reads from its
                                // SAVED broadcast. The three puts below set the filename, key and
                                // path explicitly.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            serviceIntent.putExtra(EXTRA_KEY, uri);
                            serviceIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            // Only updates the shared notification; neither the map state nor the download count
            // changes.
            if (FILE_DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrentFile || cache.hasItem(uri))) {
                    long bytesReceived = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // The display name is the last path segment. Example: "/data/cache/song.mp3"
                    // gives "song.mp3". A backslash is looked for only when there is no slash, and
                    // a path without either separator is shown whole.
                    String displayName = "";
                    if (path != null) {
                        displayName = path;
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            pos++;
                            displayName = displayName.substring(pos);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) totalBytes, (int) bytesReceived, false)
                            .build();
                    // Same id as the foreground notification, so the ongoing notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Unlike DOWNLOADED, the pending entry is removed only when the event is counted. An
            // uncounted uri stays in pendingDownloads.
            if (FILE_DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrentFile || cache.hasItem(uri))) {
                    cache.setState(uri, CacheItem.CacheItemState.CANCELLED);

                    boolean decrement = isCurrentFile || isPending(uri);

                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if (FILE_DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrentFile || cache.hasItem(uri))) {
                    // The single-argument broadcastErrorMessage puts the message into EXTRA_FILE,
                    // and broadcastError sends an empty EXTRA_FILE.
                    cache.setState(uri, CacheItem.CacheItemState.ERROR);

                    String errMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errMsg != null && errMsg.length() > 0) {
                        broadcastErrorMessage(errMsg);
                    } else {
                        broadcastError();
                    }

                    boolean decrement = isCurrentFile || isPending(uri);

                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater runs for downloads recorded in another cache file.
     * Results are keyed by EXTRA_KEY and EXTRA_PATH, not by the downloader's extras. Only uris
     * that are still pending change the count or can end the foreground state.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AUDIO_CACHE_UPDATER_BROADCAST_SAVED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    // Autoplay is fired here because the other-file branch of the downloader
                    // receiver did not fire it.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {

                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED. The pending branch also releases one
                    // count and may save and leave the foreground.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            // A cancelled update only releases the pending count; nothing is broadcast to
            // listeners.
            if (AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // As with cancellation, an updater error is not reported to listeners; it only
            // releases the pending count.
            if (AUDIO_CACHE_UPDATER_BROADCAST_ERROR.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are matched against savingFilename, so a superseded save's results are ignored. Each
     * matching result clears savingFilename and then starts any pending load. The load waits for
     * the save because pendingFilename is read only here and in loadFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AUDIO_CACHE_SAVER_BROADCAST_SAVED.equals(action)) {
                String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    // The file has been saved with the changes made before the save started
                    lastSaveTime = savingTime;
                    broadcastSaved(savedFilename);
                    savingFilename = "";

                    // Load pending cache file
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        // Cleared even when loadFile dropped the request because that file was
                        // already loading.
                        pendingFilename = "";
                    }
                }
                return;
            }
            if (AUDIO_CACHE_SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // The file saving has been cancelled
                    broadcastCancelled(filename);
                    // No timestamp is updated, so the next saveIfChanged call saves again.
                    savingFilename = "";

                    // Load pending cache file
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if (AUDIO_CACHE_SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // There has been an error saving the file
                    broadcastError();
                    savingFilename = "";

                    // Load pending cache file
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With EXTRA_MERGE_AND_DELETE, another cache file's items
     * are folded into the current map and that file is removed. Otherwise the result completes a
     * load started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AUDIO_CACHE_LOADER_BROADCAST_LOADED.equals(action)) {
                String loadedFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    // Example: the current file is "main" and "old" is loaded for merging. Old's
                    // registered map receives main's items and becomes the current map under
                    // "main". The "old" file is then deleted, flagged not found and unregistered.
                    // This path never touches loadingFilename.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean changed = false;
                        if (loadedFilename.length() > 0) {
                            if (!loadedFilename.equals(currentFilename)) {
                                AudioCacheMap newCache = AudioCacheService.getCache(loadedFilename);
                                if (newCache != null) {
                                    newCache.deleteCallback = deleteCallback;
                                    newCache.statusListener = statusListener;
                                    if (newCache != cache && cache != null) {
                                        newCache.merge(cache);
                                    }
                                    cache = newCache;
                                    // Registered under the current name so the saver and later
                                    // getCache calls find the merged map.
                                    AudioCacheService.registerCache(currentFilename, cache);
                                    File cacheFile = getFileStreamPath(loadedFilename);
                                    String path = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public void onResult(boolean result) {
                                                // Do Nothing
                                            }
                                        });
                                        // The delete runs in the background, and its result is not
                                        // used.
                                        task.execute(path);
                                    }

                                    // Flagged so mergeAndDelete skips this name from now on.
                                    AudioCacheService.markNotFound(AudioCacheService.this, loadedFilename);
                                    AudioCacheService.registerCache(loadedFilename, null);
                                    changed = true;
                                }
                            }
                        }
                        // The timestamp bump makes the next saveIfChanged write the merged map.
                        // When the loaded map was not registered or the name was current, nothing
                        // changes and nothing is broadcast.
                        if (changed) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                        }
                        return;
                    }
                    if (loadedFilename.equals(currentFilename)) {
                        // canMerge true folds into the loaded map any items recorded in the
                        // temporary map while the load was running.
                        selectFile(loadedFilename, true);
                        if (loadedFilename.equals(pendingFilename)) {
                            // No longer pending
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFilename);
                        loadingFilename = "";
                    } else if (loadedFilename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
                return;
            }
            if (AUDIO_CACHE_LOADER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if (AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is only flagged, so mergeAndDelete will not ask for
                // it again. No error is broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if (AUDIO_CACHE_LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during a merge load are ignored; only errors for the tracked normal load
                // are reported.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Each of these helpers builds a fresh intent with CATEGORY_DEFAULT and sends it through the
     * local broadcast manager.
     */
    final void broadcastDownloading(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The message is carried in EXTRA_FILE, not in EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The first argument goes in EXTRA_FILE and the message in EXTRA_ERROR_MESSAGE. Listeners must
     * check both extras, because the one-argument forms use EXTRA_FILE alone.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Attached to every map this service uses. Each state change bumps lastChangeTime, which is
     * what makes hasUnsavedChanges true. The status is sent as the enum constant's name and the
     * uri under EXTRA_FILE.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheItemState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILE, uri);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Each bind returns a new binder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * NetworkChecker.context is set before any download() call checks network availability. The
     * channel is created with low importance, hidden on the lock screen, and has no badge, lights
     * or vibration. Each receiver is registered once, guarded by its field being null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.context = getApplicationContext();
        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map made here is not registered. It becomes the map that setCurrentFile merges into
        // the first selected file.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(MAX_CACHE_SIZE_MBYTES, deleteCallback);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Set up a receiver for the events in the downloader service
            IntentFilter downloadFilter = new IntentFilter(FILE_DOWNLOADER_BROADCAST_DOWNLOADED);
            downloadFilter.addAction(FILE_DOWNLOADER_BROADCAST_DOWNLOADING);
            downloadFilter.addAction(FILE_DOWNLOADER_BROADCAST_PROGRESS);
            downloadFilter.addAction(FILE_DOWNLOADER_BROADCAST_CANCELLED);
            downloadFilter.addAction(FILE_DOWNLOADER_BROADCAST_ERROR);
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            // Set up a receiver for the events in the audio cache saver
            IntentFilter saverFilter = new IntentFilter(AUDIO_CACHE_SAVER_BROADCAST_SAVED);
            saverFilter.addAction(AUDIO_CACHE_SAVER_BROADCAST_CANCELLED);
            saverFilter.addAction(AUDIO_CACHE_SAVER_BROADCAST_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The saving and loading guards start empty, so the first save or load is never
                // dropped.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Set up a receiver for the events in the audio cache loader
            IntentFilter loaderFilter = new IntentFilter(AUDIO_CACHE_LOADER_BROADCAST_LOADED);
            loaderFilter.addAction(AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND);
            loaderFilter.addAction(AUDIO_CACHE_LOADER_BROADCAST_CANCELLED);
            loaderFilter.addAction(AUDIO_CACHE_LOADER_BROADCAST_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Set up a receiver for the events in the audio cache updater
            IntentFilter updaterFilter = new IntentFilter(AUDIO_CACHE_UPDATER_BROADCAST_SAVED);
            updaterFilter.addAction(AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED);
            updaterFilter.addAction(AUDIO_CACHE_UPDATER_BROADCAST_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so results from helpers still running reach no one.
     * Because savingFilename is reset to an empty string here, the final saveIfChanged starts even
     * if a save of the same file is in flight. The map stays in the static registry, so its
     * listener and callback are detached and it no longer calls into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * intent.getAction() is dereferenced without a check, so every start intent must carry an
     * action. Each branch returns START_NOT_STICKY, so the system does not recreate the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            return Service.START_NOT_STICKY;
        }

        if (action.equals(ACTION_SAVE_CACHE)) {
            // Save the cache
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to currentFilename. When both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless a change is newer than the last
            // completed save.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) && !hasUnsavedChanges()) {
                // No need to save
                return Service.START_NOT_STICKY;
            }
            saveFile(filename);
            return Service.START_NOT_STICKY;
        }

        if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving. An empty result is dropped by loadFile.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Load the cache
            loadFile(filename);
            return Service.START_NOT_STICKY;
        }

        if (action.equals(ACTION_SET_ITEM)) {
            return Service.START_NOT_STICKY;
        }

        if (action.equals(ACTION_DOWNLOAD)) {
            // Download the requested file
            download(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            return Service.START_NOT_STICKY;
        }

        if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result is discarded; success or failure reaches listeners as a DELETED
            // or error broadcast.
            deleteCachedFile(uri);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // Interface Methods

    public final void setCurrentFile(String filename) {
        // filename must not be null. Selecting the current file again does nothing. When switching
        // away from a selected file, the outgoing map is saved under its own name first and the
        // new file is selected without merging. The first selection merges, so items gathered
        // before any file was chosen carry over. When there is no map, which happens after
        // onDestroy, the file is selected without merging.
        if (filename.length() == 0) {
            // Do nothing
        } else if (cache != null) {
            if (filename.equals(currentFilename)) {
                // Do nothing
            } else if (currentFilename != null && currentFilename.length() > 0) {
                saveCurrent();
                selectFile(filename, false);
            } else {
                selectFile(filename, true);
            }
        } else {
            selectFile(filename, false);
        }
    }

    /**
     * Returns an empty string when no map is attached.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * False for a null uri or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Returns true when the uri is already pending, when a cached copy exists on disk, or when a
     * download was started. Returns false with no map, an empty uri or no network. Example: with
     * overwrite false, a cached uri whose file is gone falls through and is downloaded again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            // The file is on its way.
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getFilePath(uri);
                File f = new File(path);
                if (f.exists()) {
                    // Setting READY fires a status change, so the file counts as changed even
                    // though nothing was downloaded.
                    cache.setState(uri, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }

            if (NetworkChecker.isAvailable()) {
                cache.setState(uri, CacheItem.CacheItemState.QUEUED);
                // The directory is created before the path is assigned, so the downloader can
                // write into it.
                new File(cache.getDirectory()).mkdirs();
                String targetPath = cache.createPath(uri);
                cache.setPath(uri, targetPath);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // Tags the request so results can be matched to a file even after the current file
                // changes.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                // The downloader always gets overwrite false; the overwrite argument only decides
                // whether the cached copy above is reused.
                intent.putExtra(EXTRA_OVERWRITE, false);

                // The downloader receives a list of MIME types to reject; here the list has only
                // text/html.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                // Counted and shown before the downloader starts. markPending then guards against
                // a second request for the same uri.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);

                markPending(uri);

                return true;
            }
        }

        return false;
    }

    public final boolean downloadIfAbsent(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only items that are QUEUED or DOWNLOADING are cancelled. The downloader's CANCELLED
     * broadcast then updates the state and releases the count in the receiver.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheItemState currentState = cache.getState(uri);
            if (currentState == CacheItem.CacheItemState.QUEUED || currentState == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent(FILE_DOWNLOADER_ACTION_CANCEL, null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String uri) {
        // Returns false unless there is a map, a non-empty uri, network availability and a cached
        // item. It returns true once those hold, even when the path is empty and nothing changes.
        if (cache != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable() && cache.isCached(uri)) {
            // The result may arrive after onDestroy has cleared cache, so it goes to this map.
            final AudioCacheMap map = cache;
            final String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                // An existing file is deleted in the background, and the map is updated in the
                // callback. A missing file only has its record reset to unsaved and READY, with no
                // DELETED broadcast.
                if (f.exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        map.setSaved(uri, false);
                                        map.setState(uri, CacheItem.CacheItemState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    task.execute(path);
                } else {
                    cache.setSaved(uri, false);
                    cache.setState(uri, CacheItem.CacheItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is attached.
     */
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    public final String getTempPath(String uri) {
        if (cache != null) {
            return cache.getTempPath(uri);
        }
        return "";
    }

    /**
     * The setters below forward to the current map and do nothing when none is attached.
     */
    public final void setItemState(String uri, CacheItem.CacheItemState status) {
        if (cache != null) {
            cache.setState(uri, status);
        }
    }

    public final void setItemStateAndSize(String uri, int size, CacheItem.CacheItemState status) {
        if (cache != null) {
            cache.setSizeAndState(uri, size, status);
        }
    }

    public final void setItemSize(String uri, int size) {
        if (cache != null) {
            cache.setSize(uri, size);
        }
    }

    public final void setItemSaved(String uri, boolean value) {
        if (cache != null) {
            cache.setSaved(uri, value);
        }
    }

    public final void mergeAndDelete(String filename) {
        // filename must not be null. A file flagged not found, or the current file, is skipped.
        // The loader starts with the merge flag, and the merge-and-delete branch of the loader
        // receiver handles its result without touching loadingFilename.
        if (filename.length() > 0) {
            if (!isNotFound(AudioCacheService.this, filename)) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }
}

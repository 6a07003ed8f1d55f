/*
 * Runs playlist work (load from a file, expand from resource string arrays, save to a file) on the
 * IntentService worker thread, one queued intent at a time, and reports each outcome as a local
 * broadcast. Each step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can poll it through the static helpers. A successful load or expand replaces the
 * process-wide static currentPlaylist, and EXPAND and SAVE work on whatever that field holds, so a
 * LOAD (or setCurrentPlaylist) must come first. CANCEL is acted on at once in onStartCommand on
 * the main thread, and the worker checks the shared cancel flags after each stage.
 */
package com.ralsavia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio536717_PlaylistManager extends IntentService {

    // Intents that this service can receive:
    // action = LOAD:
    //    extra key = PlaylistManager.extra.FILENAME: the file name of the playlist to load
    //    extra key = PlaylistManager.extra.MAX_AGE_MILLISECS: a loaded copy older than this is stale;
    //          zero or less accepts any age. If not given this value defaults to one day
    // action = EXPAND:
    //    extra key = PlaylistManager.extra.FILES_RES_ID: resource id of the array of playlist URLs
    //    extra key = PlaylistManager.extra.TITLES_RES_ID: resource id of array of playlist titles
    //    extra key = PlaylistManager.extra.TRACK_TYPES_RES_ID
    //    extra key = PlaylistManager.extra.DESCRIPTIONS_RES_ID: resource id of array of playlist descs
    //    extra key = PlaylistManager.extra.FILENAME: the file name to give the playlist if we save it
    //    extra key = PlaylistManager.extra.SAVE_AFTER_EXPANDING: whether we should save the playlist
    //              after expanding it
    // action = SAVE:
    //    extra key = PlaylistManager.extra.FILENAME: the file name to give the playlist if we save it
    // action = CANCEL:
    //      Note:
    //          --- Handled in onStartCommand; the loader and the expander get cancelled

    static private Playlist currentPlaylist;
    /**
     * Extra keys are this prefix plus a name such as FILENAME, STATUS or PLAYLIST_ID; senders and
     * receivers must build the keys the same way.
     */
    static private final String EXTRA_PREFIX = "com.ralsavia.PlaylistManager.extra.";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistFileTask loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by CANCEL, nothing resets it, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Also names the SharedPreferences file, with the trailing dot removed:
     * "com.ralsavia.Audio536717.PlaylistManager".
     */
    public static String getActionPrefix() {
        return "com.ralsavia.Audio536717.PlaylistManager.";
    }

    /**
     * A null or empty file name or a null playlist fails at once with ERROR_SAVING; otherwise
     * SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an ERROR broadcast
     * if the save throws IOException.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if(playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // playlist we are trying to save is passed in as a parameter so there's no doubt about which playlist is which
        loader = new Playlist.PlaylistFileTask(playlist);
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(fileName);
            return;
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileName, null);
        return;
    }

    /**
     * Returns non-null only for a fresh copy. A cancelled load returns null and leaves the status
     * as the caller set it; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeInMillisecs) { // don't publish broadcasts
        Playlist playlist = null;
        loader = new Playlist.PlaylistFileTask();
        if(loader != null) {
            PlaylistStatus result;
            try {
                // Taken before the load, so elapsed is the file's age when the request was made,
                // not when loading finished.
                long requestTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if(loader.isCancelled()) return playlist;
                if(loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // age of the loaded copy at the time of the request
                long elapsed = requestTime - loader.lastModified;
                if(maxAgeInMillisecs <= 0 || (elapsed >= 0 && elapsed <= maxAgeInMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The playlist is handed to AudioService before it is returned, so before it
                    // becomes currentPlaylist and before any broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            } catch (FileNotFoundException ex) {
                result = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                result = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(result);
        }
        return playlist;
    }

    /**
     * The field supplies the STATUS extra of broadcasts; the persisted copy is what getStatus and
     * the is... helpers read.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step
                // broadcasts.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper caller) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = caller.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Static, so it outlives each service instance and is shared by every caller in the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These read the persisted status, not the instance field, so they work from any component
     * with a ContextWrapper.
     */
    static boolean isSavingOrExpanding(final ContextWrapper caller) {
        PlaylistStatus current = getStatus(caller);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper caller) {
        return getStatus(caller) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper caller) {
        PlaylistStatus current = getStatus(caller);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Receivers learn which failure happened from the STATUS extra, which holds the status set
     * just before this call; file name and playlist id are added only when non-null.
     */
    private void sendError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if(fileName != null) intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        if(playlistId != null) intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    public Audio536717_PlaylistManager() {
        super("Audio536717_PlaylistManager");
    }

    /**
     * A max age of 0 accepts a copy of any age, unlike the one-day default used when the extra is
     * absent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(Audio536717_PlaylistManager.getActionPrefix()
                + "action.LOAD", null, context, Audio536717_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, before any intent is handled, since every send path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while a LOAD or EXPAND is still running instead of waiting behind it.
        if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true; // this way every time the current stage completes, we can clean up
            if(loader != null) loader.state = Playlist.PlaylistFileTask.State.CANCELLED;
            if(expander != null) expander.cancel();
            this.stopSelf();
        }
        // CANCEL intents are still queued and reach onHandleIntent, which does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;
        final String action = intent.getAction();

        if((getActionPrefix() + "action.LOAD").equals(action)) {
            // LOADING is stored before the file name is checked, so a bad request briefly shows
            // LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent
                .getStringExtra(EXTRA_PREFIX + "FILENAME");
            final long maxAgeInMillisecs = intent
                .getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            if(fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeInMillisecs);
            // Checked after loadPlaylist returns, so a cancel beats any FRESH, STALE or error
            // result and is reported as CANCELLED_LOADING.
            if(cancelled || (loader != null && loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(fileName, null);
                return; // done
            }
            // A null here means STALE, NOT_FOUND or ERROR_LOADING; the status field tells which
            // and goes out as the STATUS extra.
            if(playlist != null) {
                if(playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers calling getCurrentPlaylist see the new
                    // playlist.
                    currentPlaylist = playlist; // set a global variable holding the playlist
                    broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // couldn't load
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if((getActionPrefix() + "action.EXPAND").equals(action)) {
            // Expanding needs an existing currentPlaylist; without one it fails with
            // ERROR_EXPANDING and no file name or id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            Playlist oldPlaylist = currentPlaylist;
            if(oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            String playlistId = oldPlaylist.playlistId;
            // The four ids default to 0 when missing, and getStringArray throws
            // Resources.NotFoundException for an id it can't find, so callers must pass all four.
            int filesResId = intent.getIntExtra(EXTRA_PREFIX
                    + "FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID",
                    0);
            int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX
                    + "DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
                    0);
            String savePlaylistFileName = intent.getStringExtra(EXTRA_PREFIX
                            + "FILENAME");
            // Only an empty name turns saving off; a missing (null) name with SAVE_AFTER_EXPANDING
            // true still calls savePlaylist, which then reports ERROR_SAVING.
            boolean alsoSave = !"".equals(savePlaylistFileName) && intent.getBooleanExtra(EXTRA_PREFIX
                    + "SAVE_AFTER_EXPANDING", false);

            // Checked before expanding so a CANCEL that arrived first skips the resource work.
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, oldPlaylist.playlistId);
                return;
            } else {
                Resources resources = getResources();
                if(resources != null) {
                    this.expander = new Playlist.PlaylistExpander(oldPlaylist.playlistId, oldPlaylist.title);
                    if(this.expander != null) {
                        String[]
                            fileUrls = resources.getStringArray(filesResId),
                            titles = resources.getStringArray(titlesResId),
                            descriptions = resources.getStringArray(descriptionsResId),
                            trackTypes = resources.getStringArray(trackTypesResId);
                        // The new playlist keeps the old one's url, title, fileUrl and
                        // description; only its tracks come from the arrays.
                        this.expander.url = oldPlaylist.url;
                        this.expander.title = oldPlaylist.title;
                        this.expander.fileUrl = oldPlaylist.fileUrl;
                        this.expander.description = oldPlaylist.description;
                        playlist = this.expander.expand(fileUrls, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
            }

            // Checked after expand returns, so a cancel during expansion wins over a non-null
            // result.
            if(this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
                return;
            } else if(playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the old playlist, just before currentPlaylist is replaced with
                // the expanded one.
                AudioService.onPlaylistExpanded(oldPlaylist);
                if(playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.playlistId);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving runs after the EXPANDED broadcast, so the persisted status moves on from
                // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                if(alsoSave) {
                    savePlaylist(playlist, savePlaylistFileName); // failure notification is within
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
                return;
            }
        } else if((getActionPrefix() + "action.SAVE").equals(action)) {
            // Saves whatever currentPlaylist holds now; a null playlist gives ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            savePlaylist(currentPlaylist, fileName); // failure notification is within.
        } else if((getActionPrefix() + "action.CANCEL").equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so a write under way is not cancelled; a pending
        // or running load is.
        if(this.status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistFileTask.State.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }
}

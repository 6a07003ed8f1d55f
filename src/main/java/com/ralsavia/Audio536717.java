/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus transport, shuffle and repeat
 * controls that drive a bound AudioService, with an AudioCacheService bound alongside for
 * downloads and cached files. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by the playlist manager service, which answers by local broadcast
 * to PlaylistManagerReceiver. The player reports state and text to AudioServiceReceiver, and
 * progressUpdater polls the position each second during playback. onStart binds the services and
 * registers the receivers, and onStop saves, unbinds and unregisters. Shuffle and repeat modes
 * persist in shared preferences and are copied onto every playlist the activity adopts.
 */
package com.ralsavia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio536717 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    private static boolean sFirstRun = true;
    /**
     * Last URL whose track info fetch failed with a status-line or request error. isNewUrl
     * compares against it, so a live stream that already failed shows its dialog with empty
     * ShoutcastInfo instead of being fetched again. It survives recreation under the key
     * LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * One checker is shared by every instance; isParentReachable asks it with the tag material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel clears it.
     * onPrepareDialog fills the dialog only while it is set, and a saved true value makes onCreate
     * load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int appId = -1;
    /**
     * Tint for active controls. It keeps this starting value until applyToolbarTheme replaces it,
     * and activeColorInactive is derived from it there.
     */
    private int activeColor = -536870913;
    private int toolbarColor;
    /**
     * Whether the track arrays allow expansion through the playlist manager. When true, the
     * playlist comes from the manager, the refresh menu item is kept and onStop saves the list.
     * The flag is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that was not opened from a notification. It is consumed by refreshList
     * or onServiceConnected, whichever first runs with both a playlist and a service, to start
     * track 0; it is cleared whether or not playback started.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcast;
    /**
     * Each receiver is created and registered in onStart, then unregistered and nulled in onStop,
     * so the null checks in onStart register each one once per start.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Reconciliation task that is started on each cache service connection and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Text last passed to setTrackTitle. It is kept even when the title view is missing, so it
     * survives recreation under StatusText. Several checks compare it with the no_track string to
     * decide whether to overwrite or blank the title.
     */
    private String statusText;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as onStart issues a bind, so onStart does not bind twice before the connection arrives.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private boolean blinkOn = false;
    /**
     * Reached through the binder in onServiceConnected and dropped in onDestroy. Nearly every
     * control checks it for null because the service may not be connected yet.
     */
    private AudioService audioService;
    /**
     * Cache service from cacheConnection. While it is null, isCachedFilePresent returns false and
     * the context menu actions fall back to intents that start the service.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;
    /**
     * Track index awaiting a permission result, paired with permissionRequestCode. -1 means no
     * request is pending, and every path that ends a request resets both.
     */
    private int pendingTrackIndex = -1;
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem is found. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. It takes
     * priority over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * These switches gate both the context menu entries and their handlers in
     * onContextItemSelected; showShareAction separately decides whether the toolbar share action
     * is shown.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    // Blinks the elapsed time while playback is paused.
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio536717.this.currentTimeView != null) {
                Audio536717.this.currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created on the main thread along with the activity, so posting to it moves work from track
     * info callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so a pause or stop
     * ends the loop; refreshPlaybackUi starts it again. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int elapsedPos = audioService.getPosition();
                    if (elapsedPos != -1) {
                        seekBar.setProgress(elapsedPos);
                        setCurrentTime(TimeFormatter.format(elapsedPos));
                    } else {
                        seekBar.setProgress(elapsedPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio536717.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Text shown by dialog 2. onPrepareDialog hides any row whose string is null or empty, and all
     * of these are saved and restored with the instance state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while dialog 3 shows. It is saved as GettingTrackInfo
     * so a recreated activity can run the fetch again, and it is cleared when the fetch ends or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; it is cancelled when dialog 3 is cancelled or the activity is
     * destroyed.
     */
    PendingRequest trackInfoTask;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog re-applies it after layout; it is reset to 0 for each newly fetched dialog.
     */
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and queried by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Pending request type: 1 ringtone, 2 notification sound, 3 alarm. The same value doubles as
     * the runtime permission request code, and it is -1 when idle.
     */
    private int permissionRequestCode = -1;
    /**
     * Tint for the shuffle and repeat icons in their off state; applyToolbarTheme derives it from
     * activeColor.
     */
    private int activeColorInactive = -536870913;

    /**
     * Lower-cases the type tag and appends a suffix, so "Audio" gives "audio" + "_event" =
     * "audio_event".
     */
    private static String getAnalyticsEventName() {
        String tag =  "Audio";
        String event = tag.toLowerCase() + "_event";
        return event;
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED, so read-only, shared or
     * removed storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString( R.string.Audio536717_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Expanding the refresh item's action view shows its progress indicator. Before
     * onCreateOptionsMenu has set refreshItem, the request is only recorded in progressPending.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Collapses the action view if the item exists and always clears progressPending, so a stop
     * that comes before the menu exists also cancels a deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressPending = false;
    }

    /**
     * Reconciles cache records with the files on disk and with the player on a background thread.
     * It returns Boolean true when any record changed, and onPostExecute then redraws the list.
     * host must be set before execute, and its fields are read from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio536717 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without both a playlist and a connected cache service nothing is checked and the
            // result stays false.
            Playlist playlist = this.host.playlist;
            boolean changed = false;
            if (playlist != null && this.host.cacheService != null) {
                // Both checks are taken once per run, so a change in storage or network during the
                // loop is seen only on the next run.
                boolean storageOk = NetworkChecker.isStorageAllowed();
                boolean networkOk = NetworkChecker.isAvailable();
                if (this.host.audioService != null) {
                    // When the service holds another playlist, the empty item matches no track
                    // here, so no row is treated as current.
                    boolean playlistPlaying = this.host.playlist.matches(this.host.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.host.playlist.size();

                    for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean match = item.isSameTrack(currentItem);
                            // Only items that already have a cache record are reconciled; an item
                            // without one can still get a record state from the current-track
                            // update below.
                            if (this.host.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.host.cacheService.getItem(uri);
                                // A saved record loses its saved flag when storage is not allowed
                                // or its file is gone. A downloaded but unsaved record becomes
                                // saved if the file exists, and otherwise drops back to NONE;
                                // either change of a downloaded record counts as a change.
                                if (cacheItem.saved) {
                                    if (!(storageOk && this.host.isCachedFilePresent(cacheItem.fileName))) {
                                        this.host.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (storageOk && this.host.isCachedFilePresent(cacheItem.fileName)) {
                                        this.host.cacheService.setItemSaved(uri, true);
                                    } else {
                                        this.host.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                // Queued items start downloading only while the network is
                                // available, and only if they are cacheable and not live streams.
                                if (networkOk && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        this.host.cacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!playlistPlaying || !match)) {
                                    this.host.cacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state, such
                            // as stopped, the record keeps whatever was set above.
                            if (playlistPlaying && match) {
                                CacheItem.CacheItemState newState;
                                if (this.host.audioService.isPlaying()) {
                                    newState = this.host.audioService.isStreaming() ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING;
                                } else {
                                    if (!this.host.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheItemState.PAUSED;
                                }
                                this.host.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run. Every record that reaches the
                    // bottom of the loop sets changed, since both unchanged cases leave through
                    // continue.
                    int playlistSize = this.host.playlist.size();

                    for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.host.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.host.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (storageOk && this.host.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.host.cacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageOk && this.host.isCachedFilePresent(cacheItem.fileName)) {
                                        this.host.cacheService.setItemSaved(uri, true);
                                    } else {
                                        this.host.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean updated = (Boolean)object;
            // A cancelled run, or one that changed nothing, leaves the list as it is.
            if (!this.isCancelled() && updated.booleanValue() && this.host.recyclerView != null) {
                RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the path through the cache service: a fileName of "t1.dat" checks new
     * File(getFilePath("t1.dat")).exists(). A null or empty name, or no connected service, returns
     * false without touching the disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds the text for listening_to. Title "Song" with artist "A" and year "1999" gives "Song
     * (A, 1999)". Album "B" alone gives "Song (B)", and year alone gives "Song (1999)". Without a
     * title the uri is used; with neither, an empty string is returned.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items append their uri after a space, so title "Song" with uri "u" gives
                // "Song u". Local items use the title alone.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // With no title, a non-empty uri is used whether or not the item is remote.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Wraps the text in the listening_to format. An empty result stays empty so callers can
        // fall back to the app name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, subject to ageMillis. The outcome
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylistIfStale(long ageMillis) {
        Intent intent = new Intent("com.ralsavia.Audio536717.PlaylistManager.action.LOAD", null, this, Audio536717_PlaylistManager.class);
        intent.putExtra("com.ralsavia.PlaylistManager.extra.FILENAME", "Audio536717_playlist.json");
        intent.putExtra("com.ralsavia.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        this.startService(intent);
    }

    /**
     * audioItem must be non-null. With Shoutcast data, the title becomes the track title, a blank
     * line, then the song now playing. The status block lists online state, current and unique
     * listeners, peak, max and bitrate, one per line with no trailing separator. Artist, album and
     * year are always cleared here, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        // ShoutcastInfo.empty() is compared by identity, so only that shared empty instance counts
        // as no data.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSep + lineSep + shoutcastInfo.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }

            // Any non-zero status reads as online.
            StringBuilder scBuf = new StringBuilder((shoutcastInfo.status != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)) + lineSep);
            scBuf.append(this.getString(R.string.metadata_current_listeners, new Object[]{shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners}) + lineSep);
            scBuf.append(this.getString(R.string.metadata_peak_listeners, new Object[]{shoutcastInfo.peakListeners}) + lineSep);
            scBuf.append(this.getString(R.string.metadata_max_listeners, new Object[]{shoutcastInfo.maxListeners}) + lineSep);
            scBuf.append(this.getString(R.string.metadata_bitrate, new Object[]{shoutcastInfo.bitrate}));
            this.trackInfoShoutcast = scBuf.toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called from fetch callbacks. The work is posted so that removing dialog 3 and showing dialog
     * 2 run on the main thread. Clearing trackInfoTask and pendingItem first keeps a later cancel
     * or instance save from acting on the finished fetch.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the wait dialog instance, so the next showDialog(3)
                    // creates it again through onCreateDialog.
                    removeDialog(3);
                    fillTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * The mode is set on both the activity's playlist and the service's. The service playlist is
     * shuffled separately only when isSame says it is another instance, so one list is not
     * shuffled twice.
     * The mode is stored by enum name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Only SHUFFLE reorders the list; switching to SEQUENTIAL sets the mode and leaves the
        // order to Playlist.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isSame(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // commit writes synchronously, so the new mode is stored before the toast shows.
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences settings = this.getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * SHUFFLE keeps the current drawable and takes the active tint. Every other mode resets the
     * drawable and takes the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.activeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.activeColorInactive, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Gives each mode its own look: OFF uses the plain drawable with the inactive tint, ONE_TRACK
     * uses the repeat-one drawable with the active tint, and ALL_TRACKS uses the plain drawable
     * with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.activeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.activeColorInactive, PorterDuff.Mode.SRC_IN);

            }
        }

    }

    /**
     * Applies the mode to the service, the activity's playlist and the icon, then stores its enum
     * name under REPEAT_MODE for loadSavedRepeatMode. A null or empty toastMessage, as the options
     * menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences settings = this.getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a cancel goes
     * to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of setting a sound, where type 1, 2 or 3 becomes sound type 1, 2 or 4. The type
     * and index are stored first so a permission result can finish the request. Without storage
     * permission it either explains first or asks directly; with permission it sets the sound now
     * and clears the pending pair.
     */
    private void saveToStorageWithPermission(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button, or a cancel, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio536717.this.permissionRequestCode = -1;
                                Audio536717.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio536717.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio536717.this.permissionRequestCode);
                                break;
                            default:
                                Audio536717.this.permissionRequestCode = -1;
                                Audio536717.this.pendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio536717.this.permissionRequestCode = -1;
                        Audio536717.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The result arrives in onRequestPermissionsResult with requestCode equal to type.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            return;
        }

        // Any other type sets nothing but still clears the pending request.
        switch (type) {
            case 1:
                this.setTrackAsSound(trackIndex, 1);
                break;
            case 2:
                this.setTrackAsSound(trackIndex, 2);
                break;
            case 3:
                this.setTrackAsSound(trackIndex, 4);
        }

        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Shown when settings cannot be written. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult then checks again and continues into
     * saveToStorageWithPermission with the stored type and index.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio536717.this.permissionRequestCode = -1;
                        Audio536717.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralsavia"));
                        Audio536717.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio536717.this.permissionRequestCode = -1;
                        Audio536717.this.pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio536717.this.permissionRequestCode = -1;
                Audio536717.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(this.getString( R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Matches the current playlist position to the track the service is playing and hands the playlist over.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when either the service or the new list is null. Callers assign the new
        // list to playlist first, so isSame compares the service's list with newPlaylist itself.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isSame(this.playlist)) {
                    // A service list with different content keeps playing its own list, and
                    // newPlaylist is not handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own cursor is used only when it points at the item the service
                    // reports as current. Otherwise the current item is looked up in the new list,
                    // first as an item and then by uri: service index 4 pointing at another item,
                    // with the current item at 2 in newPlaylist, gives 2. No match leaves -1, and
                    // the cursor is left as is.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the service already holds this very
                // instance.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // Handing over a list resets the retry counter, as every setPlaylist call in this
            // class does.
            this.audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * swatchColor -1 means no swatch. activeColor then comes from the toolbar theme's text color,
     * or stays as it was if the theme has none. activeColorInactive is the theme's secondary color
     * for that tint, or equals activeColor when there is no toolbar theme.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int actionBarThemeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (actionBarThemeResId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeWrapper(this, actionBarThemeResId));
            }
        } else {
            this.activeColor = swatchColor;
        }

        this.activeColorInactive = this.activeColor;
        int actionBarThemeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (actionBarThemeResId != 0) {
            this.activeColorInactive = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeWrapper(this, actionBarThemeResId), this.activeColor);
        }

        ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }

        ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat take the inactive tint whatever their mode; updateModeIcons, run on
        // service connection and after playlist loads, applies the tint for the current mode.
        ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.activeColorInactive, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.activeColorInactive, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and telephony for a ringtone (type 1). Only then does SetRingtoneService get the item, the
     * playlist folder and the type, and its result broadcasts go to SetRingtoneReceiver. soundType
     * must be 1, 2 or 4, or getSoundTypeName throws.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString( R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem currentItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (currentItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (currentItem.trackType.isLiveStream()) {
                Toast.makeText(this, this.getString( R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            } else if (!this.hasTelephony() && soundType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ralsavia.SetRingtoneService.AUDIO_ITEM", currentItem);
                intent.putExtra("com.ralsavia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.ralsavia.SetRingtoneService.RINGTONE_TYPE", soundType);
                this.startService(intent);
            }
        }

    }

    /**
     * Settings.System.canWrite exists only from API 23; older releases have no runtime check, so
     * the method returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps sound types 1, 2 and 4 to their name strings for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int typeName;
        switch (soundType) {
            case 1:
                typeName = R.string.ringtone;
                break;
            case 2:
                typeName = R.string.notification_sound;
                break;
            case 4:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return this.getString(typeName);
    }

    /**
     * Finds the view on first use and caches it. onStop does not clear this one, unlike titleView
     * and seekBar.
     */
    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }

    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }

    }

    /**
     * The playlist cursor moves even when nothing is played. The item comes from the adapter, so
     * recyclerView must already be set. Playback needs a connected service, which receives this
     * playlist, a reset retry count and auto-play turned off, then the play intent carrying the
     * index.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                this.audioService.setAutoPlay(false);
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.ralsavia.extra.TRACK_INDEX", index);
                this.startService(playIntent);
                // Clearing titleView makes refreshPlaybackUi treat the title as unset and read the
                // now-playing text from the service again.
                this.titleView = null;
                // An unbound activity binds with the same play intent; onServiceConnected then
                // refreshes the UI instead of the call below.
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshPlaybackUi();
                }

            }
        }
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Starts a rebuild of the playlist from the resource arrays by the manager service. The empty
     * playlist, carrying the key, source, stored modes and this class's name as id, is handed over
     * through a static setter before the intent is sent. The manager saves the expanded list
     * itself and answers with PLAYLIST_EXPANDED, which stops the animation started here.
     */
    private void expandPlaylist() {
        Context context = this.getApplicationContext();
        Intent expandIntent = new Intent("com.ralsavia.Audio536717.PlaylistManager.action.EXPAND", null, context, Audio536717_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio536717/playlist_977719_832006_536717";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio536717_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.ralsavia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio536717_track_files);
        expandIntent.putExtra("com.ralsavia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio536717_track_titles);
        expandIntent.putExtra("com.ralsavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio536717_track_descriptions);
        expandIntent.putExtra("com.ralsavia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio536717_track_types);
        expandIntent.putExtra("com.ralsavia.PlaylistManager.extra.FILENAME", "Audio536717_playlist.json");
        expandIntent.putExtra("com.ralsavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist in, so the
     * existing adapter and its listeners are kept. The scroll position saved in onPause is then
     * restored.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            RecyclerView.Adapter a = this.recyclerView.getAdapter();
            if (a == null) {
                a = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio536717);
                this.recyclerView.setAdapter(a);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            // Auto-play needs both a playlist and a connected service; until then the flags wait
            // for onServiceConnected. An explicit autoPlayTrack wins over autoPlayPending, and
            // each is cleared after one attempt whether or not playback started.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    boolean same = this.playlist.matches(servicePlaylist);
                    // && binds tighter than ||. So this plays when the service is stopped, or when
                    // it is paused on a different playlist. Auto-play never interrupts this list's
                    // own playback.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    boolean same = this.playlist.matches(servicePlaylist);
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                        this.playTrackAt(0);
                    }

                    this.autoPlayPending = false;
                }

            }
        }
    }

    /**
     * One preference file shared under a fixed name, unlike getPreferences, which is per activity
     * and holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.ralsavia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode falls back to OFF when the key is missing, so the playlist and service
     * fallbacks run only when getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = this.getAudioPreferences();
        if (settings != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored string that is not a
            // constant name; setRepeatMode writes only constant names.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = this.getAudioPreferences();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the listIndex saved by saveListState, or to 0 when none has been saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int restorePosition = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(restorePosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's player state and cursor.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor preferencesEditor = settings.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        preferencesEditor.putString("playerState", this.playlist.playerState.name());
                        preferencesEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }

    }

    /**
     * Looks the seek bar up again if onStop cleared it, then shows position 0 and 0:00.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * True when the service holds a list matching this one, whether it is playing, paused or
     * stopped. Receivers and controls use it to ignore playback of another list.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private void startBlinking() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    /**
     * Rebuilds the transport area from the service. The seek bar is looked up on every call
     * because onStop clears it. With this playlist in the service, the bar is enabled, sized to
     * the duration, set to the position, and polling starts if playing; otherwise everything
     * resets to 0:00 and no_track. recyclerView must be set, since the reset path redraws the
     * list.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);
                    // The service's text replaces the title only when none is shown yet or it
                    // still reads no_track, so an error message or blank set by a receiver is
                    // kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString( R.string.no_track))) {
                        String currentTitle = this.audioService.getNowPlayingText();
                        this.setTrackTitle(currentTitle);
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        String elapsed = TimeFormatter.format(position);
                        this.setCurrentTime(elapsed);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    // Duration is read again so that -1 shows 0:00 as the total; the max set above
                    // uses the first reading as it came.
                    duration = this.audioService.getDuration();
                    if (duration != -1) {
                        String seekEnd = TimeFormatter.format(duration);
                        this.setTotalTime(seekEnd);
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Replaced on every refresh. Only user drags seek, and only while this playlist is
                // still in the service; the time label follows the drag as long as a service is
                // connected.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                String timeString = TimeFormatter.format(progress);
                                setCurrentTime(timeString);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString( R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service holds this playlist, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playScreen = isPlaying && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playScreen ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playScreen ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * False for null and for the URL that failed last; onPrepareDialog uses false to skip the
     * fetch for a live stream.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * The playlist goes to the manager through its static setter before the SAVE intent, which
     * carries only the file name, so the two calls must stay in this order.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralsavia.Audio536717.PlaylistManager.action.SAVE", null, this, Audio536717_PlaylistManager.class);
        intent.putExtra("com.ralsavia.PlaylistManager.extra.FILENAME", "Audio536717_playlist.json");
        Audio536717_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Does nothing before the time view has been found. Otherwise it forces the view visible, so a
     * stop during the hidden half of a blink does not leave the time blank.
     */
    private void stopBlinking() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            this.playTrackAt(index);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back. Entries appear only for a valid index; the ringtone entry
     * also needs telephony, and a null item gets the generic header title and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.allowRingtone && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.allowNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.allowAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * a request is pending, it moves on to the storage permission step, which may prompt again;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.saveToStorageWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons registered in onCreate. Play, pause and stop act
     * only with a connected service, while previous and next fall back to moving the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent serviceIntent;
            int viewId = view.getId();
            Intent intent;
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service before starting, so pressing play
                    // switches the service away from any other list. The index is the cursor, or 0
                    // without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.ralsavia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.ralsavia.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // While the service holds another list, previous and next only move this list's
                // cursor and redraw the rows; nothing plays.
                if (this.isPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the stored mode rather than the
                // playlist's field.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString( R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString( R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString( R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString( R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString( R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Handles entries whose group id names the action and whose item id is a track index; an id of
     * -1 or an unknown group goes to the base class. Groups 1 to 3 set sounds after the
     * write-settings and storage checks, 4 shares, 6 opens track info, and 11 to 19 drive
     * downloads, the cache and playback of the chosen track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent serviceIntent;
        if (itemId != -1) {
            int itemGroupId = item.getGroupId();
            switch (itemGroupId) {
                // Write-settings permission comes first, and only with it does the storage
                // permission step run.
                case 1:
                    if (this.allowRingtone) {
                        if (this.canWriteSettings()) {
                            this.saveToStorageWithPermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.allowNotificationSound) {
                        if (this.canWriteSettings()) {
                            this.saveToStorageWithPermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.allowAlarmSound) {
                        if (this.canWriteSettings()) {
                            this.saveToStorageWithPermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.allowShare) {
                        Intent intent = null;
                        String shareText = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                // buildListeningText returns an empty string when the item has
                                // neither title nor uri, and the app name stands in.
                                shareText = this.buildListeningText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                shareText = this.getString(R.string.error_could_not_get_selected_item);
                            }
                        } else {
                            shareText = this.getString(R.string.error_no_playlist);
                        }

                        // Any failure is reported by toast and nothing is sent.
                        if (intent == null) {
                            Toast.makeText(this, shareText, Toast.LENGTH_LONG).show();
                        } else {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.pendingItem = audioItem;
                            // Shows the wait dialog; onPrepareDialog starts the fetch for
                            // pendingItem.
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Download then play: a PendingIntent for the PLAY action with this
                            // index, playlist id, manager prefix, title and a nested PendingIntent
                            // that reloads the saved playlist goes along with the download
                            // request. Each PendingIntent gets a fresh request code from
                            // IdGenerator, so intents for different tracks are not merged into
                            // one.
                            int pendingRequestId = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.ralsavia.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.ralsavia.extra.TRACK_INDEX", itemId);
                            autoPlayIntent.putExtra("com.ralsavia.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.ralsavia.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            }

                            autoPlayIntent.putExtra("com.ralsavia.extra.PLAYLIST_MANAGER_PREFIX", Audio536717_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.ralsavia.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio536717_PlaylistManager.createLoadIntent(this, "Audio536717_playlist.json");
                            autoPlayIntent.putExtra("com.ralsavia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingRequestId, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                // A connected cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent that starts the service.
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Context context = this.getApplicationContext();
                                    Intent downloadIntent = new Intent("com.ralsavia.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                    downloadIntent.putExtra("com.ralsavia.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ralsavia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ralsavia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Download only: the same two paths as above, without the autoplay
                            // intent.
                            if (this.cacheService != null) {
                                this.cacheService.downloadIfAbsent(audioItem.uri);
                            } else {
                                Context context = this.getApplicationContext();
                                serviceIntent = new Intent("com.ralsavia.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                serviceIntent.putExtra("com.ralsavia.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.ralsavia.extra.AUTOPLAY", false);
                                this.startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a connected cache service; without one nothing happens.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the chosen track through playTrackAt.
                case 14:
                case 15:
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only when the chosen row is the current track of this
                    // playlist in the service; auto-play is turned off and retries are reset
                    // first.
                    if (this.audioService != null && this.playlist != null) {
                        boolean sameTrack = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (sameTrack) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean sameTrack = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (sameTrack) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }
                    break;
                // For the current track of this playlist, the service seeks to 0 and the cache
                // record's size is set to 0. For any other track only the size is reset, and only
                // with a cache service. Either change redraws the list.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletes the track's cached file, either directly or through a DELETE
                            // intent when the cache service is not connected.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Context context = this.getApplicationContext();
                                Intent deleteIntent = new Intent("com.ralsavia.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                                deleteIntent.putExtra("com.ralsavia.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen, restores saved fields, then picks the playlist source. Service binding
     * and receivers wait for onStart, so the playlist may be ready before the service connects,
     * and auto-play is then handled in onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio536717_activity_title);
        // The controls layout is inflated into the stub, and if inflation returns null the stub is
        // hidden.
        ViewStub musicControls = (ViewStub)this.findViewById( R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not change with the adapter's contents.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means the app id has not been looked up yet.
        if (this.appId == -1) {
            this.appId = AppUtils.getAppId(this);
        }

        // restoringState marks a track info fetch that was running when the activity was
        // recreated.
        boolean restoringState = false;
        if (savedInstanceState != null) {
            // Each key read here matches one written in onSaveInstanceState; a key missing from
            // the bundle restores the default value.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringState = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, and refreshPlaybackUi keeps it unless it
            // reads no_track.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The fromNotification extra suppresses only the default auto-play of track 0, not an
            // explicit AutoPlayTrack.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable list is loaded from its saved file, and any
        // other list is built at once from the resource arrays. When the manager is already
        // loading or expanding, its broadcast will deliver the list, so only the flags and the
        // animation are set here.
        if (!Audio536717_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio536717_track_types, R.array.Audio536717_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The limit is 0 when track info is showing or was being fetched; otherwise it is
                // 24 hours.
                long maxPlaylistAgeMillis = this.showingTrackInfo || restoringState ? 0L : DateUtils.DAY_IN_MILLIS;
                this.loadPlaylistIfStale(maxPlaylistAgeMillis);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio536717/playlist_977719_832006_536717";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.withTracks(this, R.array.Audio536717_track_files, R.array.Audio536717_track_titles, R.array.Audio536717_track_descriptions, R.array.Audio536717_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.playlistId = this.getClass().getName();
                // Built here, the list can show its rows at once, while auto-play waits until the
                // service connects.
                this.playlist = tracksBuilder.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // After recreation the saved flags are kept; a fresh launch recomputes them.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio536717_track_types, R.array.Audio536717_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // An expansion that is still running keeps showing the refresh animation.
            if (Audio536717_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Uses the theme's toolbar text color until onToolbarSwatchReady supplies a swatch color.
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate wait while it is fetched; both
     * are managed dialogs filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        ProgressDialog dialog;
        switch (id) {
            case 2:
                // The view is kept so onPrepareDialog can fill it each time and
                // onSaveInstanceState can read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                result = builder.create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and removes the dialog so a later request
                // builds it afresh; when no task is running, the cancel only dismisses it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    /**
     * Share is forced into the toolbar as an action with its icon. The refresh item stays only
     * when refreshNeeded, and a start requested earlier is replayed now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Stops any running fetch. The service reference is dropped here, after onStop has already
     * unbound.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Sets handled for the items it consumes. The shuffle items leave it false and so also reach
     * the base class, as do the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the list position first so the scroll can be restored when the expanded list
            // arrives.
            case R.id.refresh:
                handled = true;
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                handled = true;
                // Share text prefers the service's now-playing text, plus the uri for a remote
                // item. Without a current track in the service it uses this playlist's cursor
                // item, and last of all the app name.
                String text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }

                // When nothing else yields text, the shared text names the app.
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The list position is saved on every pause and read back by restoreScrollPosition.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For 2 it copies the track info fields into the view, hiding each
     * optional section's heading, line and text together when its field is empty. For 3 it starts
     * the fetch for pendingItem: live streams use HtmlTrackInfoTask, assets read their file
     * descriptor, and other items fetch metadata by uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View artist;
        TextView artistText;
        switch (id) {
            case 2:
                // Nothing is filled unless showingTrackInfo is set and the view exists.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            title.setText(this.trackInfoTitle);
                        } else {
                            title.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    artist = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artist != null) {
                            artist.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View album = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (album != null) {
                            album.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View year = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (year != null) {
                            year.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcast = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View description = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (description != null) {
                            description.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is applied in a posted runnable so that it runs after the
                            // new text has been laid out.
                            final ScrollView svDescription = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (svDescription != null) {
                                svDescription.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        svDescription.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // A null pendingItem removes the dialog on the next loop instead of fetching.
                final AudioItem audioItem = this.pendingItem;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        // A live stream whose URL failed last time gets its dialog at once, with
                        // empty ShoutcastInfo.
                        if (!this.isNewUrl(audioItem.uri)) {
                            this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                        } else {
                            this.pendingItem = audioItem;
                            HtmlTrackInfoTask task = new HtmlTrackInfoTask(new HtmlTrackInfoTask.Listener() {
                                // The result goes through showTrackInfo, which posts to the main
                                // thread.
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String requestedUrl, int errorCode) {
                                    // Remember the URL that caused one of these errors.
                                    if (errorCode == HtmlTrackInfoTask.ERROR_NOT_STATUS_LINE || errorCode == HtmlTrackInfoTask.ERROR_REQUEST_FAILED) {
                                        lastBadUrl = requestedUrl;
                                    }
                                    // Clears the fetch state at once, while the dialog removal and
                                    // the toast are posted to the main thread.
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                Toast.makeText(Audio536717.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            });
                            this.trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    } else {
                        this.pendingItem = audioItem;
                        PendingRequest.Listener listener = new PendingRequest.Listener() {
                            @Override
                            public void onMetadata(String title, String artist, String album, String year) {
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                // The metadata title wins when it is non-empty. Artist, album and
                                // year are taken as given, and null or empty ones hide their rows.
                                trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Assets open from the app's assets through the playlist folder, and other
                        // items fetch metadata by uri.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            this.trackInfoTask = task;

                            try {
                                String filename = audioItem.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // Folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                                // empty folder, or no playlist yet, uses the uri alone.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor file = this.getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{file});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            fillTrackInfo(audioItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode; any mode other than
        // SEQUENTIAL checks shuffle_mode_on.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                MenuItem subMenuItem = shuffleModeSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                // repeat_mode_off stays checked for OFF or any mode without its own case.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int subMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subMenuItem = repeatModeSubMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the type from saveToStorageWithPermission, and 1, 2, 3 map to sound
     * types 1, 2, 4. An empty result array or a denial sets nothing. The pending request is
     * cleared for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react to a restart: an EXPANDED status runs the expansion again,
     * and a SAVED one reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio536717_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks retention across a configuration change, and onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description's scroll is captured only while dialog 2 is showing; otherwise no offset is
     * saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player once per start, guarded by bindRequested, and binds the cache service every
     * time. Receivers are registered for playback, ringtone and playlist manager broadcasts. The
     * UI is refreshed right away and shows the disabled state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.ralsavia.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ralsavia.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in onStop.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.audioReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.ralsavia.broadcast.STATE_CHANGED");
            localFilter.addAction("com.ralsavia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.ralsavia.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.ralsavia.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.ralsavia.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, localFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.ralsavia.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.ralsavia.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, localFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.ralsavia.Audio536717.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.ralsavia.Audio536717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.ralsavia.Audio536717.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.ralsavia.Audio536717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.ralsavia.Audio536717.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, localFilter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, and unregisters the receivers. titleView and seekBar are
     * dropped so the next start finds fresh views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio536717_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;

        // Receivers are nulled after unregistering so onStart creates and registers new ones.
        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch other than -1 colors the controls background. The title text color then sets the
     * control tints, with -1 meaning the theme colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout playerContainer = (LinearLayout)this.findViewById(R.id.music_controls);
            if (playerContainer != null) {
                playerContainer.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralsavia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralsavia.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, stamp it with the stored modes, reconcile it with the service and redraw.
     * NOT_LOADED falls back to expanding from resources, and ERROR stops the refresh animation
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean updateService;
            Playlist loadedPlaylist;
            if ("com.ralsavia.Audio536717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true when the service has no playlist or one that matches
                // the old list, so a service holding another list is not switched over here.
                updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                repeatMode = Audio536717.this.getRepeatMode();
                shuffleMode = Audio536717.this.getShuffleMode();
                // The manager passes the list through a static getter; a null result keeps the
                // current list and skips the update.
                loadedPlaylist = Audio536717_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The adopted list, with the stored modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();
                    // A paused player that holds this list starts the time blinking again after
                    // the rebuild.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ralsavia.Audio536717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ralsavia.Audio536717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                repeatMode = Audio536717.this.getRepeatMode();
                shuffleMode = Audio536717.this.getShuffleMode();
                loadedPlaylist = Audio536717_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Stops the animation even when no playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.ralsavia.Audio536717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralsavia.Audio536717.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.ralsavia.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls and drops all of them while the service holds
     * another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            RecyclerView.Adapter adapter;
            if ("com.ralsavia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ralsavia.extra.STATE");
                // The STATE extra must be a PlaybackState name; valueOf throws for anything else,
                // including a missing extra.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, shows pause and rewinds the bar before the
                    // track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        Audio536717.this.updatePlayPauseButtons(true);
                        Audio536717.this.stopBlinking();
                        if (Audio536717.this.seekBar != null) {
                            Audio536717.this.seekBar.setProgress(0);
                        }

                        Audio536717.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        Audio536717.this.resetSeekBar();
                        Audio536717.this.updatePlayPauseButtons(false);
                        Audio536717.this.stopBlinking();
                        if (Audio536717.this.statusText != null && !Audio536717.this.statusText.equals(Audio536717.this.getString(R.string.no_track))) {
                            Audio536717.this.setTrackTitle("");
                        }
                        break;
                    // Playing rebuilds the UI, which also restarts the once-a-second progress
                    // polling.
                    case Playing:
                        Audio536717.this.refreshPlaybackUi();
                        Audio536717.this.updatePlayPauseButtons(true);
                        Audio536717.this.stopBlinking();
                        break;
                    case Paused:
                        Audio536717.this.updatePlayPauseButtons(false);
                        Audio536717.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Row states can change with every transition, so the list is redrawn.
                adapter = Audio536717.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralsavia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio536717.this.seekBar != null) {
                    // A missing position reads as 0.
                    int position = intent.getIntExtra("com.ralsavia.extra.SEEK_POSITION", 0);
                    Audio536717.this.seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    Audio536717.this.setCurrentTime(currentTime);
                }
            } else if ("com.ralsavia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped, unless the title already reads no_track.
                String text = intent.getStringExtra("com.ralsavia.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Audio536717.this.statusText != null && !Audio536717.this.statusText.equals(Audio536717.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio536717.this.getString(R.string.no_track);
                }

                Audio536717.this.setTrackTitle(text);
            } else if ("com.ralsavia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ralsavia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ralsavia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio536717.this.setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * Gets the service through the binder's reference, which may be null, and the checks below
     * allow for that. After refreshing the UI it reconciles the playlists and runs any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            Audio536717.this.audioService = (AudioService) binder.serviceReference.get();
            Audio536717.this.serviceBound = true;
            Audio536717.this.refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            Playlist pl;
            // A non-empty service list that matches this one is adopted in place of the
            // activity's, so both share one instance and the adapter shows the service's cursor.
            // An empty or missing service list is replaced by the activity's, and a non-matching
            // one is left alone.
            if (playlist != null && audioService != null) {
                pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.matches(pl)) {
                        playlist = pl;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // As in refreshList, auto-play starts only when the service is stopped or paused
                // on another list, so it never interrupts this list's own playback.
                boolean mayStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayStart) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Runs even without a playlist, since the modes come from preferences first.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio536717.this.serviceBound = false;
        }
    };
    /**
     * Each connection points the service at the shared cache file, hands Audio536717_cache.dat to
     * mergeAndDelete, then starts a fresh reconciliation task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            Audio536717.this.cacheService = (AudioCacheService) binder.serviceReference.get();
            Audio536717.this.cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio536717_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audio536717.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio536717.this.cacheBound = false;
            cacheApi = null;
        }
    };
}

/*
 * Plays a playlist of audio tracks through a bound AudioService and shows it in a RecyclerView
 * with a transport bar, keeping the list and the playback state in step in both directions.
 * Playback commands go out as start-service intents built from the service's own action strings.
 * State, position, title and error news come back as local broadcasts, which AudioServiceReceiver
 * applies only while the service is playing this screen's list. The list is either built from
 * resource arrays or loaded, expanded and saved by Audio536718_PlaylistManager, whose replies also
 * arrive as broadcasts and replace the shared playlist field. A bound AudioCacheService and
 * CacheUpdateTask keep each track's download state in line with the files on disk and with the
 * player. onStart binds both services and registers the receivers, onStop undoes each step, and
 * auto-play waits until both a list and a service exist.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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

/**
 * This activity plays media files from a remote URL or local file.
 */
@SuppressWarnings("deprecation")
public class Audio536718 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener
{
    /**
     * Starts at -1 and is filled once in onCreate from AppUtils.getAppId. The share paths use it
     * to look up the app name when a track gives no share text.
     */
    int appId = -1;

    /**
     * The three SET_AS codes serve twice: as the type passed to requestSoundSet and as the request
     * code of the storage permission prompt, so onRequestPermissionsResult can tell from the code
     * alone which sound to set. ACTION_PERMISSION_REQUEST is the request code for the system
     * write-settings screen and must differ from them, since onActivityResult matches on it.
     */
    private static final int SET_AS_RINGTONE_REQUEST = 1;
    private static final int SET_AS_NOTIFICATION_REQUEST = 2;
    private static final int SET_AS_ALARM_REQUEST = 3;
    private static final int ACTION_PERMISSION_REQUEST = 50;

    /**
     * Every playlist manager request from this screen uses this one file name: load, save, expand,
     * and the load intent sent with a download-then-play request. All of them therefore read and
     * write the same stored list.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio536718_playlist.json";
    /**
     * When the cache service connects, it switches to CACHE_FILE_NAME first, then merges the
     * entries of OLD_CACHE_FILE_NAME into it and deletes that file.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILE_NAME = "Audio536718_cache.dat";

    /**
     * Hold a set-as-sound request while a rationale dialog, the system permission prompt or the
     * write-settings screen is up. Both are -1 when nothing is parked. Grant, denial and cancel
     * each put them back to -1, so a later result cannot replay an old request.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    private static boolean sFirstRun = true;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards, so quick taps on the shuffle and
     * repeat buttons replace the shown text instead of queueing one toast per tap.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int activeColor = 0xdfffffff; // Initialized by applyToolbarColor().
    private int inactiveColor = 0xdfffffff; // Initialized by applyToolbarColor().
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound only when the
     * connection arrives. onStart checks both so that a bind still in progress is not requested
     * twice, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * These flags gate the context menu entries and the share action. A cleared flag hides the
     * entry and also makes onContextItemSelected ignore its group.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareAction = true;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Flipped on every blink run. Because it starts false, the first run hides the current time
     * and the next one shows it again.
     */
    private boolean blinkOn = false;
    // Toggles the visibility of the current time while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily by setCurrentTime. Until the first time is
            // written, the blink does nothing, and blinkOn is not flipped either.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * These views are looked up on first use and cached. onStop drops trackTitleView and seekBar,
     * and playTrack drops trackTitleView, so the next access finds the view again in the current
     * layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    @SuppressWarnings("FieldCanBeLocal")
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list this screen shows and controls. When the service already holds a matching list,
     * onServiceConnected swaps this field for the service's instance, so both share one current
     * index and one state. Playlist manager broadcasts replace it with the loaded or expanded
     * list.
     */
    private Playlist playlist;
    /**
     * Created together with the activity, so it posts to the thread that built it. The track-info
     * code uses it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private AudioCacheService cacheService;
    private boolean retainingInstance;
    private int lastRotation = -1;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is absent. It goes into
     * the saved state, and several branches compare it with the no_track string to decide whether
     * a new title may overwrite it.
     */
    private String statusText;
    /**
     * autoPlayTrack comes from the launch intent's AutoPlayTrack extra, with -1 meaning none.
     * autoPlayPending marks a fresh launch that should start track 0. Whichever of setupList and
     * onServiceConnected first finds both a list and a service consumes them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending = false;
    /**
     * True when the resource track arrays must be expanded by the playlist manager rather than
     * read directly. It decides whether the refresh action appears and whether onStop and
     * onRestart talk to the manager, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    private AudioCacheApi cacheApi;
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Runs when the playback service connects. It stores the service, refreshes the controls and
     * resumes the blink for a paused list, then reconciles the two playlists and performs any
     * pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over the service through serviceReference.get(), which may give
            // null. Every later use of audioService in this method checks for that.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isServicePlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            // There are three cases. If the service holds a non-empty list that matches this one,
            // this screen adopts the service's instance. If the service holds nothing, it receives
            // this list. If it holds another screen's list, that list keeps playing untouched. In
            // the first two cases the retry count is reset and the service's own auto-play is
            // turned off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent wins over the generic auto-play of
                // track 0. Both are cleared so the start happens once. As in setupList(), auto-play
                // never interrupts this list's own playback.
                boolean mayStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
            // show the stored choice rather than whatever the service's list carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    /**
     * Each cache connection starts a new CacheUpdateTask. onStop cancels the running task before
     * unbinding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The current file must be set before the merge so that the old entries land in
            // CACHE_FILE_NAME.
            cacheService.setCurrentFile(CACHE_FILE_NAME);
            cacheService.mergeAndDelete(OLD_CACHE_FILE_NAME);
            // The task reads the activity's fields from its background thread, so activity is
            // assigned before execute.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio536718.this;
            cacheUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Refreshes the seek bar and the current time once a second. It re-posts itself only while the
     * service is playing, so the chain ends by itself on pause or stop. A position of -1 means
     * there is nothing to report, and the time then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Content of the track-info dialog (id 2). onPrepareDialog renders it, and all of it goes into
     * the saved state, so after a rotation the dialog reopens with the same text and scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog (id 3) is up. It is saved
     * as a parcelable. On recreation onCreate restores it, and the restored progress dialog starts
     * the fetch again in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running fetch. Cancelling the progress dialog or destroying the activity cancels it.
     */
    PendingRequest trackInfoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the menu's refresh entry, or null while no menu exists or the list is not
     * expandable. progressPending records a spinner start that was requested before the item
     * existed. needRefreshAction decides whether the entry is kept in the menu.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK button and its
     * cancel both clear it.
     */
    boolean showingTrackInfo;

    /**
     * Sets up the views, restores the saved state and reads the launch extras. It then gets a
     * playlist in one of three ways: wait for a manager request that is already running, ask the
     * manager to load the stored list, or build the list at once from resource arrays. The service
     * is bound later, in onStart, so auto-play here only sets flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio536718_activity_title);

        // The transport controls live in a ViewStub and are inflated here, once, before any
        // control lookup below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previous = (ImageButton) findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // The recycler view is used without a null check here and in several other methods, so the
        // layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The local flag starts from the saved flag and also becomes true when a detail fetch was
        // pending, while the field takes only the saved flag. Both feed the staleness choice
        // further down.
        boolean showingTrackInfo = false;
        if (appId == -1) {
            appId = AppUtils.getAppId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Restoring the failed URL keeps a rotated screen from fetching a stream page that
            // already failed.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is armed only on a fresh launch that did not come from a notification. A
        // recreation or a notification tap leaves the player as it is.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is already loading or expanding, no new request is sent, and the
        // result reaches this screen through PlaylistManagerReceiver. On a fresh launch the
        // expandable flag is still recomputed, and an expansion in progress restarts the spinner.
        if (Audio536718_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio536718_track_types,
                            R.array.Audio536718_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio536718_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // No manager request is running here. An expandable list is requested from the stored
            // file with an age limit, and a PLAYLIST_NOT_LOADED reply makes the receiver expand it
            // from resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio536718_track_types,
                    R.array.Audio536718_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long ms = 0;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    // Outside the track-info case, a stored playlist younger than a day counts as
                    // fresh. With a track-info dialog open or pending, 0 is passed instead.
                    ms = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistIfStale(ms);
            } else {
                // A non-expandable list is built at once from the four resource arrays with the
                // saved shuffle and repeat modes, then shown through setupList.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.key =
                        "Audio536718/playlist_977719_832006_536718";
                builder = builder.withTracks(this,
                        R.array.Audio536718_track_files,
                        R.array.Audio536718_track_titles,
                        R.array.Audio536718_track_descriptions,
                        R.array.Audio536718_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same id that expandPlaylist gives
                // the list it builds.
                builder.playlistId = getClass()
                        .getName();
                playlist = builder.build();
                setupList();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the text color from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio536718_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A toolbar color of -1 leaves the stored color and the controls background unchanged. The
     * title color is handed on either way, and -1 there again means it is read from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lower-casing "Audio" gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write access is granted.
     * Without that access, the request is parked, a rationale dialog or the system prompt is
     * shown, and the method returns; the grant then arrives in onRequestPermissionsResult with
     * type as its request code. With access, it maps type to the RingtoneManager constant and
     * clears the parked request. Example: SET_AS_ALARM_REQUEST with access granted calls
     * setAsSound(track, TYPE_ALARM).
     */
    private void requestSoundSet(int type, int track) {
        pendingSoundType = type;
        pendingTrackIndex = track;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The parked type doubles as the request code. It equals type
                                    // here because it was stored just above.
                                    ActivityCompat.requestPermissions(Audio536718.this, new String[]
                                            {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            return;
        }

        // An unknown type matches no case, so nothing is set, but the parked request is still
        // cleared.
        switch (type) {
            case SET_AS_RINGTONE_REQUEST:
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_AS_NOTIFICATION_REQUEST:
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_AS_ALARM_REQUEST:
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A negative position, such as RecyclerView's NO_POSITION of -1, is dropped before anything
     * changes.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry carries the row position as its item id
     * and the action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * is how onContextItemSelected recovers both. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a voice radio, checked through hasTelephony.
            if (showRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the transport buttons. Play, pause and stop go to the service as start-service
     * intents and do nothing while no service is known. Previous and next go to the service only
     * while it plays this list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's list to the service first, so pressing play takes
                    // the service over even when it was on another list. Playback starts at this
                    // list's current index, or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.ralsavia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ralsavia.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another list, previous and next only move this list's
                // cursor and redraw the rows; no playback starts.
                if (isServicePlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle is a two-state toggle: any mode other than SEQUENTIAL turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context menu choices, where the item id is the row index and the group id is the
     * action. Groups 1 to 4 and 6 come from onCreateTrackContextMenu; groups 11 to 19 cover
     * download, playback and cache actions on a row. Every matched group returns true even when
     * its guard skipped the work. Other groups, and an item id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtone) {
                        // Write-settings is checked before storage.
                        // requestWriteSettingsPermission() parks the request, and
                        // onActivityResult() resumes it through requestSoundSet().
                        if (canWriteSettings()) {
                            requestSoundSet(SET_AS_RINGTONE_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_AS_RINGTONE_REQUEST, itemId);
                        }
                    }
                    break;
                case 2:
                    if (showNotification) {
                        if (canWriteSettings()) {
                            requestSoundSet(SET_AS_NOTIFICATION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_AS_NOTIFICATION_REQUEST, itemId);
                        }
                    }
                    break;
                case 3:
                    if (showAlarm) {
                        if (canWriteSettings()) {
                            requestSoundSet(SET_AS_ALARM_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_AS_ALARM_REQUEST, itemId);
                        }
                    }
                    break;
                case 4:
                    if (showShare) {
                        // The share text comes from buildListeningText. A track with neither title
                        // nor URI falls back to the listening text with the app name.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String body = buildListeningText(audioItem);
                                if (body.length() == 0) {
                                    body = getString(R.string.listening_to,
                                            AppUtils.getAppName(Audio536718.this, appId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Opening the progress dialog is what starts the fetch: onPrepareDialog reads
                // pendingItem and picks the matching metadata task.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download, then play
                    if (playlist != null) {
                        AudioItem offlineItem = playlist.getItem(itemId);
                        // Live streams and items that are not cacheable are skipped without a
                        // message.
                        if (offlineItem != null && offlineItem.isCacheable()
                                && !offlineItem.trackType.isLiveStream()) {
                            // The play request is wrapped in a PendingIntent for the cache service
                            // to fire after the download. Each PendingIntent gets its own request
                            // code from IdGenerator, because PendingIntents that differ only in
                            // extras count as the same one, and a reused one would carry an
                            // earlier track's extras.
                            int requestCode = IdGenerator.next();
                            String title = offlineItem.title;
                            Intent playIntent = new Intent("com.ralsavia.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ralsavia.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.ralsavia.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.ralsavia.extra.PLAYLIST_ID",
                                        playlist.playlistId);
                            }
                            playIntent.putExtra("com.ralsavia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio536718_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ralsavia.extra.TITLE",
                                        title);
                            }
                            // The play request also carries a PendingIntent that reloads the
                            // stored playlist file through the manager.
                            final Intent loadIntent =
                                    Audio536718_PlaylistManager.createLoadIntent(this,
                                            PLAYLIST_FILE_NAME);
                            PendingIntent loadPendingIntent =
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadIntent, 0);
                            playIntent.putExtra("com.ralsavia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode,
                                            playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the download directly. Otherwise a
                                // DOWNLOAD intent starts the service with auto-play on and the
                                // same play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(offlineItem.uri, false, true,
                                            pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                            "com.ralsavia.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ralsavia.extra.FROM_URI",
                                            offlineItem.uri);
                                    downloadIntent.putExtra("com.ralsavia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ralsavia.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only. A bound service is asked through downloadIfAbsent; while it is
                // unbound, a DOWNLOAD intent with auto-play off starts it.
                case 12:
                    if (playlist != null) {
                        AudioItem offlineItem = playlist.getItem(itemId);
                        if (offlineItem != null && offlineItem.isCacheable()
                                && !offlineItem.trackType.isLiveStream()) {
                            Intent downloadIntent;
                            if (cacheService == null) {
                                downloadIntent =
                                        new Intent("com.ralsavia.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.ralsavia.extra.FROM_URI",
                                        offlineItem.uri);
                                downloadIntent.putExtra("com.ralsavia.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.downloadIfAbsent(offlineItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; while it is unbound, nothing happens.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem offlineItem = playlist.getItem(itemId);
                            if (offlineItem != null) {
                                cacheService.cancelDownload(offlineItem.uri);
                            }
                        }
                    }
                    break;
                // Both groups play the chosen row.
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sameList = playlist.matches(servicePlaylist);
                        // Only the row that is the current track of the list the service is
                        // playing can be paused; a tap on any other row is ignored.
                        boolean isSameItem = (sameList && playlist.isCurrentIndex(itemId));
                        if (isSameItem) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sameList = playlist.matches(servicePlaylist);
                        // As with pause, only the current row of the list in the service reacts.
                        // Before the stop, the retry count is reset and the service's auto-play is
                        // turned off.
                        boolean isSameItem = (sameList && playlist.isCurrentIndex(itemId));
                        if (isSameItem) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // When the cache service is unbound, a row that is not the current one changes
                    // nothing.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean sameList = playlist.matches(servicePlaylist);
                        boolean isSameItem = (sameList && playlist.isCurrentIndex(itemId));
                        boolean refresh = false;
                        if (isSameItem) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            // Rewinding seeks the live player only for the track being played. Any
                            // track's cached size is reset to 0 when the cache service is bound.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                            refresh = true;
                        }
                        // The list is redrawn only when a cached size was reset, so rows show
                        // the reset.
                        if (refresh) {
                            RecyclerView.Adapter songAdapter = recyclerView.getAdapter();
                            if (songAdapter != null) {
                                songAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from offline storage
                    if (playlist != null) {
                        AudioItem offlineItem = playlist.getItem(itemId);
                        if (offlineItem != null) {
                            Intent deleteIntent;
                            if (cacheService == null) {
                                deleteIntent =
                                        new Intent("com.ralsavia.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                deleteIntent.putExtra("com.ralsavia.extra.FROM_URI",
                                        offlineItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(offlineItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * True only when both the service and a list exist and the service's list matches this one. It
     * gates the previous and next buttons, the seek bar, the play and pause buttons and every
     * broadcast from the service.
     */
    private boolean isServicePlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parks the request and asks for consent before opening the system screen where write-settings
     * access is granted to the package. onActivityResult resumes the parked request when the user
     * comes back.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingSoundType = type;
        pendingTrackIndex = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ralsavia"));
                            startActivityForResult(intent,
                                    ACTION_PERMISSION_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the button id. Back or an outside
     * tap reaches the cancel listener instead.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener options,
                                      DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, options)
                .setNegativeButton(android.R.string.cancel, options)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Before Android M there is no runtime write-settings gate, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Reports whether the device has a voice radio. A missing TelephonyManager counts as having
     * one, so the ringtone entry is still offered in that case.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telManager == null) {
            return true;
        }

        return (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service plays this screen's
     * list. Broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylist()) {
                return;
            }
            if ("com.ralsavia.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ralsavia.extra.STATE");
                intent.getIntExtra("com.ralsavia.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; a missing or
                // unknown name throws here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the bar and the time and ends the blink. The title is blanked
                    // unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    // updateControls also restarts the once-a-second progress updater for the
                    // playing track.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    // Preparing shows the pause button at once and resets the time while the new
                    // track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so that their play markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralsavia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.ralsavia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.ralsavia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ralsavia.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped and the title shows
                // anything other than no_track, the new text is blanked instead. Example: stopped
                // with the title "Song A" and new text "Song B" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(
                            getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.ralsavia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ralsavia.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch; TRACK_CHANGED is registered but matches
                // no branch. An error without a message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.ralsavia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * The request code is the sound type from requestSoundSet. Only the first grant result is
     * checked, and a denial sets nothing. The parked request is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case SET_AS_RINGTONE_REQUEST:
                granted = (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION_REQUEST:
                granted = (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM_REQUEST:
                granted = (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Access is checked again with canWriteSettings rather than read from resultCode. When it is
     * granted, the parked request goes through requestSoundSet, which may still ask for storage
     * access; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTION_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        requestSoundSet(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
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
     * Applies playlist manager replies. A loaded or expanded list replaces the screen's list,
     * keeps the saved shuffle and repeat modes, and is handed to the service when the service had
     * no list or this one. A reply without a list falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            if ("com.ralsavia.Audio536718.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, because the test compares the service's
                // list with the old list.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Only a service with no list yet, or on the same list as the old one, gets
                    // the newly loaded list.
                    // A service playing another screen's list is left alone.
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio536718_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setupPlaylistFrom may already hand the new list to the service, carrying
                    // over its current track and state. setupList then rebinds the adapter and may
                    // auto-play.
                    setupPlaylistFrom(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back to the playlist file through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    if (audioService != null && isServicePlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.ralsavia.Audio536718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that yields no list leads to expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.ralsavia.Audio536718.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as a load, without a save here, since the expand request already
                // asked the manager to save after expanding.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        updateService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio536718_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setupPlaylistFrom(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.ralsavia.Audio536718.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralsavia.Audio536718.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.ralsavia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // As with the player state, the status extra must be the exact name of a
                    // PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it is playing. A
     * service with no list just receives the new one. If the service holds a list that is neither
     * the activity's list nor a match for the new one, the method returns and leaves the service
     * alone. Otherwise the current index is carried over and the player state is copied before
     * setPlaylist.
     */
    private void setupPlaylistFrom(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only while it still points at the
                    // service's current item. Otherwise that item is looked up in the new list,
                    // first as an item and then by URI. Example: the service plays a track that
                    // sits at index 5 of the new list while its own list says 3, so the new list's
                    // index becomes 5. An index of -1, or one out of range, leaves the new list's
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows the current list, creating the adapter on the first call and swapping the list in
     * later, then restores the scroll position. If a service is known, it also consumes the
     * auto-play flags; otherwise the flags stay for the connection.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio536718));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.matches(servicePlaylist);
                // The requested track starts only when the service is stopped, or paused on a
                // different list. Either way the request is used up.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                // With nothing pending, the method ends here without touching the flags.
                return;
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. The list position uses
     * getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ralsavia.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service plays this list, so a foreign list playing in the
        // background leaves the play button visible. When both buttons exist, exactly one of them
        // is visible after each call.
        boolean playing = isPlaying && isServicePlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty names, or an unbound cache service, count as not cached without touching the
     * file system.
     */
    private boolean isCachedFile(String fileName) {
        return (cacheService != null && fileName != null && fileName.length() > 0) &&
                (new File(cacheService.getFilePath(fileName)).exists());
    }

    /**
     * Sends a LOAD request for the stored playlist file with an age limit. The reply comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent loadIntent = new Intent("com.ralsavia.Audio536718.PlaylistManager.action.LOAD",
                null, this, Audio536718_PlaylistManager.class);
        loadIntent.putExtra("com.ralsavia.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.ralsavia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Written by the stream-info error callback and read when a dialog opens or the state is
     * saved. volatile makes each write visible to reads on any thread.
     */
    volatile String lastBadUrl;

    /**
     * lastBadUrl survives configuration changes via the saved state. A null URL is never new, and
     * the URL equal to lastBadUrl is not fetched again.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Shows share as an action when allowed, and keeps the refresh entry only when
     * needRefreshAction is set. If a spinner start was requested before the menu existed, it
     * starts now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each showing of the menu and checks the shuffle and repeat entries that match
     * the saved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean shuffleSequential = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                MenuItem submenuItem = submenu.findItem(
                        shuffleSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = submenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Shuffle choices leave handled false, so the superclass sees them
     * as well. Repeat choices count as handled only when a list exists; without one they change
     * nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            // The current-track entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved before expanding so that setupList can restore it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                String body = "";
                // With a current track in the service, the text comes from its now-playing text
                // plus the URI of a remote item; otherwise this list's current item is used.
                // Example: now playing "Song B" from a remote item gives the listening text for
                // "Song B", a space, then the item's URI. Empty text falls back to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    body = buildListeningText(currentItem);
                }

                if (body.length() == 0) {
                    body = getString(R.string.listening_to, AppUtils.getAppName(Audio536718.this, appId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year) uri", skipping missing parts and a URI that is not
     * shareable. Example: title "Song", album "A", year "2001" gives "Song (A, 2001)". With no
     * title, only the URI is used. The body passes through R.string.listening_to; an empty body
     * gives an empty result.
     */
    private String buildListeningText(AudioItem audioItem) {
        String body = "";
        if (audioItem != null) {
            String songTitle = audioItem.title;
            if (songTitle != null && songTitle.length() > 0) {
                body = songTitle;
                String songAlbum = audioItem.album;
                String songArtist = audioItem.artist;
                String songYear = audioItem.year;

                boolean hasAlbum = (songAlbum != null && songAlbum.length() > 0);
                boolean hasArtist = (songArtist != null && songArtist.length() > 0);
                boolean hasYear = (songYear != null && songYear.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    body += " (";
                    if (hasAlbum) {
                        body += songAlbum;
                        if (hasArtist) {
                            body += ", " + songArtist;
                        }
                        if (hasYear) {
                            body += ", " + songYear;
                        }
                    } else if (hasArtist) {
                        body += songArtist;
                        if (hasYear) {
                            body += ", " + songYear;
                        }
                    } else if (hasYear) {
                        body += songYear;
                    }
                    body += ")";
                }

                if (audioItem.isRemote()) {
                    if (body.length() > 0) {
                        body += " ";
                    }
                    body += audioItem.uri;
                }
            } else {
                String songUrl = audioItem.uri;
                if (songUrl != null && songUrl.length() > 0) {
                    body = audioItem.uri;
                }
            }
        }

        return body.length() > 0 ? getString(R.string.listening_to, body) : "";
    }

    /**
     * Sets the shuffle mode on this list and on the service's list, shuffling each one when the
     * mode is SHUFFLE. When both are the same object, the service list is not shuffled a second
     * time. The mode is committed to preferences, where getShuffleMode reads it first, and a toast
     * shows only when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = (playlist != null) ? servicePlaylist.isSame(playlist) : false;
                if (!sameList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the repeat mode on the service and on this list, updates the indicator, and commits the
     * mode to preferences, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps the current icon and only tints it with the active color. Other modes restore
     * the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
            }

            shuffleView.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color = inactiveColor;
            // ONE_TRACK uses the repeat-one icon and the other modes use the plain repeat icon.
            // ONE_TRACK and ALL_TRACKS get the active tint and OFF the inactive one, applied with
            // SRC_IN after the switch.
            switch (repeatMode) {
                case OFF:
                    color = inactiveColor;
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    color = activeColor;
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    color = activeColor;
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int theme = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(theme);
                    break;
                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
            }

            repeatView.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String txt) {
        if (txt != null && txt.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(txt);
                toast.show();
            }
        }
    }

    /**
     * Derives the active and inactive control colors and tints the transport bar. A titleTextColor
     * of -1 means the text color of the toolbar theme attribute; if that attribute is absent,
     * activeColor keeps its previous value. The inactive color is the theme's secondary color for
     * activeColor, or activeColor itself when there is no theme. Shuffle and repeat get the
     * inactive tint here, and the indicator update methods later retint them by mode.
     */
    private void applyToolbarColor(int titleTextColor) {
        if (titleTextColor == -1) {
            int attrId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeWrapper(this, attrId));
            }
        }
        else {
            activeColor = titleTextColor;
        }

        inactiveColor = activeColor;

        int attrId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeWrapper(this, attrId), activeColor);
        }

        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView)findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets one track of the list as a system sound by starting SetRingtoneService with the item,
     * the list folder and the RingtoneManager type. Each failed precondition shows its own toast
     * and stops: no mounted external storage, no list, no item at the index, a live stream, or a
     * ringtone on a device without a voice radio.
     */
    private void setAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // set on any device.
                    if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralsavia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralsavia.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ralsavia.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int strId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(strId);
    }

    /**
     * Moves this list to index. If the adapter has an item there and the service is known, it
     * hands the list to the service and starts it on that track. The list's index moves even when
     * nothing is sent. Dropping trackTitleView makes the next title update look the view up again,
     * and a service that is not yet bound is bound with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralsavia.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Fills the track-info fields from the item and optional stream details, and shows dialog 2 in
     * place of the progress dialog. The work is posted to the handler, so callers on any thread
     * may use it. With details, the title gets the stream's song title after a blank line, and
     * five lines report status, listeners, peak, maximum and bitrate. Example: item "Radio" with
     * song "Tune" gives "Radio", an empty line, then "Tune".
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo sci) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String title;
                    String shoutcast;
                    // The empty marker is compared by reference, so only that instance or null
                    // counts as having no stream details.
                    if (sci != null && sci != ShoutcastInfo.empty()) {
                        String lf = System.getProperty("line.separator");
                        if (sci.getSongTitle().length() > 0) {
                            title = item.title +
                                    lf + lf + sci.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // Any non-zero status counts as online.
                        int statusRes = (sci.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        String status = getString(statusRes);
                        String currentListeners = getString(
                                R.string.metadata_current_listeners,
                                sci.currentListeners, sci.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                sci.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                sci.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, sci.bitrate);
                        //noinspection StringBufferReplaceableByString
                        StringBuilder sciBuilder = new StringBuilder();
                        sciBuilder.append(status).append(lf)
                                .append(currentListeners).append(lf)
                                .append(peakListeners).append(lf)
                                .append(maxListeners).append(lf)
                                .append(bitrate);
                        shoutcast = sciBuilder.toString();
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Stream details carry no artist, album or year, so those rows are cleared and
                    // then hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Asks the manager to build the full list from the resource arrays. Before the request starts,
     * a list with this screen's key, id and modes but no tracks becomes the manager's current
     * list. The manager also saves the result to the playlist file. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR, and either one stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.ralsavia.Audio536718.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio536718_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.key =
                "Audio536718/playlist_977719_832006_536718";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist placeholder = builder.build();
        Audio536718_PlaylistManager.setCurrentPlaylist(placeholder);

        expandIntent.putExtra("com.ralsavia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio536718_track_files);
        expandIntent.putExtra("com.ralsavia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio536718_track_titles);
        expandIntent.putExtra(
                "com.ralsavia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio536718_track_descriptions);
        expandIntent.putExtra(
                "com.ralsavia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio536718_track_types);

        expandIntent.putExtra("com.ralsavia.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        expandIntent.putExtra("com.ralsavia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a ShuffleMode
     * constant throws. It returns null only when getPrefs gives no preferences.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode constant
     * throws. It returns null only when getPrefs gives no preferences.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * The saved mode wins. The list's mode, then the service's, then SEQUENTIAL are used only when
     * no saved mode could be read; getRepeatMode follows the same order ending in OFF.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in preferences private
     * to this activity, together with this list's player state and current index. It runs on pause
     * and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the view on first use; while it is absent, the time text is dropped.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even without a view, so the saved state and later comparisons still see
     * the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        // progressPending stays true only when the menu item does not exist yet.
        // onCreateOptionsMenu() reads it to start the animation once the item exists, and
        // onSaveInstanceState() stores it so the deferred start survives a rotation.
        progressPending = (refreshItem == null);
    }

    /**
     * Also clears a deferred start, so a menu created later does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Brings the whole transport bar in line with the service. When the service plays this list,
     * it sets the bar range to the duration, shows position and total time (0:00 for -1), keeps an
     * existing title unless it is absent or shows no_track, starts the progress updater while
     * playing, and installs a seek listener. Otherwise the bar is disabled and reset, the title
     * shows no_track, the blink ends and the rows redraw.
     */
    private void updateControls() {
        // Looked up again on each call, since onStop drops the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylist()) {
                seekBar.setEnabled(true);

                // A list without a current track only resets the bar, keeping the title and the
                // times.
                if (audioService.hasCurrentTrack()) {
                    int maxProgress = audioService.getDuration();
                    seekBar.setMax(maxProgress);

                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int fileSeek = audioService.getPosition();
                    if (fileSeek != -1) {
                        seekBar.setProgress(fileSeek);
                        setCurrentTime(TimeFormatter.format(fileSeek));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    boolean showTotal = false;
                    int fileDuration = audioService.getDuration();
                    if (fileDuration != -1) {
                        showTotal = true;
                    }

                    if (showTotal) {
                        setTotalTime(TimeFormatter.format(fileDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every call. Only moves made by the user seek,
                // and the service is told only while it still plays this list; the time text
                // follows either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager's SAVE action works on its current playlist, so this list is set there before
     * the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.ralsavia.Audio536718.PlaylistManager.action.SAVE",
                        null, this, Audio536718_PlaylistManager.class);
        saveIntent.putExtra("com.ralsavia.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        Audio536718_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Acts only once the time view is known. Making the view visible after stopping keeps a blink
     * that ended on its hidden phase from leaving the time invisible.
     */
    private void stopBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Saving the scroll position here lets setupList restore it on the next creation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before each showing, including after a recreation that restores it.
     * Dialog 2 shows the track-info fields: the title falls back to track_has_no_title, and
     * artist, album, year, stream details and description each show their heading, divider and
     * text only when the text is not empty. Dialog 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view = null;
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    TextView titleTextView = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (titleTextView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    String text;
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    view = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    text = "";
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        text = trackInfoArtist;
                    }
                    if (text != null && text.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    view = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    text = "";
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        text = trackInfoAlbum;
                    }
                    if (text != null && text.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    view = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    text = "";
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        text = trackInfoYear;
                    }
                    if (text != null && text.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    text = "";
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        text = trackInfoShoutcast;
                    }
                    if (text != null && text.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    view = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    text = "";
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        text = trackInfoDescription;
                    }
                    if (text != null && text.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until after the dialog has been laid
                                // out with the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams read stream details through HtmlTrackInfoTask, assets read tags
                // from the bundled file, and any other item reads tags from its URI. Each path
                // ends in showTrackInfo, the listener opening dialog 2, or an error toast.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        // A live stream whose URL matches lastBadUrl skips the network fetch and
                        // shows the dialog without station details.
                        if (isNewUrl(audioItem.uri)) {
                            pendingItem = audioItem;
                            HtmlTrackInfoTask task =
                                    new HtmlTrackInfoTask(new HtmlTrackInfoTask.Listener() {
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
                                            // A failed fetch of any kind removes the progress
                                            // dialog on the handler's thread and shows a toast;
                                            // the track-info dialog is not opened.
                                            trackInfoTask = null;
                                            pendingItem = null;
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        removeDialog(3);
                                                        Toast.makeText(Audio536718.this,
                                                                R.string.unable_to_get_track_info,
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    });
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // pendingItem stays set until a result arrives. A rotation during the
                        // fetch then restores the pending request from saved state.
                        pendingItem = audioItem;
                        PendingRequest.Listener listener = new PendingRequest.Listener() {
                            @Override
                            public void onMetadata(String title, String artist, String album,
                                    String year) {
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                // An empty or absent tag title falls back to the item's title, and
                                // the stream details are cleared.
                                trackInfoTitle = (title != null && title.length() > 0)
                                        ? title : audioItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (audioItem.isAsset()) {
                            // Read the metadata from the bundled asset.
                            AssetMetadataTask task =
                                    new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String source = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String dataSource;
                                // Asset paths are relative to the playlist folder. An empty or
                                // null folder, or no playlist yet, means the URI is already the
                                // full asset path.
                                if (folder == null || "".equals(folder)) {
                                    dataSource = source;
                                } else {
                                    // Example: folder "music" and URI "song.mp3" open the asset
                                    // "music/song.mp3".
                                    dataSource = folder + "/" + source;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(dataSource);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (final IOException e) {
                                // An asset that cannot be opened skips the tags and shows the
                                // basic dialog with the item's title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task =
                                    new RemoteMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // Without a pending item, the progress dialog is just removed.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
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
     * An expandable list is refreshed when the activity comes back. A list whose manager status is
     * EXPANDED is expanded again, and a SAVED one is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio536718_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Dialog 2 is the track-info view, kept in trackInfoView so that onPrepareDialog and
     * onSaveInstanceState can reach its fields; its OK button and its cancel both clear
     * showingTrackInfo. Dialog 3 is the progress dialog. Cancelling it stops the running fetch,
     * clears the pending item and removes the dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    View trackInfoView;

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
     * is written. The other track-info fields, the status text and the menu flags are saved in
     * every case for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * retainingInstance is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the playback service, with the START action and player type 0, unless it is already
     * bound or binding, and binds the cache service on every start. Each receiver is created and
     * registered only when the previous onStop cleared it. updateControls then draws the bar from
     * whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ralsavia.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ralsavia.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in onStop().
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralsavia.broadcast.STATE_CHANGED");
            filter.addAction("com.ralsavia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralsavia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralsavia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralsavia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralsavia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralsavia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ralsavia.Audio536718.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralsavia.Audio536718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralsavia.Audio536718.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralsavia.Audio536718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralsavia.Audio536718.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Undoes onStart. For an expandable list, it first saves the list unless the manager is saving
     * or expanding. The cache task is cancelled before the cache service is unbound; then the
     * receivers are unregistered, the cached views are dropped and the spinner stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio536718_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running fetch and drops the pending item and the service reference before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. The task reads the playlist, both services
         * and the recycler view through it.
         */
        Audio536718 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageOk = NetworkChecker.isStorageAllowed();
                boolean connected = NetworkChecker.isAvailable();
                boolean sameList;
                AudioItem currentItem;
                // The current item is taken from the service only when the service plays this
                // list; otherwise AudioItem.empty() is used. Rows are marked playing or paused
                // only when sameList is true.
                if (activity.audioService != null) {
                    sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (sameList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int listLength = activity.playlist.size();
                    for (int i = 0; i < listLength; ++i) {
                        // Cancellation is checked before each row, so onStop ends the loop within
                        // one row.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isSame = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.saved) {
                                    // A saved entry stays saved only while storage is usable with
                                    // its file present; otherwise the flag is cleared.
                                    if (!(storageOk && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // A finished download becomes saved under the same storage and
                                    // file condition; otherwise it falls back to NONE and may be
                                    // downloaded again.
                                    if (storageOk && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemState(fromUri,
                                            CacheItem.CacheItemState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                // While online, a QUEUED entry for a cacheable, non-live item is
                                // handed to downloadIfAbsent again.
                                if (connected && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadIfAbsent(
                                                item.uri);
                                    }
                                } else if (state == CacheItem.CacheItemState.PLAYING
                                        || state == CacheItem.CacheItemState.STREAMING) {
                                    // A row marked playing or streaming that is not the service's
                                    // current track on this list is reset to STOPPED.
                                    if (!sameList || !isSame) {
                                        activity.cacheService.setItemState(
                                                fromUri,
                                                CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the row unchanged.
                            if (sameList && isSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(
                                                fromUri,
                                                CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(
                                                fromUri,
                                                CacheItem.CacheItemState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(
                                            fromUri,
                                            CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved and downloaded flags are reconciled, and
                    // play states are left alone.
                    int listLength = activity.playlist.size();
                    for (int i = 0; i < listLength; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.saved) {
                                    if (!(storageOk && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (storageOk && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemState(fromUri,
                                                CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // changed becomes the task result that onPostExecute reads.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows redraw only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

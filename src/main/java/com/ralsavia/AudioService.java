/*
 * Control arrives as start intents through onStartCommand. Playlist managers reach the running
 * instance through the static instance field and playlistReady, which posts the work to the
 * main-thread handler. startTrack builds a new MediaPlayer for each track and prepares it
 * asynchronously, and onPrepared, onCompletion and onError drive the rest. Every state change
 * passes through setState, which copies it into the playlist and broadcasts it with the player
 * type. The prepared flag guards each call that needs a prepared player.
 */
package com.ralsavia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with one MediaPlayer. Screens bind it for its state and start it with the play,
 * pause, stop, previous and next actions; it reports back through local broadcasts. It stays in
 * the foreground while a track is preparing or playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.ralsavia.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ralsavia.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ralsavia.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.ralsavia.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.ralsavia.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.ralsavia.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ralsavia.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ralsavia.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ralsavia.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ralsavia.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.ralsavia.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ralsavia.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.ralsavia.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ralsavia.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.ralsavia.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ralsavia.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.ralsavia.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.ralsavia.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    // The cache file both screens select in the cache service.
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * That allows four attempts at a stream in all: the first try plus three retries.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * The running service, for the playlist managers' static hooks. Null while none runs.
     */
    private static volatile AudioService instance;

    /**
     * Failed attempts to open the current stream. Callers reset it to 0 with each request; after
     * MAX_RETRIES further failures the error is reported.
     */
    public int retryCount;

    /**
     * Bound to the main looper so playlistReady can move work off the managers' threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True once the player has prepared the current track; before that it has no position or
     * duration.
     */
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Kept from the last intent that carried it, and sent with every state broadcast.
     */
    private int playerType;
    /**
     * Set while a PLAY request waits for its playlist (pendingPlaylistId) to be loaded. Callers
     * clear it when they take playback over.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        playlistReady(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        playlistReady(playlist);
    }

    /**
     * Called on the managers' worker threads, so the pending request is served on the main thread.
     */
    private static void playlistReady(final Playlist loaded) {
        // instance is read once into a local, so a concurrent onDestroy clearing the field cannot
        // null it between the check and the post.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    private void playPending(Playlist loaded) {
        // All four conditions must hold. A playlist reported for a different id, or one that is
        // too short, leaves the request pending: pending index 5 in a three-track list waits.
        if (autoPlay && loaded.playlistId != null && loaded.playlistId.equals(pendingPlaylistId)
                && loaded.isValidIndex(pendingTrackIndex)) {
            // The request is cleared before play, so a second report of the same playlist, such as
            // loaded and then expanded, does not restart the track.
            autoPlay = false;
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy; while it is null, playlistReady does nothing.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on; IMPORTANCE_LOW shows the
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // If the intent has no player type, the previous value is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // A missing index gives -1, which play turns into 0, so a PLAY without an index
                // starts the first track.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // A PLAY without a playlist id, or for the playlist already held, plays at once.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                    // The named playlist is not held: have it loaded, and play once a manager
                    // reports it.
                    autoPlay = true;
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    if (loadIntent != null) {
                        try {
                            loadIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // Previous and next always restart from the new index, and do nothing when there
                // is no playlist.
                if (playlist != null) {
                    playlist.previous();
                    startTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    startTrack(playlist.getCurrentIndex());
                }
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it; the
        // null check guards the intent regardless.
        return START_NOT_STICKY;
    }

    /**
     * A paused track resumes and a track already preparing or playing goes on; any other index
     * starts from the beginning. An index outside the list plays the first track.
     */
    private void play(int index) {
        // With no playlist or an empty one, nothing happens, not even a state broadcast.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Stopped always restarts. Example: paused on track 2, PLAY 2 resumes it, while PLAY 3
        // starts track 3 from the beginning.
        if (state == PlaybackState.Stopped || !AudioItem.sameTrack(playlist.getItem(index), currentItem)) {
            startTrack(index);
        } else if (state == PlaybackState.Paused) {
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // A track paused before it was prepared goes back to Preparing, so onPrepared will
                // start it.
                setState(PlaybackState.Preparing);
            }
            // pause() left the foreground, so resuming enters it again.
            startForeground(R.id.audio_player_notification, buildNotification());
        }
    }

    private void startTrack(int index) {
        // The old player is released before the index check, so an invalid index leaves no player
        // running.
        releasePlayer();
        if (!playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // An absent or empty title falls back to the uri as the displayed text.
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(textIntent);
        startForeground(R.id.audio_player_notification, buildNotification());
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                // Folder "music" and uri "a.mp3" open "music/a.mp3", as the screens do.
                String fileName = currentItem.uri;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    fileName = playlist.folder + "/" + fileName;
                }
                AssetFileDescriptor file = getAssets().openFd(fileName);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else {
                // A downloaded copy plays from its file; anything else streams from its URL.
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);
                if (cache != null && cache.isCached(currentItem.uri)) {
                    // streaming stays false for a downloaded file, so failures there are not
                    // retried.
                    player.setDataSource(cache.getFilePath(currentItem.uri));
                } else {
                    streaming = true;
                    player.setDataSource(currentItem.uri);
                }
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException ex) {
            // A setup failure, such as a missing asset, takes the same path as a player error, and
            // for non-streams that means an immediate stop.
            failed();
        }
    }

    /**
     * A stream is opened again until it has failed MAX_RETRIES more times; then playback stops
     * and the error is broadcast.
     */
    private void failed() {
        // retryCount is cleared in onPrepared. After three retries it is 3, so the next failure
        // stops playback.
        if (streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            // Each retry goes back through startTrack, which broadcasts TRACK_CHANGED and
            // Preparing again.
            startTrack(playlist.getCurrentIndex());
            return;
        }
        // The message is built before stop(), because stop() clears nowPlayingText.
        String message = getString(R.string.unable_to_play_track, nowPlayingText);
        // Stopped goes first: the screens blank the title on it, and the error is then shown
        // there.
        stop();
        Intent errorIntent = new Intent(BROADCAST_ERROR);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(errorIntent);
    }

    /**
     * The screens offer pause while a track is preparing too; such a track stays paused once it
     * is prepared.
     */
    private void pause() {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            // An unprepared player cannot be paused. The Paused state alone then keeps onPrepared
            // from starting it, since onPrepared starts only from Preparing.
            if (prepared) {
                player.pause();
            }
            setState(PlaybackState.Paused);
            // false keeps the notification shown while leaving the foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        // true removes the notification. stopSelf ends the started state, but bound screens keep
        // the service alive.
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // prepared is reset together with the player, so position, duration and seek calls
            // never reach a released player.
            prepared = false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A successful prepare clears the retry count, so a later failure gets a fresh set of
        // retries.
        retryCount = 0;
        // If the track was paused while preparing, it stays prepared but not started, and play()
        // later starts it.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist picks the next track by its repeat and shuffle modes (ONE_TRACK keeps the
     * same one); past the last track playback stops unless it repeats all tracks.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance reports whether another track follows.
        if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Handled: no onCompletion follows.
        return true;
    }

    private Notification buildNotification() {
        Intent screenIntent = new Intent();
        screenIntent.setClassName(this, playlist.playlistId);
        screenIntent.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied so that the playlist object carries the player state as well.
            playlist.playerState = newState;
        }
        Intent stateIntent = new Intent(BROADCAST_STATE_CHANGED);
        stateIntent.putExtra(EXTRA_STATE, newState.name());
        stateIntent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(stateIntent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current track comes from the network rather than an asset or a downloaded
     * file.
     */
    public boolean isStreaming() {
        // stop() does not reset streaming, which is why currentItem is checked too.
        return currentItem != null && streaming;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Milliseconds into the track, or -1 while no track is prepared.
     */
    public int getPosition() {
        if (prepared) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Length in milliseconds, or -1 when unknown (nothing prepared, or a live stream).
     */
    public int getDuration() {
        if (prepared) {
            return player.getDuration();
        }
        return -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // Seeks before prepare are ignored. The broadcast carries the requested position, not
            // the one the player reached.
            player.seekTo(position);
            Intent positionIntent = new Intent(BROADCAST_POSITION_CHANGED);
            positionIntent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(positionIntent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the list only; the current player, track and state are left untouched.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        // Passing false drops a PLAY that is still waiting for its playlist.
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF is reported, and setRepeatMode has no effect.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}

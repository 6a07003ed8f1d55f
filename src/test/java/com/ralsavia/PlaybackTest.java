/*
 * Robolectric tests of audio playback driven through a playlist screen. Each test makes a fresh
 * Device, launches the screen and acts on its views, menu or media-player shadows. It then checks
 * that the shared AudioService instance and the screen's controls and texts agree. Every action is
 * followed by elapse, which settles intents and worker loopers on both sides of a main-looper time
 * jump, so broadcasts, timers and retries run before the assertions. Every track lasts 180000 ms,
 * from Device's media-info provider.
 */
package com.ralsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The data source that failingStreamIsRetriedThenReported makes throw; the track at row 2 is
     * expected to use it.
     */
    private static final String STREAM = "http://radio.example.com:8000/";
    private Device device;
    /**
     * Screen that every launch builds; podcastScreenPlaysAndDrivesTheService switches it before
     * reusing the other tests' steps.
     */
    private Class<? extends AndromoActivity> type = Audio536717.class;
    /**
     * Kept so a test can take the current screen through pause, stop and destroy before launching
     * another.
     */
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;

    @Before
    public void setUp() {
        // A new Device per test clears the static broadcast and cache state and binds fresh
        // service instances.
        device = new Device();
    }

    private void launch(Intent intent) {
        // setup runs create, start and resume; the 200 ms elapse then lets the screen bind, send
        // its start intents and begin playing.
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        elapse(200);
    }

    private void launch() {
        launch(new Intent(device.app, type));
    }

    private AudioService service() {
        return device.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        elapse(200);
    }

    private void menu(int id) {
        // The handler is called directly with a RoboMenuItem carrying only the id, so no toolbar
        // menu is needed.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        elapse(200);
    }

    private void tapRow(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Same fixed layout as Device.rows, so row indexes match the titles it returns.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(row).performClick();
        elapse(200);
    }

    private void elapse(long millis) {
        // Settling before the jump delivers pending starts so the timers they post exist when time
        // moves; settling after runs what the jump made due. Each settle also moves the looper at
        // least 50 ms.
        device.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        device.settle();
    }

    private void assertPlaying(String title) {
        // Service and screen must agree: playing, same title in both, and pause shown in place of
        // play.
        assertTrue(service().isPlaying());
        assertEquals(title, service().getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
    }

    // Tapping a row plays it: its row stands out, pause shown, title and total time set, elapsed time running.
    @Test
    public void tapRowPlaysThatTrack() {
        launch();
        // Launch already plays row 0, so row 1 shows that the tap switched tracks.
        tapRow(1);
        assertPlaying(Device.rows(screen).get(1));
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(1).isActivated() && !list.getChildAt(0).isActivated());
        // 180000 ms from the media-info provider formats as 3:00.
        assertEquals("3:00", text(R.id.time_total));
        // Elapsed time counts from the tap; the 5000 ms jump plus the short settle rounds must
        // stay under 6 s for it to read 0:05.
        elapse(5000);
        assertEquals("0:05", text(R.id.time_current));
    }

    // Pause (blinking time), play, next, previous from the controls; Stop from the menu while paused leaves the time shown.
    @Test
    public void controlsDriveTheService() {
        launch();
        click(R.id.pause);
        // Pausing swaps the buttons: play shown, pause hidden.
        assertTrue(service().isPaused() && shown(R.id.play) && !shown(R.id.pause));
        Set<Integer> visibility = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            elapse(300);
            visibility.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        // Four samples 300 ms apart must see both a shown and a hidden state, so the paused time
        // flips at least once within that span.
        assertEquals(2, visibility.size());
        click(R.id.play);
        // Play resumes the first row that launch started.
        assertPlaying(Device.rows(screen).get(0));
        assertTrue(shown(R.id.time_current));
        // next and prev step one row each way from row 0.
        click(R.id.next);
        assertPlaying(Device.rows(screen).get(1));
        click(R.id.prev);
        assertPlaying(Device.rows(screen).get(0));
        click(R.id.pause);
        // Stop comes from the options menu while paused.
        menu(R.id.stop);
        assertTrue(service().isStopped() && shown(R.id.play) && !shown(R.id.pause));
        // Stopping empties the title.
        assertEquals("", text(R.id.track_title));
        // The time stays shown at each of four 300 ms steps, so blinking ends with stop.
        for (int i = 0; i < 4; i++) {
            assertTrue(shown(R.id.time_current));
            elapse(300);
        }
    }

    // The podcast screen's own controls code does the same.
    @Test
    public void podcastScreenPlaysAndDrivesTheService() {
        // Set before the reused tests launch, so both run against the podcast screen.
        type = Audio536718.class;
        tapRowPlaysThatTrack();
        // Stops playback and destroys the first screen so controlsDriveTheService starts from a
        // fresh launch.
        menu(R.id.stop);
        controller.pause().stop().destroy();
        controlsDriveTheService();
    }

    // Dragging the seek bar moves the service's position and the elapsed time.
    @Test
    public void draggingSeekBarSeeks() {
        launch();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag to 90000 ms (half of
        // 180000 ms) would do.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        // Only settle runs, so little playback time passes after the seek.
        device.settle();
        // The 100 ms tolerance leaves room for the at least 50 ms of looper time that settle
        // itself advances.
        assertTrue(Math.abs(service().getPosition() - 90000) < 100);
        // 90000 ms formats as 1:30.
        assertEquals("1:30", text(R.id.time_current));
        assertTrue(Math.abs(seekBar.getProgress() - 90000) < 100);
    }

    // A fresh launch plays the first track; a tap on the notification reopens the screen without auto-play,
    // and a fresh launch while the list plays leaves it playing.
    @Test
    public void autoPlayOnFreshLaunchOnly() {
        launch();
        // A fresh launch plays the first row, Chime.
        assertPlaying("Chime");
        click(R.id.next);
        click(R.id.pause);
        // The service's last foreground notification holds a PendingIntent; its saved Intent is
        // what a tap on the notification sends.
        Intent fromNotification = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio536717.class.getName(), fromNotification.getComponent().getClassName());
        // The old screen is destroyed before the notification's intent builds a new one.
        controller.pause().stop().destroy();
        launch(fromNotification);
        // Reopening from the notification keeps the paused second track instead of starting the
        // first.
        assertTrue(service().isPaused());
        assertEquals("Evening", service().getCurrentItem().title);
        assertEquals("Evening", text(R.id.track_title));
        click(R.id.play);
        // A plain fresh launch while Evening plays leaves it playing instead of going back to
        // Chime.
        controller.pause().stop().destroy();
        launch();
        assertPlaying("Evening");
    }

    // The end of a track starts the next one (repeat off).
    @Test
    public void endOfTrackPlaysNext() {
        launch();
        // 181000 ms passes the end of the 180000 ms track, so completion moves from Chime to the
        // next row.
        elapse(181000);
        assertPlaying("Evening");
    }

    // A stream that cannot be opened is tried again three times, then the title reports it.
    @Test
    public void failingStreamIsRetriedThenReported() {
        // Every open of the stream's data source throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException());
        launch();
        int[] players = {0};
        // Installed after launch, so only players created for the tapped stream are counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        tapRow(2);
        // 4 players: the first try plus three retries.
        assertEquals(4, players[0]);
        assertTrue(service().isStopped());
        assertEquals("Unable to play Example Radio", text(R.id.track_title));
    }

    // At the list's end OFF stops, ONE_TRACK plays the track again and ALL_TRACKS wraps to the first.
    @Test
    public void repeatModesAtListEnd() {
        ShadowMediaPlayer[] player = {null};
        // Holds the shadow of the most recently created player; each replay or next track replaces
        // it.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        launch();
        tapRow(2);
        menu(R.id.repeat_mode_single);
        // Completion is fired by hand on row 2, the last row, instead of waiting out the track.
        ShadowMediaPlayer ended = player[0];
        ended.invokeCompletionListener();
        elapse(200);
        assertPlaying("Example Radio");
        // ONE_TRACK replays with a new player rather than reusing the ended one.
        assertTrue(player[0] != ended);
        menu(R.id.repeat_mode_all);
        // ALL_TRACKS wraps from the last row to the first.
        player[0].invokeCompletionListener();
        elapse(200);
        assertPlaying("Chime");
        tapRow(2);
        // OFF at the last row stops and leaves no current track.
        menu(R.id.repeat_mode_off);
        player[0].invokeCompletionListener();
        elapse(200);
        assertTrue(service().isStopped() && !service().hasCurrentTrack());
    }

    // Shuffle plays every track once before the order starts over.
    @Test
    public void shuffleCoversEveryTrackOnce() {
        launch();
        // With ALL_TRACKS and shuffle both on, next can go past the end of the shuffled order.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        Set<String> played = new HashSet<>();
        String first = service().getCurrentItem().title;
        // With three tracks, the titles before each of three nexts are all different, and the
        // third next lands on the starting track again.
        for (int i = 0; i < 3; i++) {
            played.add(service().getCurrentItem().title);
            click(R.id.next);
        }
        assertEquals(3, played.size());
        assertEquals(first, service().getCurrentItem().title);
    }

    // A PLAY PendingIntent for a list the service does not hold has it loaded, then plays the track.
    @Test
    public void autoPlayIntentLoadsOtherPlaylist() throws Exception {
        launch();
        // Writes the podcast screen's list, with that screen's class name as its id, to the file
        // the load intent reads; the service still holds the list from Audio536717's launch.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(device.app).withTracks(device.app,
                R.array.Audio536718_track_files, R.array.Audio536718_track_titles,
                R.array.Audio536718_track_descriptions, R.array.Audio536718_track_types);
        builder.playlistId = Audio536718.class.getName();
        new Playlist.PlaylistFileTask(builder.build()).save(device.app, "Audio536718_playlist.json");
        // PLAY asks for index 2 of the list named by PLAYLIST_ID and carries a PendingIntent the
        // service can fire to have that list loaded.
        Intent play = new Intent("com.ralsavia.audio.action.PLAY", null, device.app, AudioService.class)
                .putExtra("com.ralsavia.extra.TRACK_INDEX", 2)
                .putExtra("com.ralsavia.extra.PLAYLIST_ID", Audio536718.class.getName())
                .putExtra("com.ralsavia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(device.app, 1,
                        Audio536718_PlaylistManager.createLoadIntent(device.app, "Audio536718_playlist.json"), 0));
        // Sending records a started-service intent; settle delivers it because it has an action,
        // even though AudioService is bound.
        PendingIntent.getService(device.app, 2, play, 0).send();
        elapse(200);
        // The service has switched to the loaded list and plays its index 2, Morning.
        assertEquals(Audio536718.class.getName(), service().getPlaylist().playlistId);
        assertTrue(service().isPlaying());
        assertEquals("Morning", service().getCurrentItem().title);
    }
}

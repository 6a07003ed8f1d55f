package com.ralsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Device device = new Device();

    private <T extends AndromoActivity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        device.settle();
        return activity;
    }


    private static String text(AndromoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Audio536717 playing() {
        Audio536717 activity = start(Audio536717.class);
        Device.rows(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        device.settle();
        assertTrue(device.service(AudioService.class).isPlaying());
        return activity;
    }

    // Both screens start with their title and the shipped rows (18's unreadable feed is skipped).
    @Test
    public void bothScreensStartWithTitleAndRows() {
        Audio536717 audio = start(Audio536717.class);
        assertEquals("Audio", audio.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Chime", "Evening", "Example Radio"), Device.rows(audio));
        Audio536718 podcasts = start(Audio536718.class);
        assertEquals("Podcasts", podcasts.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Bell", "Morning", "Example Radio"), Device.rows(podcasts));
    }

    // The toolbar is the action bar with the title, onPostCreate tints the controls from it, and 18 goes up to 17.
    @Test
    public void screenOpensWithToolbarTintAndUpNavigation() {
        ActivityController<Audio536718> controller = Robolectric.buildActivity(Audio536718.class).create();
        Audio536718 podcasts = controller.get();
        podcasts.findViewById(R.id.music_controls).setBackground(null);
        ((ImageView) podcasts.findViewById(R.id.play)).clearColorFilter();
        controller.start().postCreate(null).resume().visible();
        Toolbar toolbar = podcasts.findViewById(R.id.toolbar);
        assertEquals("Podcasts", toolbar.getTitle());
        assertEquals(0xFF1565C0, ((ColorDrawable) podcasts.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageView) podcasts.findViewById(R.id.play)).getColorFilter());
        assertEquals(0xFFFFFFFF, ((TextView) podcasts.findViewById(R.id.time_total)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(0xB3FFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageView) podcasts.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertTrue((podcasts.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(podcasts.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Audio536717.class.getName(), shadowOf(podcasts).getNextStartedActivity().getComponent().getClassName());
        assertTrue(podcasts.isFinishing());

        Audio536717 audio = start(Audio536717.class);
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageView) audio.findViewById(R.id.play)).getColorFilter());
        assertEquals(0, audio.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(audio.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(audio).getNextStartedActivity());
        assertFalse(audio.isFinishing());
    }

    // The elapsed time blinks while paused and is left visible once playback stops.
    @Test
    public void elapsedTimeBlinksWhilePausedAndStaysVisibleAfterStop() {
        Audio536717 audio = playing();
        View current = audio.findViewById(R.id.time_current);
        assertEquals(View.VISIBLE, current.getVisibility());
        audio.findViewById(R.id.pause).performClick();
        device.settle();
        assertTrue(device.service(AudioService.class).isPaused());
        int shown = current.getVisibility();
        idleFor(500);
        assertNotEquals(shown, current.getVisibility());
        idleFor(500);
        assertEquals(shown, current.getVisibility());
        if (current.getVisibility() == View.VISIBLE) {
            idleFor(500);
        }
        assertEquals(View.INVISIBLE, current.getVisibility());
        MenuBuilder menu = new MenuBuilder(audio);
        audio.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        audio.onOptionsItemSelected(menu.findItem(R.id.stop));
        device.settle();
        assertTrue(device.service(AudioService.class).isStopped());
        for (int tick = 0; tick < 3; tick++) {
            assertEquals(View.VISIBLE, current.getVisibility());
            idleFor(500);
        }
    }

    // The time labels show the player's position and length as m:ss.
    @Test
    public void timeLabelsFormatThePlayersPosition() {
        Audio536717 audio = playing();
        assertEquals("3:00", text(audio, R.id.time_total));
        device.service(AudioService.class).seekTo(65000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1:05", text(audio, R.id.time_current));
        assertEquals(65000, ((android.widget.SeekBar) audio.findViewById(R.id.seekbar)).getProgress());
    }
}

/*
 * Checks the look and navigation of the two audio screens once they are fully started: the toolbar
 * title, the colours applied to the music controls, and the up button. Audio536718 is built step
 * by step, so its controls can be reset between create and postCreate. Audio536717 is then started
 * in one go to show that it gets the same tint but has no up navigation.
 */
package com.ralsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Device device = new Device();

    /**
     * Builds and runs the activity through resume, then settles the device, for screens the test
     * does not need to pause partway through their lifecycle.
     */
    private <T extends AndromoActivity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        device.settle();
        return activity;
    }

    // The toolbar is the action bar with the title, onPostCreate tints the controls from it, and 18 goes up to 17.
    @Test
    public void screenOpensWithToolbarTintAndUpNavigation() {
        ActivityController<Audio536718> controller = Robolectric.buildActivity(Audio536718.class).create();
        Audio536718 podcasts = controller.get();
        // Clearing the background and the play tint right after create means any colours seen
        // later were applied from postCreate onward.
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
        // True from onOptionsItemSelected, the next started activity and isFinishing together show
        // that up both starts the parent screen and closes this one.
        assertTrue(podcasts.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Audio536717.class.getName(), shadowOf(podcasts).getNextStartedActivity().getComponent().getClassName());
        assertTrue(podcasts.isFinishing());

        Audio536717 audio = start(Audio536717.class);
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageView) audio.findViewById(R.id.play)).getColorFilter());
        // The top screen has no home-as-up flag, so home is not handled: it returns false, starts
        // nothing and leaves the screen open.
        assertEquals(0, audio.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(audio.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(audio).getNextStartedActivity());
        assertFalse(audio.isFinishing());
    }
}

/*
 * Matches the screen's simple name against the package's launcher activities, builds the first
 * match with the same launch intent and prints what it shows; a name that matches nothing fails
 * the test.
 */
package com.ralsavia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: starts the screen named by -Dscreen from the manifest's launcher entry, lets it
 * settle on the Device and prints what it shows. Run: mvn -q test -Dtest=StartScreen -Dscreen=Audio536717
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        Device device = new Device();
        // Falls back to Audio536717 when no -Dscreen property is given.
        String screen = System.getProperty("screen", "Audio536717");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0)) {
            // Matching a leading dot plus the name selects a whole simple name, so Audio536717
            // does not match a class named XAudio536717.
            if (info.activityInfo.name.endsWith("." + screen)) {
                // The intent gets the resolved component before the build, so the activity
                // receives an explicit launch intent.
                launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                // asSubclass fails at once if the matched class is not an Activity.
                Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, launch).setup().get();
                device.settle();
                print(activity);
                return;
            }
        }
        // Reached only when no launcher entry matched, including when the query returns nothing.
        throw new IllegalArgumentException("No launcher screen " + screen);
    }

    private static void print(Activity activity) {
        // The casts expect an AppCompat screen with an action bar and the player views; any other
        // screen fails here.
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        int row = 0;
        for (String title : Device.rows(activity)) {
            // Rows are numbered from 1, e.g. "Row 1: " followed by the first title.
            System.out.println("Row " + ++row + ": " + title);
        }
        System.out.println("Track: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
    }
}

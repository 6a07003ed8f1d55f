/*
 * Stands in for the device in the Robolectric tests. The constructor wipes static state left by an
 * earlier test, gives every media source a fixed duration, and registers one created instance per
 * service as the binder for the intents the screens bind. Tests then drive screens and call settle
 * to push started-service intents into those same instances. settle also runs the main looper, the
 * IntentService worker loopers and real threads until things go quiet. rows and longPress lay out
 * the recycler list so its rows can be read and pressed.
 */
package com.ralsavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the device does for the app under Robolectric: it binds the services the screens bind,
 * delivers started-service intents to one instance per service, and runs their workers. The media
 * player's shadow stands in for the decoder, with 3-minute tracks that prepare at once.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class name, created on first use and reused by binds, starts and
     * the tests, so state set through one path is seen by all of them.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Class names of services registered for binding; settle uses it to tell bind records apart
     * from real starts.
     */
    private final Set<String> bound = new HashSet<>();
    /**
     * Start ids handed to onStartCommand, counting up from 1 over the device's life.
     */
    private int startId;
    /**
     * The intent delivered last; compared by identity so the same intent object is not started
     * twice in a row.
     */
    private Intent lastStarted;

    Device() {
        // A new device is a new process: no LocalBroadcastManager (with an earlier test's
        // receivers) and no registered cache maps.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // The provider ignores the source, so streams also report 180000 ms with a 0 ms
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(180000, 0));
        // AudioService is registered for binds with the START and PLAY actions, AudioCacheService
        // for a bind with no action.
        bind(new Intent("com.ralsavia.audio.action.START", null, app, AudioService.class));
        bind(new Intent("com.ralsavia.audio.action.PLAY", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    private void bind(Intent intent) {
        bound.add(intent.getComponent().getClassName());
        // service() creates the instance on first call, so the binder handed out comes from the
        // instance that later receives started intents.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent().getClassName()).onBind(intent));
    }

    /**
     * The cast holds because the instance stored under type.getName() was built from that class.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        Service service = services.get(className);
        // Robolectric builds the service and takes it through onCreate on the first request for a
        // class; later requests return the same object.
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                // Only reached for a class name not on the test classpath; rethrown unchecked so
                // callers need no throws clause.
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Delivers started-service intents and runs the main looper (its clock 10 ms a round), the
     * services' workers and the background tasks until nothing has happened for a while.
     */
    void settle() {
        // Counts rounds in a row with no started intent and an idle main looper; five such rounds
        // end settle.
        int quiet = 0;
        // The 300-round cap bounds a run at about 3 s of looper time plus 3 s of sleep, so a
        // service that keeps posting work cannot hang a test.
        for (int round = 0; round < 300 && quiet < 5; round++) {
            // Taking the next record removes it from Robolectric's list, so each recorded intent
            // is looked at once.
            Intent next = shadowOf(app).getNextStartedService();
            // busy is judged before this round's work runs, so work that the round posts only
            // counts as busy in the next round.
            boolean busy = next != null || !shadowOf(Looper.getMainLooper()).isIdle();
            // Robolectric lists bound intents with the started ones: an intent without an action
            // for a bound service, or the bind of an intent that was just started, is no start.
            if (next != null && (next.getAction() != null || !bound.contains(next.getComponent().getClassName()))
                    && next != lastStarted) {
                // The first delivered intent gets start id 1, the next 2, and so on; flags are
                // always 0.
                service(next.getComponent().getClassName()).onStartCommand(next, 0, ++startId);
                lastStarted = next;
            }
            // Runs the main-looper tasks due within the next 10 ms and moves its clock forward by
            // that much.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // The worker looper is read by reflection from the IntentService's
                    // mServiceLooper field and idled so the intents queued on it are handled.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            try {
                // Gives real background threads wall-clock time to finish and post their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Example: an intent in round 0 resets quiet to 0; if rounds 1 to 5 find nothing,
            // quiet reaches 5 and the loop ends after six rounds.
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /**
     * The user long-presses row `row` of the screen's list and picks the context-menu entry with the
     * title `title`.
     */
    void longPress(Activity screen, int row, int title) {
        // Lays the list out first; without it the RecyclerView has no child at row to press.
        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The long click is expected to open an AlertDialog whose list entries are MenuItems.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // The title must match the string resource's text exactly; the first match wins.
            if (((MenuItem) menu.getItemAtPosition(i)).getTitle().toString().equals(screen.getString(title))) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        // Reached when no entry matches, so a missing or renamed menu entry fails the test here.
        throw new AssertionError("No context-menu entry " + screen.getString(title));
    }

    /**
     * Lays the screen's list out and gives the titles of its rows.
     */
    static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // measure(0, 0) and a fixed 1080 by 1920 layout make the RecyclerView create its row
        // views; only rows that fit that height are returned.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must hold a TextView with id android.R.id.text1 that carries the title.
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }
}

/*
 * Robolectric tests of the two playlist-manager services and the screens that use them. They start
 * LOAD, SAVE, EXPAND and CANCEL intents, then read what the managers announced over local
 * broadcasts, collected in heard as action suffixes with an optional status. setUp sends all
 * non-loopback HTTP through a local socket that accepts and drops every connection, so remote
 * feeds fail and a test can hook the moment a fetch reaches the network. A loopback HttpServer
 * serves a feed where a test needs one. tearDown puts back the JVM-wide proxy selector and closes
 * the sockets.
 */
package com.ralsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Action and broadcast prefixes of the two managers, then the prefix of their intent extras.
     */
    private static final String P17 = "com.ralsavia.Audio536717.PlaylistManager.";
    private static final String P18 = "com.ralsavia.Audio536718.PlaylistManager.";
    private static final String X = "com.ralsavia.PlaylistManager.extra.";
    /**
     * One day in milliseconds, the managers' default age limit for a saved file.
     */
    private static final long DAY = 86400000L;
    /**
     * Synchronized because broadcasts can be recorded off the test thread while the test clears
     * and reads the list.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private Device device;
    private ServerSocket proxy;
    /**
     * Run on the proxy's accept thread for each connection; volatile so a hook set on the test
     * thread is seen there.
     */
    private volatile Runnable onProxyConnect = () -> { };
    private ProxySelector oldSelector;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        device = new Device();
        IntentFilter filter = new IntentFilter();
        // Lets broadcasts that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Five result actions per manager, such as P18 + broadcast.PLAYLIST_SAVED.
        for (String prefix : new String[] {P17, P18}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // Keeps the text after the last dot, plus :STATUS when present;
                // PLAYLIST_NOT_LOADED with status NOT_FOUND becomes PLAYLIST_NOT_LOADED:NOT_FOUND.
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
            }
        }, filter);
        // Off the machine only through a local proxy that lets no one through.
        proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // The thread closes each accepted socket right after the hook, so every proxied request
        // ends with no response.
        Thread thread = new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket socket = proxy.accept()) {
                    onProxyConnect.run();
                } catch (IOException e) {
                    // Any accept failure, including the one caused by tearDown closing the socket,
                    // ends the thread.
                    return;
                }
            }
        });
        // Daemon, so a thread still blocked in accept cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // Saved because the default selector is JVM-wide and must be put back after the test.
        oldSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        // The server exists only in tests that created one.
        ProxySelector.setDefault(oldSelector);
        proxy.close();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test // the fixed list shows its title and the shipped tracks
    public void listShowsShippedTracks() {
        Audio536717 activity = start(Audio536717.class).get();
        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        assertEquals(List.of("Chime", "Evening", "Example Radio"), Device.rows(activity));
    }

    @Test // LOAD → NOT_LOADED → EXPAND → EXPANDED, saved; the next start loads the file while fresh, expands when a day old
    public void expandableListIsExpandedSavedAndReloadedWhileFresh() {
        // First start: with no file the load reports NOT_FOUND, then an expansion and a save
        // follow in that order.
        ActivityController<Audio536718> screen = start(Audio536718.class);
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(List.of("Bell", "Morning", "Example Radio"), Device.rows(screen.get()));
        File file = device.app.getFileStreamPath("Audio536718_playlist.json");
        assertTrue(file.exists());
        close(screen);
        heard.clear();
        // Restarted within a day, the file loads with no expansion and the list is saved again.
        screen = start(Audio536718.class);
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(List.of("Bell", "Morning", "Example Radio"), Device.rows(screen.get()));
        close(screen);
        // A day and a minute old is past the default limit, so the next start reports STALE and
        // expands.
        assertTrue(file.setLastModified(System.currentTimeMillis() - DAY - 60000));
        heard.clear();
        start(Audio536718.class);
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    }

    @Test // Refresh expands again with the spinner on its item until PLAYLIST_EXPANDED or ERROR_EXPANDING
    public void refreshShowsSpinnerUntilExpandedOrError() {
        Audio536718 screen = start(Audio536718.class).get();
        MenuItem refresh = item(screen, R.id.refresh);
        heard.clear();
        // The action view is checked before settle delivers the EXPAND, while the work is still
        // pending.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        device.settle();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(refresh.isActionViewExpanded());
        heard.clear();
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Cleared before settle delivers the queued EXPAND, so the expansion has no list to work
        // from and fails.
        Audio536718_PlaylistManager.setCurrentPlaylist(null);
        device.settle();
        assertEquals(List.of("ERROR:ERROR_EXPANDING"), heard);
        // The error collapses the spinner as well.
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test // shuffle and repeat buttons and menu items change the modes, tint the icons and persist across restarts
    public void shuffleAndRepeatChangeModesTintAndPersist() {
        ActivityController<Audio536717> screen = start(Audio536717.class);
        Activity activity = screen.get();
        AudioService audio = device.service(AudioService.class);
        // The play button's tint marks an active indicator; an indicator that is off must differ
        // from it.
        Object active = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
        assertNotEquals(active, tint(activity, R.id.indicator_shuffle));
        assertNotEquals(active, tint(activity, R.id.indicator_repeat));
        // Tapping the indicator turns shuffle on in the shared AudioService and tints it.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(active, tint(activity, R.id.indicator_shuffle));
        activity.onOptionsItemSelected(item(activity, R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertNotEquals(active, tint(activity, R.id.indicator_shuffle));
        activity.findViewById(R.id.indicator_shuffle).performClick();
        // One tap on repeat moves from off to ONE_TRACK.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(active, tint(activity, R.id.indicator_repeat));
        activity.onOptionsItemSelected(item(activity, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // The new screen's tints and checked menu items must come from the kept modes.
        close(screen);
        activity = start(Audio536717.class).get();
        assertEquals(active, tint(activity, R.id.indicator_shuffle));
        assertEquals(active, tint(activity, R.id.indicator_repeat));
        assertTrue(item(activity, R.id.shuffle_mode_on).isChecked());
        assertTrue(item(activity, R.id.repeat_mode_all).isChecked());
        // audio is the same cached service instance, so these read the modes it kept.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        activity.onOptionsItemSelected(item(activity, R.id.repeat_mode_off));
        // Turning repeat off from the menu drops the active tint.
        assertNotEquals(active, tint(activity, R.id.indicator_repeat));
    }

    @Test // both managers: a missing file is NOT_FOUND; a saved file loads while younger than the age limit (a day by default, 0 = any age)
    public void managersLoadOnlyFreshFiles() throws IOException {
        for (String prefix : new String[] {P17, P18}) {
            // Each manager uses its own file, named after its class, so its first load also finds
            // nothing.
            Class<?> manager = prefix.equals(P17) ? Audio536717_PlaylistManager.class : Audio536718_PlaylistManager.class;
            assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", load(prefix, manager, null));
            save(prefix, manager);
            File file = device.app.getFileStreamPath(manager.getSimpleName() + ".json");
            assertEquals("PLAYLIST_LOADED", load(prefix, manager, null));
            Playlist loaded = prefix.equals(P17) ? Audio536717_PlaylistManager.getCurrentPlaylist() : Audio536718_PlaylistManager.getCurrentPlaylist();
            assertEquals("Example Radio", loaded.getItem(2).title);
            // Index 1 of the saved list keeps its URI.
            assertEquals("https://audio.example.com/music/evening.mp3", loaded.getUri(1));
            long now = System.currentTimeMillis();
            // A day and a minute old fails the default limit.
            assertTrue(file.setLastModified(now - DAY - 60000));
            assertEquals("PLAYLIST_NOT_LOADED:STALE", load(prefix, manager, null));
            // A limit of 0 accepts a file of any age.
            assertEquals("PLAYLIST_LOADED", load(prefix, manager, 0L));
            // 10000 ms old against a 5000 ms limit is stale.
            assertTrue(file.setLastModified(now - 10000));
            assertEquals("PLAYLIST_NOT_LOADED:STALE", load(prefix, manager, 5000L));
            // A modification time an hour in the future is not taken as fresh.
            assertTrue(file.setLastModified(now + 3600000));
            assertEquals("PLAYLIST_NOT_LOADED:STALE", load(prefix, manager, null));
            // A file that is no playlist is a load error, and the manager no longer counts as loading.
            Files.write(file.toPath(), "{".getBytes(StandardCharsets.UTF_8));
            // A limit of 0 removes the age check, so the unparseable content is what causes
            // ERROR_LOADING.
            assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", load(prefix, manager, 0L));
        }
    }

    @Test // expansion: one REMOTE track per enclosure of a 127.0.0.1 feed, with title and description; a failing feed is skipped
    public void expanderAddsEpisodesAndSkipsFailingFeed() throws IOException {
        // Three items: two with an enclosure and one without, which must yield no track.
        byte[] rss = ("<rss version=\"2.0\"><channel><title>Show</title>"
                + "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Two</title><description>Second</description><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        // Port 0 on loopback, so requests skip the proxy; only /feed.xml has a handler, so
        // /gone.xml fails.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // The length is sent up front and the body is exactly the feed's bytes.
            exchange.sendResponseHeaders(200, rss.length);
            exchange.getResponseBody().write(rss);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Parallel arrays give file, title, description and type per entry; asset and stream
        // entries pass through, each podcast entry is replaced by its feed's episodes.
        Playlist playlist = new Playlist.PlaylistExpander("id", "Podcasts").expand(
                new String[] {"audio/bell.wav", base + "/feed.xml", base + "/gone.xml", "http://radio.example.com:8000/"},
                new String[] {"Bell", "Feed", "Gone", "Radio"}, new String[] {"b", "f", "g", "r"},
                new String[] {"asset", "podcast", "podcast", "stream"}).toPlaylist();
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            tracks.add(item.title + "/" + item.description + "/" + item.trackType + "/" + item.uri);
        }
        // Episodes take the items' titles and descriptions and are REMOTE; types come out
        // upper-case and the order follows the inputs.
        assertEquals(List.of("Bell/b/ASSET/audio/bell.wav", "One/First/REMOTE/http://127.0.0.1/1.mp3",
                "Two/Second/REMOTE/http://127.0.0.1/2.mp3", "Radio/r/STREAM/http://radio.example.com:8000/"), tracks);
        assertEquals("id", playlist.playlistId);
    }

    @Test // CANCEL stops an expansion that is fetching its feed, and a load it reaches before the load ends
    public void cancelStopsExpansionAndLoad() {
        // The cached instance, so settle idles its worker looper.
        Audio536718_PlaylistManager manager = device.service(Audio536718_PlaylistManager.class);
        // The hook fires when the expansion's feed request reaches the dropping proxy, so CANCEL
        // arrives on the proxy thread while the fetch is under way; start id 99 is arbitrary.
        onProxyConnect = () -> manager.onStartCommand(new Intent(P18 + "action.CANCEL", null, device.app, Audio536718_PlaylistManager.class), 0, 99);
        // The refresh test shows an expansion fails with no current list, so one is set first.
        Audio536718_PlaylistManager.setCurrentPlaylist(playlist());
        // Resource ids name the parallel track arrays; SAVE_AFTER_EXPANDING would write x.json if
        // the expansion finished.
        device.app.startService(new Intent(P18 + "action.EXPAND", null, device.app, Audio536718_PlaylistManager.class)
                .putExtra(X + "FILES_RES_ID", R.array.Audio536718_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio536718_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio536718_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio536718_track_types)
                .putExtra(X + "FILENAME", "x.json").putExtra(X + "SAVE_AFTER_EXPANDING", true));
        device.settle();
        // Only the cancellation is reported, and x.json is never written.
        assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), heard);
        assertFalse(device.app.getFileStreamPath("x.json").exists());
        save(P17, Audio536717_PlaylistManager.class);
        heard.clear();
        Audio536717_PlaylistManager loader = device.service(Audio536717_PlaylistManager.class);
        // Both go straight to onStartCommand before settle, so the CANCEL comes in before the LOAD
        // can end.
        loader.onStartCommand(Audio536717_PlaylistManager.createLoadIntent(device.app, "Audio536717_PlaylistManager.json"), 0, 1);
        loader.onStartCommand(new Intent(P17 + "action.CANCEL", null, device.app, Audio536717_PlaylistManager.class), 0, 2);
        device.settle();
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), heard);
        // An EXPAND after the CANCEL, with no expansion for it to stop, ends cancelled with one broadcast.
        Audio536718_PlaylistManager fresh = Robolectric.buildService(Audio536718_PlaylistManager.class).create().get();
        fresh.onStartCommand(new Intent(P18 + "action.CANCEL", null, device.app, Audio536718_PlaylistManager.class), 0, 1);
        heard.clear();
        fresh.onHandleIntent(new Intent(P18 + "action.EXPAND", null, device.app, Audio536718_PlaylistManager.class));
        device.settle();
        assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), heard);
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type) {
        // setup brings the screen to resumed; settle then runs its start intents and the managers'
        // work, so heard is complete on return.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        device.settle();
        return controller;
    }

    private void close(ActivityController<?> controller) {
        // Takes the screen to destroyed, then settles any intents that the teardown starts.
        controller.pause().stop().destroy();
        device.settle();
    }


    private static MenuItem item(Activity activity, int id) {
        // Looked up in the toolbar's menu, the one the screen shows.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static Object tint(Activity activity, int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    /**
     * A list from the Audio536717 resource arrays with id test, used wherever a manager needs a
     * current list.
     */
    private Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(device.app).withTracks(device.app, R.array.Audio536717_track_files,
                R.array.Audio536717_track_titles, R.array.Audio536717_track_descriptions, R.array.Audio536717_track_types);
        builder.playlistId = "test";
        return builder.build();
    }

    private void save(String prefix, Class<?> manager) {
        // Both managers' current lists are set, since the SAVE may go to either.
        Audio536717_PlaylistManager.setCurrentPlaylist(playlist());
        Audio536718_PlaylistManager.setCurrentPlaylist(playlist());
        device.app.startService(new Intent(prefix + "action.SAVE", null, device.app, manager)
                .putExtra(X + "FILENAME", manager.getSimpleName() + ".json"));
        device.settle();
    }

    private String load(String prefix, Class<?> manager, Long maxAge) {
        heard.clear();
        Intent intent = new Intent(prefix + "action.LOAD", null, device.app, manager).putExtra(X + "FILENAME", manager.getSimpleName() + ".json");
        // With no MAX_AGE_MILLISECS extra the manager falls back to its default limit.
        if (maxAge != null) {
            intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        }
        device.app.startService(intent);
        device.settle();
        // Every broadcast from this LOAD, comma-joined, such as PLAYLIST_NOT_LOADED:STALE.
        return String.join(",", heard);
    }
}

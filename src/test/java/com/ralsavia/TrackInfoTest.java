/*
 * Checks the track information dialog for each kind of track: tags read from a bundled asset or a
 * web file through the shadow metadata retriever, and a live stream whose status page is fetched
 * from a local HTTP server. Dialog 3 is the progress spinner and dialog 2 is the info dialog;
 * shown flattens the info dialog's rows into one string once the spinner is gone. Server lookups
 * are counted across threads, and a latch can hold the handler so a test can cancel while a
 * request is in flight. stop releases the latch, stops the server and resets the data source
 * state, so no test affects the next.
 */
package com.ralsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.Uninterruptibles;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected multi-line status text uses the platform separator, matching what the screen
     * produces.
     */
    private static final String NL = System.lineSeparator();
    private final Device device = new Device();
    /**
     * Incremented on the server's thread after each response and read on the test thread, hence
     * atomic.
     */
    private final AtomicInteger lookups = new AtomicInteger();
    /**
     * Awaited only when hold is set; counted down by the test or in stop, so a held handler does
     * not sit out its full timeout.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ActivityController<Audio536717> controller;
    private Audio536717 activity;
    private HttpServer server;
    private String streamUrl;
    /**
     * Read by the server's handler thread; tests set it before serve starts the server.
     */
    private boolean hold;

    @Before
    public void start() {
        // An asset's descriptor is keyed by its offset in the apk, which names the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The controller is kept so infoDialogSurvivesRotation can recreate the screen.
        controller = Robolectric.buildActivity(Audio536717.class).setup();
        activity = controller.get();
        device.settle();
    }

    @After
    public void stop() {
        // Frees any handler still waiting on the latch before the server is stopped.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
        // Undoes the descriptor transform set in start.
        DataSource.reset();
    }

    @Test
    public void bundledAssetShowsItsTags() throws Exception {
        // Opening the asset the same way the screen does lets its offset produce the key the
        // screen will look up.
        AssetFileDescriptor chime = activity.getAssets().openFd("audio/chime.wav");
        DataSource source = DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), chime.getLength());
        chime.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime Tag");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells Inc");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        device.longPress(activity, 0, R.string.audio_context_menu_track_info);
        // The spinner is up right after the long-press, before settle lets the lookup finish.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        device.settle();
        // Rows run title, artist, album, year, status, description; all four tags show, and the
        // status row is hidden for a file.
        assertEquals("Chime Tag|Bells Inc|Rings|2001|-|A short chime bundled with the app.|", shown());
    }

    @Test
    public void remoteFileShowsItsTagsAndTheItemTitleForAMissingOne() {
        // Only artist and year are tagged, so the title row falls back to the item title Evening
        // and the album row is hidden.
        tagEvening();
        device.longPress(activity, 1, R.string.audio_context_menu_track_info);
        device.settle();
        assertEquals("Evening|Dusk|-|1999|-|A song downloaded from the web.|", shown());
    }

    @Test
    public void podcastScreenShowsArtistAndAlbumInTheirRows() {
        // Tags are keyed by the Morning URL, which is row 1 on this screen.
        DataSource source = DataSource.toDataSource("https://audio.example.com/music/morning.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Light");
        Audio536718 podcasts = Robolectric.buildActivity(Audio536718.class).setup().get();
        device.settle();
        device.longPress(podcasts, 1, R.string.audio_context_menu_track_info);
        device.settle();
        assertEquals("Morning|Dawn|Light|-|-|A song downloaded from the web.|", shown(podcasts));
    }

    @Test
    public void liveStreamShowsTheShoutcastStatus() throws Exception {
        // A single status line of seven comma-separated fields: the expected text takes field 1 as
        // listeners, 2 (here 1) as Online, 3 as peak, 4 as max, 5 as unique, 6 as bitrate, and the
        // rest as the song, keeping its commas and decoding &amp;.
        serve(200, "text/html", "<html><body>12,1,30,100,9,128,Duo - Song, Part 2 &amp; more</body></html>");
        device.longPress(activity, 2, R.string.audio_context_menu_track_info);
        // The lookup does not finish within the long-press, so the test waits for the server to
        // answer before settling.
        awaitLookup();
        // The title row stacks the item title, a blank line and the current song.
        assertEquals("Example Radio" + NL + NL + "Duo - Song, Part 2 & more|-|-|-|Online" + NL + "Listeners: 12 (9 unique)" + NL
                + "Peak listeners: 30" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps|A live radio stream.|", shown());
    }

    @Test
    public void failedStatusPageShowsToastAndIsNotAskedAgain() throws Exception {
        // A page that is no status line (-3) and an HTTP error (-1).
        for (int status : new int[]{200, 404}) {
            // Each pass starts a new server, because the previous one is stopped at the end of its
            // pass.
            serve(status, "text/html", "<html><body>Server busy</body></html>");
            device.longPress(activity, 2, R.string.audio_context_menu_track_info);
            awaitLookup();
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getDialogById(3));
            Dialog info = shadowOf(activity).getDialogById(2);
            assertTrue(info == null || !info.isShowing());
            // After a failed lookup the URL is remembered in lastBadUrl: a toast is shown, the
            // spinner is closed and the info dialog stays closed.
            assertEquals(streamUrl, activity.lastBadUrl);
            // A second request for the remembered URL skips the network: the dialog opens at once
            // with its status row hidden, and the server count stays at 1.
            device.longPress(activity, 2, R.string.audio_context_menu_track_info);
            device.settle();
            assertEquals("Example Radio|-|-|-|-|A live radio stream.|", shown());
            assertEquals(1, lookups.get());
            // Dismissed so that the next pass's check of dialog 2 starts from a closed dialog.
            shadowOf(activity).getDialogById(2).dismiss();
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheSpinnerCancelsTheLookup() throws Exception {
        // Set before serve, so the handler blocks on the latch until it is released.
        hold = true;
        serve(200, "text/html", "<body>1,1,1,1,1,1,x</body>");
        device.longPress(activity, 2, R.string.audio_context_menu_track_info);
        // Captured now, because cancelling the spinner clears trackInfoTask.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) activity.trackInfoTask;
        shadowOf(activity).getDialogById(3).cancel();
        device.settle();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        // Letting the held request finish after the cancel shows its late result is dropped: no
        // spinner, no info dialog, no toast.
        release.countDown();
        awaitLookup();
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void infoDialogSurvivesRotation() {
        tagEvening();
        device.longPress(activity, 1, R.string.audio_context_menu_track_info);
        device.settle();
        // recreate destroys and rebuilds the activity; the new instance has to fill the info
        // dialog again without a new long-press.
        activity = controller.recreate().get();
        device.settle();
        // The framework re-shows a managed dialog after a rotation; Robolectric's ShadowActivity keeps none.
        activity.showDialog(2);
        assertEquals("Evening|Dusk|-|1999|-|A song downloaded from the web.|", shown());
    }

    @Test
    public void spinnerRestoredBeforeThePlaylistReloadsStillReadsTheAsset() {
        ActivityController<Audio536718> podcasts = Robolectric.buildActivity(Audio536718.class).setup();
        device.settle();
        device.longPress(podcasts.get(), 0, R.string.audio_context_menu_track_info);
        // Recreated right after the long-press, while the spinner is up and before settle has run
        // any pending work.
        Audio536718 restored = podcasts.recreate().get();
        // The framework restores the managed spinner while the expandable list is still loading.
        restored.showDialog(3);
        device.settle();
        // Row 0 of Audio536718 is the bundled Bell; it has no tags, so only the title and
        // description rows show.
        assertEquals("Bell|-|-|-|-|A bell bundled with the app.|", shown(restored));
    }

    /**
     * Tags Evening with an artist and a year, keyed by its URL with an empty header map; two tests
     * use it.
     */
    private static void tagEvening() {
        DataSource source = DataSource.toDataSource("https://audio.example.com/music/evening.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dusk");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private String shown() {
        return shown(activity);
    }

    /** The info dialog's rows, the text of each or "-" for a hidden row, once the spinner is gone. */
    private static String shown(Activity screen) {
        // Fails while the spinner is still up, so callers must settle or await the lookup first.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        StringBuilder rows = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView row = dialog.findViewById(id);
            // Hidden rows read as "-", e.g. a file's status row.
            rows.append(row.getVisibility() == View.VISIBLE ? row.getText() : "-").append('|');
        }
        return rows.toString();
    }

    /** Serves /7.html on 127.0.0.1, held until released if hold is set, and points the screen's stream at it. */
    private void serve(int status, String type, String body) throws Exception {
        // Reset for each server, so each pass of a loop counts only its own requests.
        lookups.set(0);
        // Port 0 lets the system pick a free port, which is read back for streamUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Waits at most five seconds, so a test that never releases the latch still ends.
            if (hold) {
                Uninterruptibles.awaitUninterruptibly(release, 5, TimeUnit.SECONDS);
            }
            // A Shoutcast server sends the stream itself to anything but a browser.
            boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla/");
            exchange.getResponseHeaders().set("Content-Type", browser ? type : "audio/mpeg");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            // Counted after the body is written and the exchange closed, so awaitLookup only
            // returns once the response is complete.
            lookups.incrementAndGet();
        });
        server.start();
        // The URL holds only the root path; since the handler serves /7.html, the screen must add
        // that path when it asks for the status page.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Reads the private playlist field by reflection and points row 2, the live stream, at
        // this server.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.getItem(2).uri = streamUrl;
    }

    private void awaitLookup() throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds, then settles whether or not a request
        // arrived, so work posted back to the main thread gets run.
        for (int i = 0; i < 200 && lookups.get() == 0; i++) {
            Thread.sleep(10);
        }
        device.settle();
    }
}

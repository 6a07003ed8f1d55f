/*
 * Exercises AudioCacheService and its helper services under Robolectric against a local HttpServer
 * that counts requests and can stall one response. setUp points the service at CURRENT and records
 * its cache broadcasts. Tests start downloads, deletes and saves, let the device settle, then
 * check item state, files on disk, a fresh reload of the cache file, and which broadcasts and
 * foreground notifications occurred. Tests that must stop a helper part-way start its intents by
 * hand, and use named pipes so the test decides when each read or write ends.
 */
package com.ralsavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The cache file that setUp makes current; reload(CURRENT) reads what has actually been
     * written to it.
     */
    private static final String CURRENT = "audio_cache.dat";
    private static final String PREFIX = "com.ralsavia.AudioCache.broadcast.";
    /**
     * 20000 bytes in every response, so a download's file contents can be compared byte for byte.
     */
    private static final byte[] BODY = new byte[20000];
    /**
     * Counts requests that reach the server, which shows whether a download really went over the
     * network.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Opened once the stalled response has sent its first 100 bytes.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the stalled response until the test lets it finish; tearDown opens it, so no handler
     * stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Written on the server thread and read on the test thread, so it is volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private Device device;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free loopback port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Paths ending in .html are answered as text/html, which the cache must refuse; all
            // other paths are answered as audio/mpeg.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A /slow path sends 100 bytes, flushes them, signals requested, then waits up to
                // 5 s for release before sending the rest.
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    out.write(BODY, 0, 100);
                    out.flush();
                    requested.countDown();
                    release.await(5, TimeUnit.SECONDS);
                    out.write(BODY, 100, BODY.length - 100);
                } else {
                    out.write(BODY);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        device = new Device();
        cache = device.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        // The filter lists CATEGORY_DEFAULT so that it matches broadcasts that carry this
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        cache.setCurrentFile(CURRENT);
        device.settle();
        // Broadcasts caused by setting up the current file are cleared, so each test sees only its
        // own.
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        release.countDown();
        // A delay of 0 stops the server immediately.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Reads the file into a new map that the service does not share, so the test sees what is on
     * disk rather than what is in memory.
     */
    private AudioCacheMap reload(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.load(device.app, filename, new DownloadCanceller());
        return map;
    }

    private boolean broadcast(String action) {
        return broadcasts.stream().anyMatch(i -> (PREFIX + action).equals(i.getAction()));
    }

    /**
     * Asserts that the download was accepted, then settles, so the download has finished before
     * the test checks its results.
     */
    private String download(String path) {
        String uri = url(path);
        assertTrue(cache.download(uri, false, false, null));
        device.settle();
        return uri;
    }

    /** Hands the next started intent to FileDownloader at once, without waiting for its worker. */
    private void deliverToDownloader() {
        Intent next = shadowOf(device.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), next.getComponent().getClassName());
        device.service(FileDownloader.class).onStartCommand(next, 0, 0);
    }

    @Test
    public void downloadLandsInCacheDirectoryAndCacheFileIsSaved() throws IOException {
        String uri = download("/music/evening.mp3");
        CacheItem item = cache.getItem(uri);
        assertTrue(item.saved);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        File file = new File(cache.getFilePath(uri));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertEquals("audio/*", accept);
        assertTrue(broadcast("DOWNLOADED"));
        CacheItem saved = reload(CURRENT).getItem(uri);
        assertTrue(saved.saved);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, saved.state);
        assertEquals(file.getName(), saved.fileName);
        // No foreground notification is left once the download is done.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void htmlResponseIsRefusedWithError() {
        // The text/html content type makes the download end in ERROR. The FILE extra of the ERROR
        // broadcast names that content type, and no file is kept.
        String uri = download("/page.html");
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(broadcasts.stream().anyMatch(i -> (PREFIX + "ERROR").equals(i.getAction())
                && i.getStringExtra("com.ralsavia.extra.FILE").contains("text/html")));
        assertFalse(cache.isPending(uri));
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws InterruptedException {
        String uri = url("/slow.mp3");
        assertTrue(cache.download(uri, false, false, null));
        // The download is handed to FileDownloader directly, so that the cancel can arrive while
        // it is still running.
        deliverToDownloader();
        // Waiting here ensures that the first 100 bytes have been sent before the cancel.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        cache.cancelDownload(uri);
        // cancelDownload starts another FileDownloader intent, which is delivered the same way.
        deliverToDownloader();
        // Lets the stalled response finish, so the download's worker can see the cancel and end.
        release.countDown();
        device.settle();
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertFalse(cache.isPending(uri));
    }

    @Test
    public void downloadFinishingAfterFileChangeIsWrittenToItsOwnFile() throws IOException {
        String uri = url("/music/evening.mp3");
        assertTrue(cache.download(uri, false, false, null));
        // The switch happens before the download has run, so its result must still reach the file
        // that was current when it started.
        cache.setCurrentFile("other.dat");
        device.settle();
        // The new current map does not have the item; only reload(CURRENT) shows it, as downloaded
        // and saved.
        assertFalse(cache.hasItem(uri));
        CacheItem item = reload(CURRENT).getItem(uri);
        assertTrue(item.saved);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(new File(cache.getFilePath(item.fileName)).exists());
        assertTrue(broadcast("DOWNLOADED"));
    }

    @Test
    public void deleteActionRemovesFileAndResetsItem() {
        String uri = download("/music/evening.mp3");
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        device.app.startService(new Intent("com.ralsavia.AudioCache.action.DELETE", null, device.app, AudioCacheService.class)
                .putExtra("com.ralsavia.extra.FROM_URI", uri));
        device.settle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.CacheItemState.READY, cache.getItem(uri).state);
        assertTrue(broadcast("DELETED"));
        // A delete whose result comes after the service has ended still resets the item in its map.
        download("/music/evening.mp3");
        // The map is fetched before onDestroy, so it can be checked after the service has ended.
        AudioCacheMap map = AudioCacheService.getCache(CURRENT);
        assertTrue(cache.deleteCachedFile(uri));
        cache.onDestroy();
        device.settle();
        assertFalse(map.isCached(uri));
    }

    // A change made while its file is being saved is still unsaved, so the next save takes it.
    @Test
    public void changeDuringSaveIsSavedNext() throws IOException {
        String late = url("/late.mp3");
        // Makes a change, so the first save has something to write.
        cache.setItemState(url("/early.mp3"), CacheItem.CacheItemState.READY);
        Intent save = new Intent("com.ralsavia.AudioCache.action.SAVE_CACHE", null, device.app, AudioCacheService.class);
        cache.onStartCommand(save, 0, 1);
        // Lets the service pass the save to AudioCacheSaver, whose intent is then run by hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        AudioCacheSaver saver = device.service(AudioCacheSaver.class);
        saver.onStartCommand(shadowOf(device.app).getNextStartedService(), 0, 1);
        // mServiceLooper is the IntentService worker's looper. Idling it runs the first save to
        // its end before the late change is made.
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        cache.setItemState(late, CacheItem.CacheItemState.READY);
        // Delivers the first save's result, which must not mark the late change as saved.
        shadowOf(Looper.getMainLooper()).idle();
        // ONLY_IF_CHANGED would skip the second save if the late change were wrongly counted as
        // saved.
        cache.onStartCommand(save.putExtra("com.ralsavia.extra.ONLY_IF_CHANGED", true), 0, 2);
        device.settle();
        assertTrue(reload(CURRENT).hasItem(late));
    }

    // Saves started together keep the saver in the foreground until the last is done; a start without
    // extras ends in ERROR, and a CANCEL is taken for no save. Cache files that are pipes let the test
    // decide when each save ends.
    @Test
    public void saverStaysInForegroundForQueuedSavesAndTakesNoCancelForASave() throws Exception {
        List<String> heard = heard("com.ralsavia.AudioCacheSaver.broadcast.");
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        // The worker looper is taken so its thread can be watched and idled.
        Looper worker = ReflectionHelpers.getField(saver, "mServiceLooper");
        File[] files = {pipe("a.dat"), pipe("b.dat")};
        for (File file : files) {
            // Each pipe's name is registered with an empty map, so the saver has a map to write
            // into that file.
            AudioCacheService.registerCache(file.getName(), new AudioCacheMap());
            saver.onStartCommand(new Intent(device.app, AudioCacheSaver.class).putExtra("com.ralsavia.extra.FILENAME", file.getName()), 0, 1);
        }
        for (int i = 0; i < files.length; i++) {
            // The save blocks opening its pipe until drain reads it. Meanwhile the foreground
            // notification must still be shown, even after the first SAVED has arrived.
            awaitWriting(worker.getThread(), heard, i);
            assertNotNull(shadowOf(saver).getLastForegroundNotification());
            drain(files[i]);
        }
        shadowOf(worker).idle();
        // Once both saves are done, the saver has left the foreground.
        assertNull(shadowOf(saver).getLastForegroundNotification());
        saver.onStartCommand(new Intent(device.app, AudioCacheSaver.class), 0, 3);
        saver.onStartCommand(new Intent("com.ralsavia.AudioCacheSaver.action.CANCEL", null, device.app, AudioCacheSaver.class), 0, 4);
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Two SAVED results followed by only one ERROR shows that the CANCEL produced no result.
        assertEquals(List.of("SAVED", "SAVED", "ERROR"), heard);
    }

    // The updater's end during its load or its save is a CANCELLED result, and after a cancelled load
    // nothing is written. Its cache file is a pipe, so that the test decides when each ends.
    @Test
    public void updaterEndingMidWayReportsCancelled() throws Exception {
        List<String> heard = heard("com.ralsavia.AudioCacheUpdater.broadcast.");
        for (boolean duringSave : new boolean[] {false, true}) {
            // Each pass uses its own pipe name, "false.dat" or "true.dat".
            File file = pipe(duringSave + ".dat");
            AudioCacheUpdater updater = Robolectric.buildService(AudioCacheUpdater.class).create().get();
            // onHandleIntent is run on a thread the test owns, so the test can end the updater
            // while the call is still blocked.
            Thread worker = new Thread(() -> updater.onHandleIntent(new Intent("com.ralsavia.AudioCacheUpdater.action.SET_DOWNLOADED")
                    .putExtra("com.ralsavia.extra.AUDIO_CACHE_FILENAME", file.getName())
                    .putExtra("com.ralsavia.extra.KEY", url("/a.mp3")).putExtra("com.ralsavia.extra.PATH", "/a.mp3")));
            // A daemon thread cannot keep the JVM alive if it stays stuck.
            worker.setDaemon(true);
            worker.start();
            // Opening the pipe for writing waits until the updater opens it for its load.
            try (OutputStream out = new FileOutputStream(file)) {
                // An empty map is a count of 0 in four bytes; the load waits for the last one.
                out.write(new byte[3]);
                out.flush();
                if (!duringSave) {
                    // Here the updater is ended while its load still waits for the last byte.
                    updater.onDestroy();
                }
                out.write(0);
            }
            if (duringSave) {
                // Here the load has finished, and the updater is ended while it is opening or
                // writing its save. drain then lets that save end.
                awaitWriting(worker, heard, 0);
                updater.onDestroy();
                drain(file);
            }
            worker.join(5000);
            // The updater must have returned within 5 s and not stayed blocked.
            assertFalse(worker.isAlive());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("CANCELLED"), heard);
            heard.clear();
        }
    }

    private File pipe(String name) throws Exception {
        File file = new File(device.app.getFilesDir(), name);
        // mkfifo must exit with 0, so this test needs that command on the machine that runs it.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    private static void drain(File pipe) throws IOException {
        try (InputStream in = new FileInputStream(pipe)) {
            // Reads until the writer closes the pipe, which lets the blocked write finish.
            in.transferTo(OutputStream.nullOutputStream());
        }
    }

    /** Waits until the worker has sent `sent` results and is writing its next file. */
    private static void awaitWriting(Thread worker, List<String> heard, int sent) throws InterruptedException {
        // A FileOutputStream frame on the worker's stack means it is opening or writing a file.
        // Idling the main looper delivers the broadcasts into heard while the loop polls every 10
        // ms.
        while (heard.size() < sent || Arrays.stream(worker.getStackTrace()).noneMatch(f -> f.getClassName().equals(FileOutputStream.class.getName()))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The last part of each action that the helper service's broadcasts with this prefix carry. */
    private List<String> heard(String prefix) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after the prefix is kept, such as "SAVED".
                heard.add(intent.getAction().substring(prefix.length()));
            }
        }, filter);
        return heard;
    }

    @Test
    public void screenMergesItsOldCacheFileIntoCurrentAndDeletesIt() throws IOException {
        String uri = "https://audio.example.com/music/old.mp3";
        AudioCacheMap old = new AudioCacheMap();
        // A path and the saved flag make the item count as cached once it has been merged.
        old.setPath(uri, old.createPath(uri));
        old.setSaved(uri, true);
        old.save(device.app, "Audio536717_cache.dat", new DownloadCanceller());
        // Starting Audio536717 must merge its own cache file into CURRENT and delete that file.
        Robolectric.buildActivity(Audio536717.class).setup();
        device.settle();
        assertTrue(cache.isCached(uri));
        assertFalse(device.app.getFileStreamPath("Audio536717_cache.dat").exists());
    }

    // On each start the podcast screen's sync task unmarks a saved track whose file is gone and saves a finished download.
    @Test
    public void podcastScreenSyncsItsTracksWithTheCache() throws IOException {
        // External storage is marked as mounted for the sync task.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String uri = "https://audio.example.com/music/morning.mp3";
        ActivityController<Audio536718> screen = Robolectric.buildActivity(Audio536718.class).setup();
        device.settle();
        // The track is marked as saved with no file behind it, so the next start must unmark it.
        cache.setItemSaved(uri, true);
        screen.pause().stop().start().resume();
        device.settle();
        assertFalse(cache.isCached(uri));
        AudioCacheMap map = AudioCacheService.getCache(CURRENT);
        map.setPath(uri, map.createPath(uri));
        String path = cache.getFilePath(uri);
        new File(path).getParentFile().mkdirs();
        // Writes the audio where the cache expects it, so the next start finds a finished download
        // to save.
        Files.write(new File(path).toPath(), BODY);
        cache.setItemState(uri, CacheItem.CacheItemState.DOWNLOADED);
        screen.pause().stop().start().resume();
        device.settle();
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void autoplayDownloadSendsItsPendingIntentWhenDone() {
        PendingIntent autoplay = PendingIntent.getBroadcast(device.app, 7,
                new Intent("com.ralsavia.test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(cache.download(url("/music/evening.mp3"), false, true, autoplay));
        // Nothing is broadcast until the download has run.
        assertTrue(shadowOf(device.app).getBroadcastIntents().isEmpty());
        device.settle();
        assertEquals("com.ralsavia.test.AUTOPLAY", shadowOf(device.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void pendingOrCachedUriIsNotDownloadedAgainUnlessItsFileIsGone() {
        String uri = url("/music/evening.mp3");
        assertTrue(cache.download(uri, false, false, null));
        // The second request is accepted while the first is still pending, but it does not add a
        // second download.
        assertTrue(cache.download(uri, false, false, null));
        device.settle();
        assertEquals(1, hits.get());
        download("/music/evening.mp3");
        assertEquals(1, hits.get());
        // A cached uri gets READY and ALREADY_IN_CACHE without going to the server again.
        assertEquals(CacheItem.CacheItemState.READY, cache.getItem(uri).state);
        assertTrue(broadcast("ALREADY_IN_CACHE"));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        // Once the file is deleted, the same uri is downloaded again and the hit count rises to 2.
        assertTrue(new File(cache.getFilePath(uri)).delete());
        download("/music/evening.mp3");
        assertEquals(2, hits.get());
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getItem(uri).state);
    }

    @Test
    public void noNetworkQueuesNothing() {
        // The active network is reported as DISCONNECTED, so download must return false and create
        // no item.
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.DISCONNECTED));
        String uri = url("/music/evening.mp3");
        assertFalse(cache.download(uri, false, false, null));
        device.settle();
        assertEquals(0, hits.get());
        assertFalse(cache.hasItem(uri));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void missingCacheFileIsFlaggedAndNotLoadedAgain() {
        // The missing file still starts AudioCacheLoader once. After that load no broadcast is
        // sent, and a second call starts no service.
        cache.mergeAndDelete("gone.dat");
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(device.app).peekNextStartedService().getComponent().getClassName());
        device.settle();
        assertTrue(broadcasts.isEmpty());
        cache.mergeAndDelete("gone.dat");
        assertNull(shadowOf(device.app).peekNextStartedService());
    }
}

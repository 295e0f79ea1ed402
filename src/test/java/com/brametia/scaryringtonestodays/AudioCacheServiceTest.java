/*
 * A local HTTP server on a free port serves fixed responses for four paths, and each test drives
 * AudioCacheService with start intents, then checks its map and its broadcasts. Robolectric does
 * not run the services the cache starts: next takes the next started intent, and the test builds
 * FileDownloader, AudioCacheSaver or AudioCacheLoader itself and calls onHandleIntent. idle then
 * drains the main looper so that work posted to the main thread runs before the assertions. The
 * server is stopped after each test.
 */
package com.brametia.scaryringtonestodays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** AudioCacheService started with its intents; the services it starts are run as Android would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every response carries these bytes, and a downloaded file must match them byte for byte.
     */
    private static final byte[] BODY = {'O', 'g', 'g', 'S', 0, 2, 0, 0};
    /**
     * The slow path counts down requested once its first chunk is out, then waits up to five
     * seconds on release before sending the rest.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts only the requests answered by respond; the slow path is not counted.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.ogg", exchange -> respond(exchange, 200, "audio/ogg"));
        server.createContext("/gone.ogg", exchange -> respond(exchange, 500, "audio/ogg"));
        server.createContext("/page.ogg", exchange -> respond(exchange, 200, "text/html; charset=utf-8"));
        server.createContext("/slow.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // Length 0 makes the response chunked with no set length, so the client's read stays
            // open until the exchange closes.
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            out.write(BODY);
            out.flush();
            requested.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
                out.write(BODY);
            } catch (InterruptedException | IOException e) {
                // the client has gone
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void respond(HttpExchange exchange, int code, String type) throws IOException {
        requests.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed length, so the client gets the whole body and then the end of the stream.
        exchange.sendResponseHeaders(code, BODY.length);
        exchange.getResponseBody().write(BODY);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent intent(String action, String key, String value) {
        return new Intent(action, null, app, AudioCacheService.class).putExtra(key, value);
    }

    /**
     * Creates the service and hands it the intent as its first start command, with no flags and
     * start id 1.
     */
    private AudioCacheService start(String action, String key, String value) {
        return Robolectric.buildService(AudioCacheService.class, intent(action, key, value))
                .create().startCommand(0, 1).get();
    }

    /**
     * Runs what is queued on the main looper, such as broadcasts and posted callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The intent of the next started service, parcelled as on its way through the system.
    private Intent next() {
        final Intent started = shadowOf(app).getNextStartedService();
        final Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // The extras are read with the test's class loader so the app's own parcelable types can
        // be rebuilt.
        intent.setExtrasClassLoader(getClass().getClassLoader());
        parcel.recycle();
        return intent;
    }

    private void runDownloader() {
        final Intent intent = next();
        // onHandleIntent runs on the test thread, so the download is over before idle delivers
        // what it sent.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private List<String> statuses(String uri) {
        final List<String> statuses = new ArrayList<>();
        // Keeps the status names sent for this URI, in the order they were broadcast.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (AudioCacheService.ACTION_STATUS_CHANGE.equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE)))
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
        return statuses;
    }

    private Intent lastSent(String action) {
        // The most recent broadcast with the action, or null when none was sent.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                last = intent;
        return last;
    }

    @Test
    public void downloadFetchesIntoTheCacheFolderThenReportsAlreadyInCache() throws IOException {
        final String uri = url("/a.ogg");
        final AudioCacheService cache = start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROMURI, uri);
        runDownloader();

        // Each of the three statuses is broadcast once, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(cache.getItem(uri).downloaded);
        final File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.getCacheFolder()), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        // A second download of a cached URI starts no downloader and only reports that it is
        // already cached.
        cache.onStartCommand(intent(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROMURI, uri), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(uri, lastSent(AudioCacheService.ACTION_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_FROMURI));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));

        // An item no longer marked downloaded whose file is still there keeps that file.
        cache.setDownloaded(uri, false);
        cache.onStartCommand(intent(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROMURI, uri), 0, 3);
        runDownloader();
        // The count of 1 shows the second downloader made no request.
        assertEquals(1, requests.get());
        assertTrue(cache.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
    }

    @Test
    public void serverErrorOrUnacceptableTypeEndsInErrorAndNoNetworkQueuesNothing() {
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // One path answers 500 and the other serves HTML with status 200; both must end in ERROR
        // with no file left behind.
        for (String path : new String[] {"/gone.ogg", "/page.ogg"}) {
            final String uri = url(path);
            cache.onStartCommand(intent(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROMURI, uri), 0, 1);
            runDownloader();
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(uri));
            assertFalse(cache.getItem(uri).downloaded);
            assertFalse(new File(cache.getFilePath(uri)).exists());
            final Intent error = lastSent(AudioCacheService.ACTION_ERROR);
            assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(path.equals("/gone.ogg") ? "500" : "text/html"));
        }

        // With no active network, startDownload returns false without queuing anything or adding
        // the item.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final String uri = url("/a.ogg");
        assertFalse(cache.startDownload(uri, false, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.hasItem(uri));
    }

    @Test
    public void cancellingADownloadEndsInCancelled() throws InterruptedException {
        final String uri = url("/slow.ogg");
        final AudioCacheService cache = start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROMURI, uri);
        final Intent intent = next();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        // The slow response blocks the download, so it runs on its own thread while the test
        // cancels it.
        final Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        // Waits until the server has sent the first chunk, so the download is under way before its
        // status is checked.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getStatus(uri));

        cache.cancelDownload(uri);
        // The cancel reaches the downloader as its next start command, on the same instance the
        // worker thread is using, before the server is released.
        downloader.onStartCommand(next(), 0, 2);
        // Lets the server finish writing so the worker's blocked read returns.
        release.countDown();
        worker.join(5000);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(cache.getItem(uri).downloaded);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        final String uri = url("/a.ogg");
        final AudioCacheService cache = start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROMURI, uri);
        runDownloader();
        final String path = cache.getFilePath(uri);
        assertTrue(new File(path).exists());

        // AsyncTask background work now runs on the calling thread, so the delete is complete once
        // idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cache.onStartCommand(intent(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROMURI, uri), 0, 2);
        idle();

        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        assertFalse(cache.getItem(uri).downloaded);
        // The DELETED broadcast names the removed file's full path.
        assertEquals(path, lastSent(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_TOPATH));
    }

    @Test
    public void saveThenLoadBringsTheSameMapBackAndAMissingFileIsAnError() {
        final String uri = url("/a.ogg");
        final AudioCacheService first = start(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROMURI, uri);
        runDownloader();
        // Gives the downloaded item a position and a state that a reload must bring back.
        first.setStatusAt(uri, 1500, CacheItem.CacheState.PAUSED);
        // An item with only a status, never downloaded, checks that such entries survive the round
        // trip too.
        first.setStatus(url("/other.ogg"), CacheItem.CacheState.QUEUED);
        first.onStartCommand(intent(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "t_cache.dat"), 0, 2);
        Intent intent = next();
        Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        idle();
        assertEquals("t_cache.dat", lastSent(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // A fresh service instance, whose entries come from the file the first one saved.
        final AudioCacheService second = start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "t_cache.dat");
        intent = next();
        Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        idle();
        assertEquals("t_cache.dat", lastSent(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        final CacheItem item = second.getItem(uri);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertTrue(item.downloaded);
        assertEquals(1500, item.position);
        assertEquals(first.getFilePath(uri), second.getFilePath(uri));
        assertEquals(CacheItem.CacheState.QUEUED, second.getStatus(url("/other.ogg")));
        assertFalse(second.isCached(url("/other.ogg")));

        // Loading a file that does not exist sends an error and leaves the map already loaded
        // unchanged.
        second.onStartCommand(intent(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "missing.dat"), 0, 2);
        intent = next();
        Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        idle();
        assertEquals("", lastSent(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(CacheItem.CacheState.PAUSED, second.getStatus(uri));
    }
}

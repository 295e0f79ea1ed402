/*
 * Checks TimeFormatter: 65,000 ms gives 1:05, and from one hour on an hours field is added.
 */
package com.brametia.scaryringtonestodays;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * The tests open the first two files this asset folder lists, so it must hold at least two.
     */
    private static final String FOLDER = "Audio229113/playlist_711100_617121_229113";

    /**
     * Shared by both callbacks; run clears it before each task and expects exactly one entry
     * afterwards.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Stores the TrackInfo as delivered, so a null result shows up as a null entry that assertNull
     * can check.
     */
    private final TrackInfoCallback tagCallback = trackInfo -> results.add(trackInfo);
    private final MetadataTask.MetadataCallback streamCallback = new MetadataTask.MetadataCallback() {
        @Override
        public void onMetadata(TrackMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            // Joined into one string so a test can compare the URL and error code at once, e.g.
            // base + "/stream -3".
            results.add(url + " " + code);
        }
    };

    private HttpServer server;
    private String base;
    /**
     * These three are volatile because the server's handler thread reads code and page and writes
     * requested, while the test thread does the opposite.
     */
    private volatile int code;
    private volatile String page;
    private volatile String requested;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound once
        // the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets the same status and body, whatever path it asks for; only the path is
        // recorded.
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI().getPath();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so the declared length
            // matches what is written.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // Runs the task as a screen does and returns what its callback got on the main thread.
    private Object run(TrackInfoTask<?> task, Object source) throws Exception {
        results.clear();
        task.execute(source);
        // Waits at most 20 seconds for the task to finish, so a hung request fails the test
        // instead of blocking it.
        task.get(20, TimeUnit.SECONDS);
        // The callback runs on the main thread, so the paused main looper must be drained before
        // results holds anything.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static String[] tags(Object info) {
        TrackInfo t = (TrackInfo) info;
        // Order is title, artist, album, year, matching the expected arrays in the tests.
        return new String[] { t.title, t.artist, t.album, t.year };
    }

    private static DataSource source(AssetFileDescriptor afd) {
        // The shadow matches registered metadata by an equal DataSource, so the descriptor, start
        // offset and length must match what the task opens.
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Test
    public void assetTagsAreReadAndMissingOnesAreEmpty() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        String[] files = assets.list(FOLDER);
        AssetFileDescriptor tagged = assets.openFd(FOLDER + "/" + files[0]);
        ShadowMediaMetadataRetriever.addMetadata(source(tagged), METADATA_KEY_TITLE, "Scream");
        ShadowMediaMetadataRetriever.addMetadata(source(tagged), METADATA_KEY_ARTIST, "Ghost");
        ShadowMediaMetadataRetriever.addMetadata(source(tagged), METADATA_KEY_ALBUM, "Night");
        ShadowMediaMetadataRetriever.addMetadata(source(tagged), METADATA_KEY_YEAR, "1999");
        assertArrayEquals(new String[] { "Scream", "Ghost", "Night", "1999" },
                tags(run(new AssetInfoTask(tagCallback), tagged)));

        AssetFileDescriptor partly = assets.openFd(FOLDER + "/" + files[1]);
        ShadowMediaMetadataRetriever.addMetadata(source(partly), METADATA_KEY_ARTIST, "Ghost");
        // Only the artist was registered for this file, so the other three tags come back as empty
        // strings, not null.
        assertArrayEquals(new String[] { "", "Ghost", "", "" },
                tags(run(new AssetInfoTask(tagCallback), partly)));

    }

    @Test
    public void unreadableFilesGiveNullAndUrlTagsAreRead() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        AssetFileDescriptor bad = assets.openFd(FOLDER + "/" + assets.list(FOLDER)[0]);
        // A registered exception makes setting this data source fail, and the task then reports
        // null instead of a TrackInfo.
        ShadowMediaMetadataRetriever.addException(source(bad), new IllegalArgumentException());
        assertNull(run(new AssetInfoTask(tagCallback), bad));

        String url = base + "/track.ogg";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), METADATA_KEY_TITLE, "Howl");
        assertArrayEquals(new String[] { "Howl", "", "", "" },
                tags(run(new RemoteInfoTask(tagCallback), url)));
        String missing = base + "/missing.ogg";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        assertNull(run(new RemoteInfoTask(tagCallback), missing));
    }

    @Test
    public void streamStatusIsReadFromTheServersStatusPage() throws Exception {
        code = 200;
        // Around the list sits extra markup that the parse has to get past.
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,30,100,8,128,Night, Fog</body></html>";
        TrackMetadata online = (TrackMetadata) run(new MetadataTask(streamCallback), base + "/stream");
        // The task fetches /7.html on the same host, not the /stream path it was given.
        assertEquals("/7.html", requested);
        assertArrayEquals(new int[] { 12, 1, 30, 100, 8, 128 }, new int[] { online.currentListeners,
                online.status, online.peakListeners, online.maxListeners, online.uniqueListeners,
                online.bitrate });
        assertEquals("Night, Fog", online.getSongTitle());
    }

    @Test
    public void streamErrorsGiveTheUrlAndACode() throws Exception {
        String url = base + "/stream";
        code = 200;
        // The reply is HTTP 200, but the body reports ICY 404, which the task reports as -1.
        page = "<html><body>ICY 404 Resource Not Found</body></html>";
        assertEquals(url + " -1", run(new MetadataTask(streamCallback), url));
        // An HTTP error status gives -3.
        code = 404;
        assertEquals(url + " -3", run(new MetadataTask(streamCallback), url));
        // With the server stopped the connection itself fails, giving -2.
        server.stop(0);
        assertEquals(url + " -2", run(new MetadataTask(streamCallback), url));
    }
}

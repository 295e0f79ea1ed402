/*
 * Drives the two player services under Robolectric the way the screens do. Each test binds a
 * service through bind, which builds it from a start intent, takes the instance out of its
 * ServiceBinder, and hands it the sequential playlist expanded from screen Audio229113's track
 * arrays, with autoplay off. Commands then arrive as start intents through command, which idles
 * the main looper so that the resulting work and broadcasts finish before the assertions. The
 * shadow player reports every source as 1000 ms long, which is what lets playToEnd run a track
 * past its end. broadcasts reads the app's sent broadcasts as short "ACTION STATE" strings and
 * clears them, so each call sees only what happened since the previous call.
 */
package com.brametia.scaryringtonestodays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name in these tests; broadcasts strips P
     * + "broadcast." from the actions it reports.
     */
    private static final String P = "com.brametia.scaryringtonestodays.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that command can deliver later start intents to the same service instance that bind
     * created.
     */
    private ServiceController<? extends AudioService> controller;
    private AudioService service;

    /**
     * Runs before each test, so every MediaPlayer the service creates reports 1000 ms, which
     * getDuration and playToEnd depend on.
     */
    @Before
    public void setUp() {
        // What the device's decoder reports for each of the one-second tones.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Binds the service as the screens do and hands it a playlist of the screen's three tracks. */
    private void bind(Class<? extends AudioService> cls, String action, int playerType, String folder,
            Playlist.PlaylistSource source, Playlist.RepeatMode repeat) {
        // The player type travels on the bind intent, and bind also sets it directly on
        // service.playerType below.
        Intent intent = new Intent(action, null, app, cls).putExtra(P + "extra.PLAYER_TYPE", playerType);
        controller = Robolectric.buildService(cls, intent).create();
        // onBind returns a ServiceBinder whose serviceRef leads back to the service instance; the
        // tests then call that instance directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(intent)).serviceRef.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.className = "Audio229113";
        expander.folder = folder;
        expander.source = source;
        expander.repeatMode = repeat;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // withResources returns the expander to keep using, filled from the screen's four parallel
        // arrays of files, titles, descriptions and types.
        expander = expander.withResources(app, R.array.Audio229113_track_files, R.array.Audio229113_track_titles,
                R.array.Audio229113_track_descriptions, R.array.Audio229113_track_types);
        service.setPlaylist(expander.build());
        service.playerType = playerType;
        // With autoplay off the service stays stopped until a test sends a play command;
        // audioServiceIgnoresSoundboardActions relies on that stopped start.
        service.setAutoPlay(false);
    }

    private void bindSoundboard(Playlist.RepeatMode repeat) {
        // The soundboard uses player type 1 and a MANUAL source, and the audio player uses type 0
        // and an AUTOMATIC source; the tests show that the soundboard stops at a track's end
        // unless it repeats, while the audio player moves on.
        bind(SoundboardService.class, P + "soundboard.action.START", 1, "Audio229113/playlist_711100_617121_229113",
                Playlist.PlaylistSource.MANUAL, repeat);
    }

    private void bindAudio(Playlist.RepeatMode repeat) {
        bind(AudioService.class, P + "audio.action.START", 0, "Audio229113/playlist_711100_617121_229113",
                Playlist.PlaylistSource.AUTOMATIC, repeat);
    }

    private void command(String action, Integer index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index != null)
            intent.putExtra(P + "extra.TRACK_INDEX", index.intValue());
        // Flags 0 and start id 1 stand for a plain start; the same controller reuses the created
        // service.
        controller.withIntent(intent).startCommand(0, 1);
        // Runs the work the command posted, so its state broadcasts are already sent when the test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end. */
    private void playToEnd() {
        // 1100 ms is 100 ms past the 1000 ms duration given in setUp, so the completion callback
        // fires within this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private List<String> broadcasts() {
        List<String> list = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // For example, an action ending in "broadcast.STATE_CHANGED" with the STATE extra
            // "Playing" becomes "STATE_CHANGED Playing".
            String action = intent.getAction().replace(P + "broadcast.", "");
            if (intent.hasExtra(P + "extra.STATE"))
                action += " " + intent.getStringExtra(P + "extra.STATE");
            list.add(action);
        }
        shadowOf(app).clearBroadcastIntents();
        return list;
    }

    private int currentIndex() {
        // Position of the current item in the playlist; indexOf gives -1 for an item that is not
        // in the list.
        return service.getPlaylist().indexOf(service.getCurrentItem());
    }

    @Test
    public void commandsPlayPauseStopAndMoveThroughTheList() {
        bindSoundboard(Playlist.RepeatMode.OFF);
        // Plays list index 1, whose title is "Scream 2", and expects the preparing, track, text
        // and playing broadcasts in that order.
        command(service.getPlayAction(), 1);
        assertEquals(List.of("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "STATE_CHANGED Playing"), broadcasts());
        assertEquals(1, currentIndex());
        assertEquals("Scream 2", service.getNowPlayingText());
        assertTrue(service.hasTrack());
        assertEquals(1000, service.getDuration());

        command(service.getPauseAction(), null);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        command(service.getPlayAction(), null);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, currentIndex());

        command(service.getNextAction(), null);
        assertEquals(2, currentIndex());
        command(service.getPrevAction(), null);
        assertEquals(1, currentIndex());
        assertTrue(service.isPlaying());

        // Discards the broadcasts from play, next and previous, so that only stop's broadcasts are
        // compared.
        broadcasts();
        command(service.getStopAction(), null);
        assertEquals(List.of("STATE_CHANGED Stopped"), broadcasts());
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void audioServiceIgnoresSoundboardActions() {
        bindAudio(Playlist.RepeatMode.OFF);
        // The soundboard's play action leaves the audio service stopped; only its own
        // getPlayAction starts it.
        command(P + "soundboard.action.PLAY", 0);
        assertTrue(service.isStopped());
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardTrackEndStopsUnlessRepeating() {
        bindSoundboard(Playlist.RepeatMode.OFF);
        command(service.getPlayAction(), 0);
        playToEnd();
        assertTrue(service.isStopped());

        // With ONE_TRACK, the end of track 0 starts track 0 again instead of stopping.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 0);
        playToEnd();
        assertTrue(service.isPlaying());
        assertEquals(0, currentIndex());
    }

    @Test
    public void audioTrackEndAdvancesToTheEndOrWraps() {
        bindAudio(Playlist.RepeatMode.OFF);
        // Starting at index 1, the first end moves on to index 2, the last track, and the second
        // end stops because repeat is OFF.
        command(service.getPlayAction(), 1);
        playToEnd();
        assertTrue(service.isPlaying());
        assertEquals(2, currentIndex());
        playToEnd();
        assertTrue(service.isStopped());
    }

    @Test
    public void missingTrackBroadcastsError() {
        // A folder with no assets makes opening the first track fail, which must produce an ERROR
        // broadcast whose message names the track's title.
        bind(SoundboardService.class, P + "soundboard.action.START", 1, "no_such_folder",
                Playlist.PlaylistSource.MANUAL, Playlist.RepeatMode.OFF);
        command(service.getPlayAction(), 0);
        Intent error = null;
        // Scans every broadcast and keeps the last ERROR, because state broadcasts are sent around
        // it.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast.ERROR").equals(intent.getAction()))
                error = intent;
        }
        assertNotNull(error);
        String message = error.getStringExtra(P + "extra.ERROR_MESSAGE");
        assertTrue(message, message.startsWith("Unable to play Scream 1"));
        assertTrue(service.isStopped());
    }
}

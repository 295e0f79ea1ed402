/*
 * Checks the control bar, the blinking elapsed time, reopening, shuffle and the track-info dialog
 * on the audio players only, one parameterized case per player. Each test opens its screen through
 * a ScreenHost, gets the screen's AudioService from it, and drives the screen with taps, clicks
 * and menu choices. Time passes only through the main looper's shadow, in half-second steps.
 * Lifecycle moves go through the ActivityController that the host returns.
 */
package com.brametia.scaryringtonestodays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The audio players' control bar, shuffle and track info. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlayerControlsTest {
    private final Class<? extends Activity> screen;
    /**
     * JUnit builds a new test instance for each test method, so no host state carries over from
     * one test to the next.
     */
    private final ScreenHost host = new ScreenHost();

    @SuppressWarnings("unchecked")
    public ScreenPlayerControlsTest(String name, Class<?> screen) {
        this.screen = (Class<? extends Activity>) screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Players only: the soundboards have no control bar, seek bar or time view for these
        // checks.
        return ScreenList.players();
    }

    @Test
    public void playPauseNextPreviousAndSeekBar() {
        Activity activity = host.open(screen).get();
        AudioService service = host.service(screen);
        // A track must be playing before pause can move the state to Paused.
        host.tapRow(activity, 0);
        host.click(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // What a drag of the thumb reports.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        // Lets the seek posted by the listener run before the position is read.
        host.settle();
        assertEquals(500, service.getPosition());
        host.click(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Play resumes the paused track where it was.
        assertTrue(service.getPosition() >= 500);
        // From track 0, next moves the index to 1, and prev brings it back to 0.
        host.click(activity, R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        host.click(activity, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // Skipping tracks leaves the service playing rather than paused.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void timeBlinksOnlyWhilePaused() {
        Activity activity = host.open(screen).get();
        View time = activity.findViewById(R.id.time_current);
        host.tapRow(activity, 0);
        host.click(activity, R.id.pause);
        Set<Integer> paused = new HashSet<>();
        // Four ticks of 500 ms cover two seconds. The set gathers each visibility seen, so it
        // holds both values only if the view toggled at least once.
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            paused.add(time.getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), paused);
        host.click(activity, R.id.play);
        // Once playing resumes, every tick must show the view, not just most of them.
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void blinkingStopsWhileTheScreenIsAwayAndComesBackWithIt() {
        ActivityController<? extends Activity> controller = host.open(screen);
        View time = controller.get().findViewById(R.id.time_current);
        host.tapRow(controller.get(), 0);
        host.click(controller.get(), R.id.pause);
        // With the screen stopped, no toggling should reach the view, even though playback is
        // still paused.
        controller.pause().stop();
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        // Start and resume have to restart the blinking, checked by collecting both visibilities
        // again.
        controller.start().resume();
        host.settle();
        Set<Integer> back = new HashSet<>();
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            back.add(time.getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), back);
    }

    @Test
    public void openingTheScreenAgainKeepsItsPlayingTrack() {
        ActivityController<? extends Activity> controller = host.open(screen);
        host.tapRow(controller.get(), 1);
        // Home, then the screen's title again: a new screen while the player goes on.
        controller.pause().stop();
        // The controller that the second open returns is unused; what matters is that the
        // service's state and index survive it.
        host.open(screen);
        AudioService service = host.service(screen);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleIsKeptWhenReopened() {
        ActivityController<? extends Activity> controller = host.open(screen);
        host.chooseMenuItem(controller.get(), R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(screen).getShuffleMode());
        // The shuffle choice must survive a new screen, both as the checked menu item and in the
        // service's mode.
        controller = host.reopen(controller, screen);
        assertTrue(ScreenHost.optionsMenu(controller.get()).findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(screen).getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        Activity activity = host.open(screen).get();
        String title = ScreenHost.trackTitles(activity).get(1);
        // Gives row 1 a title, artist, album and year, which the dialog must echo field by field.
        host.tagTrack(activity, 1, title, "Ghost", "Night", "1999");
        host.chooseContextItem(activity, 1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        assertEquals("Ghost", text(info, R.id.artist_text));
        assertEquals("Night", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
    }

    @Test
    public void trackInfoOfAStreamWhoseStatusPageFailsStillShowsItsTitle() {
        Activity activity = host.open(screen).get();
        AudioItem item = host.service(screen).getPlaylist().getItem(1);
        item.type = AudioItem.TrackType.LIVE_STREAM;
        // Not a web address, so the status page lookup fails at once.
        item.uri = "stream";
        // Asks for info on row 1 after its type and address were changed above.
        host.chooseContextItem(activity, 1, R.string.audio_context_menu_track_info);
        // A full second on the main looper lets the failed lookup finish and the dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(item.title, text(info, R.id.title_text));
    }

    /**
     * Reads a dialog field as a String. A missing view or a non-TextView makes this throw rather
     * than return.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

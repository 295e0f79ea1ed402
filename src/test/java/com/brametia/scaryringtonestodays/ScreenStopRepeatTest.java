/*
 * Runs on every screen. It checks that the stop menu item moves the service to Stopped, and that
 * the repeat control cycles through its modes. The last mode must be kept both in the options menu
 * and in the playlist when the screen is reopened.
 */
package com.brametia.scaryringtonestodays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The stop menu item stops playing; the repeat control cycles and is kept when reopened. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenStopRepeatTest {
    private final Class<? extends Activity> screen;
    private final ScreenHost host = new ScreenHost();

    @SuppressWarnings("unchecked")
    public ScreenStopRepeatTest(String name, Class<?> screen) {
        this.screen = (Class<? extends Activity>) screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return ScreenList.all();
    }

    @Test
    public void stopMenuItemStops() {
        Activity activity = host.open(screen).get();
        // Plays row 1 first, so that stop acts on a playing service.
        host.tapRow(activity, 1);
        host.chooseMenuItem(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.service(screen).getState());
    }

    @Test
    public void repeatCyclesOffOneAllAndIsKept() {
        ActivityController<? extends Activity> controller = host.open(screen);
        AudioService service = host.service(screen);
        // Four steps that wrap past OFF and end on ONE_TRACK, so the reopen check below expects
        // ONE_TRACK.
        Playlist.RepeatMode[] cycle = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK };
        for (Playlist.RepeatMode mode : cycle) {
            host.nextRepeatMode(controller.get(), mode);
            assertEquals(mode, service.getRepeatMode());
            // Maps each mode to the menu item that must be checked: ONE_TRACK to single,
            // ALL_TRACKS to all, and anything else to off.
            int checked = mode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                    : mode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off;
            assertTrue(ScreenHost.optionsMenu(controller.get()).findItem(checked).isChecked());
        }
        // The service is still the one read before reopening, so the last check shows that its
        // playlist kept the mode.
        controller = host.reopen(controller, screen);
        assertTrue(ScreenHost.optionsMenu(controller.get()).findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }
}

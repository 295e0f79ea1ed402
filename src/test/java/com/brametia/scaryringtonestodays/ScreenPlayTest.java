/*
 * Runs one Robolectric case for each screen in ScreenList.all(), each named after its class's
 * simple name. It opens the screen, taps its second row and checks that the screen's AudioService
 * is playing that row's track, reports the row's title and points its playlist at index 1.
 */
package com.brametia.scaryringtonestodays;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

/** Tapping a row plays that track through the screen's service. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlayTest {
    private final Class<? extends Activity> screen;

    @SuppressWarnings("unchecked")
    public ScreenPlayTest(String name, Class<?> screen) {
        this.screen = (Class<? extends Activity>) screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return ScreenList.all();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        ScreenHost host = new ScreenHost();
        Activity activity = host.open(screen).get();
        // Index 1 is the second row, so every listed screen needs at least two tracks for the
        // three checks below to line up.
        host.tapRow(activity, 1);
        AudioService service = host.service(screen);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(ScreenHost.trackTitles(activity).get(1), service.getNowPlayingText());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}

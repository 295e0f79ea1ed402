/*
 * Runs on every screen. It plays the last track, rotates the screen, and checks that the service
 * still plays that track, that the rows still match the track titles, and that the playing row is
 * activated.
 */
package com.brametia.scaryringtonestodays;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Rotating the screen keeps the playing track and the list. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenRotateTest {
    private final Class<? extends Activity> screen;

    @SuppressWarnings("unchecked")
    public ScreenRotateTest(String name, Class<?> screen) {
        this.screen = (Class<? extends Activity>) screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return ScreenList.all();
    }

    @Test
    public void rotatingKeepsThePlayingTrackAndTheList() {
        ScreenHost host = new ScreenHost();
        ActivityController<? extends Activity> controller = host.open(screen);
        // The last row: screens have two or three tracks.
        int last = ScreenHost.rows(controller.get()).size() - 1;
        // Choosing the last row, not row 0, shows that the playing index itself survives rotation.
        host.tapRow(controller.get(), last);
        // The controller keeps pointing at the screen after rotation, so it is read again here.
        host.rotate(controller);
        Activity activity = controller.get();
        AudioService service = host.service(screen);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(ScreenHost.trackTitles(activity).get(last), service.getNowPlayingText());
        // The rebuilt list must show every title in the same order.
        assertEquals(ScreenHost.trackTitles(activity), ScreenHost.rowTitles(activity));
        // Activated marks the playing row, and it must be restored on the new screen.
        assertEquals(true, ScreenHost.rows(activity).get(last).isActivated());
    }
}

/*
 * Checks sharing on the players whose class names start with Audio338. The playing track is shared
 * from the options menu and a row's track from its context menu. Each share must start an
 * ACTION_SEND intent of type text/plain whose text contains the track's title.
 */
package com.brametia.scaryringtonestodays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Share, which the 338xxx audio players offer: the track's text goes out with ACTION_SEND. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenShareTest {
    private final Class<? extends Activity> screen;
    private final ScreenHost host = new ScreenHost();

    @SuppressWarnings("unchecked")
    public ScreenShareTest(String name, Class<?> screen) {
        this.screen = (Class<? extends Activity>) screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> list = new ArrayList<>();
        for (Object[] player : ScreenList.players()) {
            // Filters on the case name, which is element 0 of each row and the class's simple
            // name.
            if (((String) player[0]).startsWith("Audio338"))
                list.add(player);
        }
        return list;
    }

    @Test
    public void shareSendsTheTracksText() {
        Activity activity = host.open(screen).get();
        List<String> titles = ScreenHost.trackTitles(activity);
        // The playing track, from the options menu.
        host.tapRow(activity, 1);
        host.chooseMenuItem(activity, R.id.share);
        // The playing track is row 1, so its title must be in the text sent.
        assertSent(activity, titles.get(1));
        // A row's track, from its context menu.
        host.chooseContextItem(activity, 0, R.string.audio_context_menu_share);
        assertSent(activity, titles.get(0));
    }

    private static void assertSent(Activity activity, String title) {
        // Robolectric removes the intent it returns from its queue, so the second assertSent reads
        // the intent from the context-menu share.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // Passes the sent text as the failure message, so a mismatch shows what was actually
        // shared.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains(title));
    }
}

/*
 * Runs on every screen and checks the long-press sound entries. When writing settings is allowed,
 * each entry must make the chosen row the device default for its type, checked by looking the
 * default URI up through the content resolver. When writing is refused, confirming must lead to
 * the system's write-settings screen instead.
 */
package com.brametia.scaryringtonestodays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

/** Long-press, "set as ringtone" (notification, alarm) makes the track that default sound. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenRingtoneTest {
    private final Class<? extends Activity> screen;
    private final ScreenHost host = new ScreenHost();

    @SuppressWarnings("unchecked")
    public ScreenRingtoneTest(String name, Class<?> screen) {
        this.screen = (Class<? extends Activity>) screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return ScreenList.all();
    }

    @Test
    public void setsTheDefaultSoundsWhenAllowed() {
        // Must be set before the screen opens, so that the screen sees the permission from the
        // start.
        host.allowWriting(true);
        Activity activity = host.open(screen).get();
        int[] entries = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < types.length; i++) {
            // Wraps the three sound types over the rows: with two tracks, the types use rows 0, 1
            // and 0, and with three, rows 0, 1 and 2.
            int track = i % ScreenHost.trackTitles(activity).size();
            host.chooseContextItem(activity, track, entries[i]);
            // The default for this type must now point at a media entry whose title matches the
            // chosen row.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
            Cursor cursor = activity.getContentResolver().query(sound,
                    new String[] { MediaStore.MediaColumns.TITLE }, null, null, null);
            cursor.moveToFirst();
            assertEquals(ScreenHost.trackTitles(activity).get(track), cursor.getString(0));
            cursor.close();
        }
    }

    @Test
    public void asksForTheSettingsScreenWithoutWriteSettings() {
        host.allowWriting(false);
        Activity activity = host.open(screen).get();
        host.chooseContextItem(activity, 0, R.string.audio_context_menu_ringtone);
        // Accepts the prompt that appears when writing settings is not allowed.
        host.confirm();
        // Reads the next activity the screen asked to start, which must carry the write-settings
        // action.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}

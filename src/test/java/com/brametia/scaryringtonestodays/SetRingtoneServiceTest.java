/*
 * Runs SetRingtoneService directly, without a screen. A small in-memory ContentProvider is
 * registered under MediaStore's authority, so the media rows the service inserts can be read back.
 * setSound builds the Audio229113 playlist, starts the service for one item and sound type, and
 * returns the single broadcast's action without its prefix. The tests then check the copied file
 * in the public folder, the inserted row's path, flag and title, and the default sound that
 * RingtoneManager reports.
 */
package com.brametia.scaryringtonestodays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's intent extras and its broadcast actions. setSound strips it,
     * so the actions compare as RINGTONE_SET or ERROR.
     */
    private static final String P = "com.brametia.scaryringtonestodays.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's MediaStore as an app targeting SDK 28 sees it: rows of the inserted columns. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Each inserted row's id is its 1-based position in this list.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert returns the given URI with id 1 appended, the second with id 2, and
            // so on.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Turns the URI's id back into an index: id 1 reads rows.get(0). An id with no row
            // throws IndexOutOfBoundsException.
            ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = row.get(projection[i]);
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registered before every test, so the service's inserts and the RingtoneManager lookups
        // reach this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreStandIn());
    }

    /** Starts the service as the screens do, for the playlist's item at the index. */
    private String setSound(String folder, int index, int type) {
        // Builds the playlist from the Audio229113 resource arrays, reading its files from the
        // given folder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = folder;
        Playlist playlist = expander.withResources(app, R.array.Audio229113_track_files,
                R.array.Audio229113_track_titles, R.array.Audio229113_track_descriptions,
                R.array.Audio229113_track_types).build();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", playlist.getItem(index));
        intent.putExtra(P + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // Clearing first means that the count below reflects only this run of the service.
        shadowOf(app).clearBroadcastIntents();
        // handleIntent runs onHandleIntent on this thread, so the service has finished when it
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Every run must end in exactly one broadcast, success or error.
        assertEquals(1, sent.size());
        return sent.get(0).getAction().replace(P, "");
    }

    @Test
    public void setsEachDefaultSoundToTheCopiedFile() {
        String folder = "Audio229113/playlist_711100_617121_229113";
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int i = 0; i < types.length; i++) {
            // Item i goes with type i: item 0 becomes the ringtone, item 1 the notification, item
            // 2 the alarm.
            assertEquals("RINGTONE_SET", setSound(folder, i, types[i]));
            // For example, i = 0 expects scream1.ogg in the public ringtones folder, and it must
            // not be empty.
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "scream" + (i + 1) + ".ogg");
            assertTrue(copy.length() > 0);

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            Cursor cursor = app.getContentResolver().query(uri,
                    new String[] { MediaStore.MediaColumns.DATA, flags[i], MediaStore.MediaColumns.TITLE }, null, null, null);
            assertTrue(cursor.moveToFirst());
            assertEquals(copy.getAbsolutePath(), cursor.getString(0));
            // ContentValues hold what the service inserted; getString reads the flag as the text
            // true.
            assertEquals("true", cursor.getString(1));
            // Item i's title: i = 2 expects Scream 3.
            assertEquals("Scream " + (i + 1), cursor.getString(2));
            cursor.close();
        }
    }

    @Test
    public void reportsErrorWhenTheItemCannotBeRead() {
        // A folder with no assets means the item cannot be read, so the service reports ERROR.
        assertEquals("ERROR", setSound("no_such_folder", 0, RingtoneManager.TYPE_ALARM));
        // After the failure, no default alarm sound is set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}

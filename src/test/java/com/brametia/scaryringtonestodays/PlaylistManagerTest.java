/*
 * Exercises screen Audio229113's playlist manager, an IntentService, by calling onHandleIntent
 * directly with EXPAND, LOAD, SAVE and CANCEL intents built the way the screen builds them. The
 * manager keeps its current playlist in static state shared across runs, so setUp clears it and
 * the tests set it or read it through the static accessors. Each outcome is checked two ways:
 * readStatus gives the recorded PlaylistStatus, and the last broadcast gives the action and
 * extras. A SAVE, or an EXPAND with saving on, writes FILENAME to the app's private files, which a
 * later LOAD reads. Two tests walk every screen listed in activity_000_classes and reach its
 * manager by reflection through the "_PlaylistManager" suffix.
 */
package com.brametia.scaryringtonestodays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Screen 229113's playlist manager, sent the intents the screen sends, with the screen's arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * One name for saving and loading, in the app's private files directory; the first LOAD in
     * loadReportsStaleMissingAndDamagedFiles expects it to be absent.
     */
    private static final String FILENAME = "Audio229113_playlist.json";
    /**
     * One day in milliseconds, 86,400,000; the final long factor makes the product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The seed's className, which the EXPANDED broadcast must return as its playlist id.
     */
    private static final String SCREEN = "com.brametia.scaryringtonestodays.Audio229113";

    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static and would otherwise carry over from one test to the next.
        Audio229113_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The seed playlist the screen hands the manager before an EXPAND. */
    private static Playlist seed()
    {
        // Built from a folder and modes only; the EXPAND supplies the tracks from the arrays and
        // must keep the SHUFFLE and ALL_TRACKS settings and the MANUAL source set here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.folder = "Audio229113/playlist_711100_617121_229113";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.className = SCREEN;
        return expander.build();
    }

    private Intent expandIntent(boolean save)
    {
        // An explicit component intent whose four extras carry resource ids of the screen's
        // parallel arrays; EXTRA_SAVE_AFTER_EXPANDING decides whether the manager also writes
        // FILENAME.
        Intent intent = new Intent(Audio229113_PlaylistManager.ACTION_EXPAND, null, app, Audio229113_PlaylistManager.class);
        intent.putExtra(Audio229113_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio229113_track_files);
        intent.putExtra(Audio229113_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio229113_track_titles);
        intent.putExtra(Audio229113_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio229113_track_descriptions);
        intent.putExtra(Audio229113_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio229113_track_types);
        intent.putExtra(Audio229113_PlaylistManager.EXTRA_FILENAME, FILENAME);
        intent.putExtra(Audio229113_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, save);
        return intent;
    }

    private Intent loadIntent(long maxAge)
    {
        Intent intent = new Intent(Audio229113_PlaylistManager.ACTION_LOAD, null, app, Audio229113_PlaylistManager.class);
        intent.putExtra(Audio229113_PlaylistManager.EXTRA_FILENAME, FILENAME);
        // Maximum age in milliseconds that a saved playlist may have to load as FRESH; the tests
        // show that 0 turns the check off.
        intent.putExtra(Audio229113_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    private Intent saveIntent()
    {
        Intent intent = new Intent(Audio229113_PlaylistManager.ACTION_SAVE, null, app, Audio229113_PlaylistManager.class);
        intent.putExtra(Audio229113_PlaylistManager.EXTRA_FILENAME, FILENAME);
        return intent;
    }

    private static Intent cancelIntent()
    {
        // Only the action is set, because this intent goes straight to onStartCommand and is never
        // started as a service.
        return new Intent(Audio229113_PlaylistManager.ACTION_CANCEL);
    }

    private static void run(Intent intent)
    {
        // create attaches a context and runs onCreate, and onHandleIntent then runs on the test
        // thread, so all of the work and its broadcasts are done when run returns.
        ServiceController.of(new Audio229113_PlaylistManager(), intent).create().get().onHandleIntent(intent);
    }

    private PlaylistStatus status()
    {
        // Each run uses a new manager instance, so the status must be read back from the app's
        // side through readStatus rather than from the manager instance.
        return Audio229113_PlaylistManager.readStatus(app);
    }

    private Intent lastBroadcast()
    {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The shadow never clears these broadcasts here, so the last entry is the result of the
        // most recent run; it throws if nothing has been sent.
        return sent.get(sent.size() - 1);
    }

    private void saveWithTimestamp(long timestamp)
    {
        Playlist playlist = seed();
        // Set before saving so that the stored file carries this timestamp, which steers the age
        // check of the next LOAD.
        playlist.timestamp = timestamp;
        Audio229113_PlaylistManager.setCurrentPlaylist(playlist);
        run(saveIntent());
    }

    @Test
    public void expandBuildsFromTheArraysBroadcastsAndSavesWhenAsked()
    {
        Audio229113_PlaylistManager.setCurrentPlaylist(seed());
        // Without saving, the result is EXPANDED and no file is written.
        run(expandIntent(false));
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertEquals(Audio229113_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, lastBroadcast().getAction());
        assertEquals(SCREEN,
                lastBroadcast().getStringExtra(Audio229113_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertFalse(app.getFileStreamPath(FILENAME).exists());

        Playlist expanded = Audio229113_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Audio229113_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Audio229113_track_titles);
        assertEquals(files.length, expanded.size());
        assertEquals(files[1], expanded.getItem(1).uri);
        assertEquals(titles[1], expanded.getItem(1).title);
        // The screen's types array marks its tracks as assets.
        assertTrue(expanded.getItem(1).isAsset());
        // The seed's folder, source and modes are kept.
        assertEquals("Audio229113/playlist_711100_617121_229113", expanded.folder);
        assertEquals(Playlist.PlaylistSource.MANUAL, expanded.source);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        // The same EXPAND with saving on ends in SAVED, sends the SAVED broadcast, and writes the
        // file.
        run(expandIntent(true));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(Audio229113_PlaylistManager.BROADCAST_PLAYLIST_SAVED, lastBroadcast().getAction());
        assertTrue(app.getFileStreamPath(FILENAME).exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndItLoadsBackEqual()
    {
        Audio229113_PlaylistManager.setCurrentPlaylist(seed());
        run(expandIntent(false));
        Playlist saved = Audio229113_PlaylistManager.getCurrentPlaylist();
        // Changes the position state before saving, so that the equality check after the load
        // compares more than the defaults.
        saved.setCurrentIndex(2);
        saved.advance(Playlist.AdvanceMode.MANUAL);
        run(saveIntent());
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the playlist ensures that the one read back afterwards came from the file.
        Audio229113_PlaylistManager.setCurrentPlaylist(null);
        run(loadIntent(DAY));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(Audio229113_PlaylistManager.BROADCAST_PLAYLIST_LOADED, lastBroadcast().getAction());
        Playlist loaded = Audio229113_PlaylistManager.getCurrentPlaylist();
        // A new object whose content equals the saved playlist, index state included.
        assertNotSame(saved, loaded);
        assertEquals(saved, loaded);
    }

    @Test
    public void loadReportsStaleMissingAndDamagedFiles() throws Exception
    {
        // No file has been saved yet, so the result is NOT_FOUND, and the NOT_LOADED broadcast
        // carries that status's name.
        run(loadIntent(DAY));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals(Audio229113_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, lastBroadcast().getAction());
        assertEquals(PlaylistStatus.NOT_FOUND.name(),
                lastBroadcast().getStringExtra(Audio229113_PlaylistManager.EXTRA_STATUS));

        long now = System.currentTimeMillis();
        // Two days old against a one-day limit is STALE, and the current playlist stays the object
        // that was saved.
        saveWithTimestamp(now - 2 * DAY);
        Playlist old = Audio229113_PlaylistManager.getCurrentPlaylist();
        run(loadIntent(DAY));
        assertEquals(PlaylistStatus.STALE, status());
        assertSame(old, Audio229113_PlaylistManager.getCurrentPlaylist());
        // A max age of 0 turns the age check off.
        run(loadIntent(0));
        assertEquals(PlaylistStatus.FRESH, status());
        // A timestamp in the future is stale too.
        saveWithTimestamp(now + DAY);
        run(loadIntent(DAY));
        assertEquals(PlaylistStatus.STALE, status());

        FileOutputStream out = app.openFileOutput(FILENAME, Context.MODE_PRIVATE);
        // Overwrites the file with a JSON object cut off after its first key, so parsing fails and
        // the status becomes ERROR_LOADING.
        out.write("{\"timestamp\":".getBytes("UTF-8"));
        out.close();
        run(loadIntent(DAY));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    /** Every screen's manager answers a LOAD with no saved file with NOT_LOADED, so the screen expands. */
    @Test
    @SuppressWarnings("unchecked")
    public void everyScreensManagerReportsAMissingFileAsNotLoaded() throws Exception
    {
        // Each entry is a fully qualified screen class; its manager is that name plus
        // "_PlaylistManager", its actions start with the name plus ".PlaylistManager.action.", and
        // its file is the simple name plus "_playlist.json", for example
        // Audio229113_playlist.json.
        for (String screen : app.getResources().getStringArray(R.array.activity_000_classes))
        {
            Class<? extends IntentService> manager =
                    (Class<? extends IntentService>) Class.forName(screen + "_PlaylistManager");
            Intent load = new Intent(screen + ".PlaylistManager.action.LOAD", null, app, manager);
            load.putExtra(Audio229113_PlaylistManager.EXTRA_FILENAME,
                    screen.substring(screen.lastIndexOf('.') + 1) + "_playlist.json");
            // handleIntent runs onHandleIntent synchronously, so the broadcast is in place for the
            // checks below.
            Robolectric.buildIntentService(manager, load).create().handleIntent();
            // The screen name is the assertion message, so a failure shows which screen's manager
            // answered wrongly.
            assertEquals(screen, screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
            assertEquals(screen, PlaylistStatus.NOT_FOUND.name(),
                    lastBroadcast().getStringExtra(Audio229113_PlaylistManager.EXTRA_STATUS));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyScreensManagerReportsAnExpandCancelledBeforeItStartsOnce() throws Exception
    {
        // Collects failing screens instead of stopping at the first, and the final comparison with
        // an empty list prints every one of them.
        List<String> wrong = new java.util.ArrayList<String>();
        for (String screen : app.getResources().getStringArray(R.array.activity_000_classes))
        {
            Class<? extends IntentService> manager =
                    (Class<? extends IntentService>) Class.forName(screen + "_PlaylistManager");
            // Every static Playlist field of the manager gets a seed, whatever its name, so that
            // the EXPAND has a playlist to work on.
            for (java.lang.reflect.Field field : manager.getDeclaredFields())
                if (field.getType() == Playlist.class && java.lang.reflect.Modifier.isStatic(field.getModifiers()))
                {
                    field.setAccessible(true);
                    field.set(null, seed());
                }
            String name = screen.substring(screen.lastIndexOf('.') + 1);
            Intent expand = new Intent(screen + ".PlaylistManager.action.EXPAND", null, app, manager);
            // Pairs of an extra-name part and an array suffix, read two at a time; for Audio229113
            // the key ending "extra.FILES_RES_ID" gets the id of array Audio229113_track_files,
            // and getIdentifier returns 0 where a screen has no such array.
            String[] arrays = {"FILES", "track_files", "TITLES", "track_titles",
                    "DESCRIPTIONS", "track_descriptions", "TRACK_TYPES", "track_types"};
            for (int i = 0; i < arrays.length; i += 2)
                expand.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra." + arrays[i] + "_RES_ID",
                        app.getResources().getIdentifier(name + "_" + arrays[i + 1], "array", app.getPackageName()));
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, expand).create();
            // The CANCEL reaches onStartCommand while the EXPAND is still queued, so when
            // handleIntent runs the manager must skip the work.
            controller.get().onStartCommand(new Intent(screen + ".PlaylistManager.action.CANCEL"), 0, 1);
            // Counting first lets the check require exactly one new broadcast, carrying
            // CANCELLED_EXPANDING.
            int before = shadowOf(app).getBroadcastIntents().size();
            controller.handleIntent();
            if (before + 1 != shadowOf(app).getBroadcastIntents().size() || !PlaylistStatus.CANCELLED_EXPANDING.name()
                    .equals(lastBroadcast().getStringExtra(Audio229113_PlaylistManager.EXTRA_STATUS)))
                wrong.add(name);
        }
        assertEquals(new java.util.ArrayList<String>(), wrong);
    }

    /**
     * A manager that receives a CANCEL while it reads the file (load) or the track arrays
     * (expand), as onStartCommand does on the main thread while the worker runs.
     */
    private static class CancelledMidway extends Audio229113_PlaylistManager
    {
        /**
         * Sends the CANCEL at the moment the load opens its file and then lets the read go on, so
         * the manager has to notice the cancel partway through its work.
         */
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException
        {
            onStartCommand(cancelIntent(), 0, 2);
            return super.openFileInput(name);
        }

        /**
         * Returns a Resources built on the same assets, metrics and configuration in which only
         * getStringArray changes: reading the track types array fires the CANCEL, and every array
         * is still returned from the base resources.
         */
        @Override
        public Resources getResources()
        {
            final Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
            {
                @Override
                public String[] getStringArray(int id)
                {
                    if (id == R.array.Audio229113_track_types)
                        onStartCommand(cancelIntent(), 0, 2);
                    return base.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void cancelStopsARunningLoadOrExpand()
    {
        // A fresh save, so the LOAD below would succeed if it were not cancelled.
        saveWithTimestamp(System.currentTimeMillis());
        Playlist before = Audio229113_PlaylistManager.getCurrentPlaylist();

        Intent load = loadIntent(DAY);
        // A cancelled load records CANCELLED_LOADING, sends an ERROR broadcast with that status,
        // and leaves the current playlist as the same object.
        ServiceController.of(new CancelledMidway(), load).create().get().onHandleIntent(load);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(Audio229113_PlaylistManager.BROADCAST_ERROR, lastBroadcast().getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(),
                lastBroadcast().getStringExtra(Audio229113_PlaylistManager.EXTRA_STATUS));
        assertSame(before, Audio229113_PlaylistManager.getCurrentPlaylist());

        Intent expand = expandIntent(true);
        // An EXPAND with saving on that is cancelled while reading the arrays must leave the
        // current playlist untouched as well.
        ServiceController.of(new CancelledMidway(), expand).create().get().onHandleIntent(expand);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(),
                lastBroadcast().getStringExtra(Audio229113_PlaylistManager.EXTRA_STATUS));
        assertSame(before, Audio229113_PlaylistManager.getCurrentPlaylist());
    }
}

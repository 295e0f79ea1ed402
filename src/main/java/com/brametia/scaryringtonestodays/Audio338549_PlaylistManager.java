/*
 * Runs playlist work on the IntentService worker thread in response to LOAD, EXPAND and SAVE
 * intents, while CANCEL is caught earlier in onStartCommand on the main thread. LOAD reads a
 * playlist file, rejects it when it is older than a maximum age, and stores it as the static
 * current playlist. EXPAND builds a new playlist from four string-array resources using the
 * current playlist's settings, and can then save it. SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in SharedPreferences, so static helpers
 * can query progress from any context, and each outcome is sent as a broadcast carrying a
 * filename, playlist ID or status.
 */
package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous requests
 * to load saved playlists, expand them and save them into storage.
 * <p/>
 */

public class Audio338549_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file that keeps the persisted status under the key "STATUS".
     */
    private static final String SHARED_PREFERENCE_ID = "com.brametia.scaryringtonestodays.Audio338549.PlaylistManager";
    /**
     * Default maximum age for LOAD when the intent has no max-age extra: 86,400,000 ms, which is
     * 24 hours.
     */
    private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;

    public Audio338549_PlaylistManager() {
        super("Audio338549_PlaylistManager");
    }

    /**
     * Written on the worker thread and read in onDestroy and broadcastError, hence volatile; it
     * mirrors the last value passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the running or last job; onStartCommand and onDestroy reach them
     * from the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so once set, every later LOAD or EXPAND handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance; LOAD and EXPAND replace it, EXPAND and SAVE
     * read it, and other classes use the accessors.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist current) { currentPlaylist = current; }

    /**
     * Returns the playlist or null; on null the status gives the reason: STALE, NOT_FOUND or
     * ERROR_LOADING. A loader cancelled during open returns null without a status change, and the
     * caller's cancellation check handles that.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // With the 24-hour default, a file stamped 25 hours ago gives 90,000,000 ms,
                    // above 86,400,000, so it is STALE and null is returned; a negative age counts
                    // as stale, and maxAgeMillis of zero or less disables the check.
                    long msecsSinceLoaded = now - loader.timestamp;

                    // check if playlist has expired
                    if (maxAgeMillis > 0 && (msecsSinceLoaded < 0 || msecsSinceLoaded > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else if(this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e1) {
                // Caught ahead of its superclass IOException, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context sees the last
     * status written by any instance; UNKNOWN if none was stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus =
                    PlaylistStatus.valueOf(
                            sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * commit blocks until the value is written, which is acceptable because every caller runs on
     * the worker thread.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_ID, 0);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, for example a SAVE before any LOAD, or a null or empty filename fails at
     * once with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a CANCEL marks this save's loader, while onDestroy skips
        // it as long as the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.brametia.scaryringtonestodays.Audio338549.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Extra keys use the "PlaylistManager.extra." prefix without Audio338549, unlike the
            // actions, so receivers must match these exact strings.
            intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra is the current field value, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.brametia.scaryringtonestodays.Audio338549.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistID != null) {
            intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save is left to finish; the loader is cancelled only when the status is not SAVING,
        // while a pending or running expansion is always cancelled.
        if(status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * These helpers read the persisted status, so they answer for whichever instance last wrote
     * it, including one no longer running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio338549_PlaylistManager.getStatus(contextWrapper);
        return (
                playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING
        );
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio338549_PlaylistManager.getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio338549_PlaylistManager.getStatus(contextWrapper);
        return (
                playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING
        );
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so CANCEL can act while
     * onHandleIntent is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            if("com.brametia.scaryringtonestodays.Audio338549.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if(loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued, but onHandleIntent matches no action for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio338549.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports it while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        MAX_PLAYLIST_AGE_MILLIS);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading, so cancellation wins even when a playlist was read; a
                // cancelled expander left from an earlier EXPAND also counts.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.brametia.scaryringtonestodays.Audio338549.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast is sent, so a receiver
                    // that calls getCurrentPlaylist finds it.
                    currentPlaylist = loadedPlaylist;

                    broadcastIntent.putExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                        filename);
                    sendBroadcast(broadcastIntent);
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.brametia.scaryringtonestodays.Audio338549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status extra is the reason set by loadPlaylist, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    broadcastIntent.putExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS",
                        status.name());

                    broadcastIntent.putExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                        filename);
                    sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.brametia.scaryringtonestodays.Audio338549.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared current playlist; without one it ends as
                // ERROR_EXPANDING with neither filename nor ID in the broadcast.
                Playlist playlist = currentPlaylist;
                if(playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistID = playlist.id;
                    // All four extras must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for the default 0.
                    final int filesResID =
                        intent.getIntExtra(
                            "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesResID=
                        intent.getIntExtra(
                                "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                    final int descriptionsResID=
                        intent.getIntExtra(
                                "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResID=
                        intent.getIntExtra(
                                "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename =
                        intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(
                            "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                        );
                    // cancelled is tested only once, before building; a CANCEL that arrives during
                    // expand is seen through expander.isCancelled below.
                    if(!cancelled) {
                        if(playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The next lines copy folder, source, shuffle mode and repeat
                                // mode, so the expanded playlist keeps the current playlist's
                                // settings, while expand receives the four arrays.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if(expander != null) {
                                    final String[] arrFiles = resources.getStringArray(filesResID);
                                    final String[] arrTitles = resources.getStringArray(titlesResID);
                                    final String[] arrDescriptions = resources.getStringArray(descriptionsResID);
                                    final String[] arrTrackTypes = resources.getStringArray(trackTypesResID);
                                    expander.folder = playlist.folder;
                                    expander.source = playlist.source;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.repeatMode = playlist.repeatMode;
                                    expandedPlaylist = expander.expand(arrFiles, arrTitles, arrDescriptions, arrTrackTypes).build();
                                }
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }

                    // A cancellation during expansion discards the result and leaves
                    // currentPlaylist unchanged.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.brametia.scaryringtonestodays.Audio338549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast and the optional save, so a later SAVE
                            // also writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(
                                    "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if(saveAfterExpanding) {
                            // Runs in the same worker call, so the status moves from EXPANDED to
                            // SAVING and then SAVED or ERROR_SAVING, with its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.brametia.scaryringtonestodays.Audio338549.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whichever playlist is current when this intent is handled, for
                // instance the result of an earlier EXPAND.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                    intent.getStringExtra(
                            "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME"
                    );
                savePlaylist(currentPlaylist, filename);
            }
        }
    }
}

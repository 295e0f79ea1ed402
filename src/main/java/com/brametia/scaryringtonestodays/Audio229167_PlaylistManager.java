/*
 * Loads, expands and saves a playlist in background jobs that the IntentService worker thread runs
 * one queued intent at a time, and reports each outcome by broadcast. A single static Playlist
 * passes work from job to job: LOAD fills it from a file, EXPAND replaces it with a version built
 * from string-array resources, and SAVE writes it back to a file. Each step records a
 * PlaylistStatus in a field and in a private SharedPreferences file, so the static getStatus
 * helpers let other components poll progress without binding. CANCEL is handled in onStartCommand
 * on the main thread, by setting volatile flags that the running job checks afterwards.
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
 * Each service instance owns its own cancel flag, loader and expander; only the playlist is kept
 * across instances.
 */
public class Audio229167_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast copy its name,
     * and onDestroy reads it to leave a saving loader alone. It is volatile because setStatus runs
     * on the worker thread while onDestroy runs on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives service instances and can be read or replaced by other
     * classes through getPlaylist and setPlaylist; EXPAND and SAVE act on whatever it holds when
     * they run.
     */
    private static Playlist playlist = null;

    /**
     * Set to true only by CANCEL in onStartCommand and read by the LOAD and EXPAND branches;
     * nothing in this class clears it again.
     */
    private volatile boolean cancelled;

    /**
     * Loader of the current load or save, kept in a field so CANCEL and onDestroy can mark it
     * cancelled from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander of the latest EXPAND job, kept reachable for the same reason as the loader; it
     * stays set after that job ends, so the cancel check in the LOAD branch consults it too.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio229167_PlaylistManager() {
        super("Audio229167_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(final Playlist inPlaylist) {
        playlist = inPlaylist;
    }

    /**
     * Reads the status that setStatus persisted, so any component with a ContextWrapper can check
     * progress; UNKNOWN comes back when nothing has been stored yet. setStatus stores name(),
     * which valueOf maps back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(
                "com.brametia.scaryringtonestodays.Audio229167.PlaylistManager", 0);

        if (pref != null) {
            if (pref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(pref.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * EXPANDING also counts as loading, so a caller sees a busy state for the whole expand job.
     */
    static boolean isLoading(ContextWrapper context) {

        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {

        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well, matching the expand branch that can end with
     * savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {

        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A loader is cancelled only if it is still running or pending and the status is not
        // SAVING, so a save in progress is left to finish; an unfinished expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null
                && (expander.isRunning() || expander.isPending())) {

            expander.cancel();
        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // LOAD sets LOADING, then reads the file and checks its age; the branch ends in exactly
        // one of the ERROR, PLAYLIST_NOT_LOADED or PLAYLIST_LOADED broadcasts.
        if ("com.brametia.scaryringtonestodays.Audio229167.PlaylistManager.action.LOAD".equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(
                    "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");

            // The default is 86400000 ms, which is 24 * 60 * 60 * 1000, one day; zero or a
            // negative value turns off the age check in loadPlaylist.
            final long maxAgeMillisecs
                    = intent.getLongExtra(
                    "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            // Checked before any loader exists; the error broadcast carries ERROR_LOADING and the
            // empty filename, while a null name is left out of the broadcast entirely.
            if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);

                return;
            }

            final Playlist loadedPlaylist
                    = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation wins over the load result: even a fully loaded playlist is discarded
            // and reported as CANCELLED_LOADING if CANCEL arrived meanwhile.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);

                return;

            } else if (loadedPlaylist == null) {

                // The status extra carries whatever loadPlaylist recorded: STALE, NOT_FOUND or
                // ERROR_LOADING. It stays LOADING if open reported cancellation without throwing.
                Intent intentPlaylistNotLoaded = new Intent();

                intentPlaylistNotLoaded.setAction(
                        "com.brametia.scaryringtonestodays.Audio229167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                intentPlaylistNotLoaded
                        .addCategory(Intent.CATEGORY_DEFAULT);

                intentPlaylistNotLoaded
                        .putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS",
                                status.name());
                intentPlaylistNotLoaded
                        .putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                                filename);

                sendBroadcast(intentPlaylistNotLoaded);

                return;
            }

            if (loadedPlaylist != null) {

                Intent intentPlaylistLoaded = new Intent();

                intentPlaylistLoaded.setAction(
                        "com.brametia.scaryringtonestodays.Audio229167.PlaylistManager.broadcast.PLAYLIST_LOADED");

                intentPlaylistLoaded
                        .addCategory(Intent.CATEGORY_DEFAULT);

                // Stored in the static field before the broadcast goes out, so a receiver calling
                // getPlaylist finds the new playlist; the status stays FRESH as loadPlaylist set
                // it.
                Audio229167_PlaylistManager.playlist = loadedPlaylist;

                intentPlaylistLoaded
                        .putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                                filename);

                sendBroadcast(intentPlaylistLoaded);
            }

            return;

        } else if ("com.brametia.scaryringtonestodays.Audio229167.PlaylistManager.action.EXPAND".equals(action)) {

            // EXPAND takes the current static playlist and rebuilds it from four string arrays
            // whose resource ids arrive as extras; without a loaded playlist it reports
            // ERROR_EXPANDING with neither filename nor id.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlistToExpand = getPlaylist();

            if (playlistToExpand != null) {

                String playlistIdToExpand = playlistToExpand.id;

                final int filesResId = intent.getIntExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 0);

                final int titlesResId = intent.getIntExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 0);

                final int descriptionsResId = intent.getIntExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                final int trackTypesResId = intent.getIntExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String returnToFilename
                        = intent.getStringExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");

                // !"".equals(null) is true, so a missing filename still enables saving when the
                // flag is set; savePlaylist then rejects the null name with ERROR_SAVING and an
                // error broadcast.
                final boolean saveAfterExpanding
                        = ( !"".equals(returnToFilename)
                        && intent.getBooleanExtra(
                                "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false) );

                Playlist expandedPlaylist = null;

                // A CANCEL received before this point ends the job before any resources are read.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistToExpand.id);
                    return;

                } else {

                    if (playlistToExpand != null) {

                        Resources r = getResources();

                        if (r != null) {

                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.title);

                            if (expander != null) {

                                String[] files = r.getStringArray(filesResId);

                                String[] titles = r.getStringArray(titlesResId);

                                String[] descriptions = r.getStringArray(
                                        descriptionsResId);

                                String[] trackTypes = r.getStringArray(
                                        trackTypesResId);

                                // The expanded playlist keeps the original's folder, source,
                                // shuffle and repeat settings, while the track data is passed to
                                // expand.
                                expander.folder
                                        = playlistToExpand.folder;

                                expander.source
                                        = playlistToExpand.source;

                                expander.shuffleMode
                                        = playlistToExpand.shuffleMode;

                                expander.repeatMode
                                        = playlistToExpand.repeatMode;

                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // The expander's own cancel state is checked first, so a cancel during expand()
                // reports CANCELLED_EXPANDING even if build() returned a playlist.
                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistIdToExpand);

                    return;

                } else if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    Intent intentPlaylistExpanded = new Intent();

                    intentPlaylistExpanded.setAction(
                            "com.brametia.scaryringtonestodays.Audio229167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                    intentPlaylistExpanded
                            .addCategory(Intent.CATEGORY_DEFAULT);

                    if (expandedPlaylist != null) {
                        // Replacing the static playlist before the broadcast lets receivers read
                        // the expanded version at once.
                        Audio229167_PlaylistManager.playlist = expandedPlaylist;

                        intentPlaylistExpanded
                                .putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);

                        sendBroadcast(intentPlaylistExpanded);
                    }

                    // The save runs in the same job after the EXPANDED broadcast, so the status
                    // moves on to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {

                        savePlaylist(expandedPlaylist, returnToFilename);

                        return;
                    }

                } else {

                    // Reached when resources were null or build() gave null; the id of the
                    // playlist that was to be expanded still goes out with the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistIdToExpand);
                }

            } else {

                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);
            }

            return;

        } else if ("com.brametia.scaryringtonestodays.Audio229167.PlaylistManager.action.SAVE".equals(action)) {

            // SAVING is set here and again inside savePlaylist; a null playlist or a missing or
            // empty filename goes straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(getPlaylist(),
                    intent.getStringExtra(
                            "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME"));

            return;

        } else if ("com.brametia.scaryringtonestodays.Audio229167.PlaylistManager.action.CANCEL".equals(action)) {

            // Cancelling is handled in onStartCommand
            return;

        } else {

            return;
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for the worker,
     * so CANCEL reaches a job already in progress instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null
                && "com.brametia.scaryringtonestodays.Audio229167.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {

            // The flags are set before stopSelf; the volatile fields make them visible to the
            // worker at its next check.
            cancelled = true;

            if (loader != null) {

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {

                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which repeats the cancel for anything still
            // unfinished; this path marks the loader cancelled even during a save, which onDestroy
            // alone would not.
            stopSelf();
        }

        // The CANCEL intent is still passed to the superclass and queued; onHandleIntent returns
        // on it without doing any work.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file opens without cancel or failure and passes the age
     * check; each outcome is recorded through setStatus for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // The clock is read before open, so time spent opening the file does not count
                // toward its age.
                final long timeNowMillisecs = System.currentTimeMillis();

                loader.open(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example: with the default limit of 86400000 and a timestamp 90000000 ms old, the
                // age exceeds the limit and the result is STALE; a timestamp in the future gives a
                // negative age, which is STALE as well.
                final long fileAgeMillisecs = timeNowMillisecs - loader.timestamp;

                // A non-positive maximum age accepts a file of any age
                if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0
                        || fileAgeMillisecs > maxAgeMillisecs)) {

                    setStatus(PlaylistStatus.STALE);

                    return null;

                } else {

                    // Only a file that passes the age check is read in full; the stale path
                    // returns after open without reading.
                    playlist = loader.read(this);

                    setStatus(PlaylistStatus.FRESH);

                    return playlist;
                }

            } catch (FileNotFoundException fnf) {

                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ie) {

                ie.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename) {

        // The same guard serves the SAVE branch and the save after expanding; the failure is
        // reported with the filename when it is not null and with no playlist id.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The new loader replaces any earlier one in the field, so a CANCEL or onDestroy during
        // the save targets this one; onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {

            return;
        }

        try {
            // SAVED and the PLAYLIST_SAVED broadcast follow only when save returns without
            // throwing; an IOException drops to the ERROR_SAVING path below.
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intentPlaylistSaved = new Intent();

            intentPlaylistSaved.setAction(
                    "com.brametia.scaryringtonestodays.Audio229167.PlaylistManager.broadcast.PLAYLIST_SAVED");

            intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);

            intentPlaylistSaved
                    .putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                            filename);

            sendBroadcast(intentPlaylistSaved);

            return;

        } catch (IOException ie) {

            ie.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);

        return;
    }

    /**
     * Keeps the in-memory field and the persisted copy in step. commit writes synchronously on the
     * worker thread, so getStatus called from another component sees the new value as soon as this
     * returns; mode 0 is MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus setToStatus) {

        status = setToStatus;

        SharedPreferences pref = getSharedPreferences(
                "com.brametia.scaryringtonestodays.Audio229167.PlaylistManager", 0);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString("STATUS", setToStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Every failure path ends here; the STATUS extra is taken from the current status field, so
     * setStatus must record the failure status before this call.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {

        Intent intent = new Intent();

        intent.setAction(
                "com.brametia.scaryringtonestodays.Audio229167.PlaylistManager.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null) {
            intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        sendBroadcast(intent);
    }
}

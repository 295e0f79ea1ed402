/*
 * Acts as a background service that loads a playlist file, expands it from resource string arrays,
 * or saves it, handling one queued intent at a time on the IntentService worker and announcing
 * each result with a broadcast. A static Playlist is the only state shared between jobs and
 * instances: LOAD sets it, EXPAND replaces it, and SAVE writes it out. Every transition goes
 * through setStatus, which stores the status in a field and in a private SharedPreferences file,
 * so the static getStatus, isLoading, isExpanding and isSaving helpers work from any component.
 * CANCEL is handled in onStartCommand rather than in the queue, flagging the running loader or
 * expander through volatile fields.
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
 * Per-instance state is the cancel flag, loader and expander; the playlist alone is static.
 */
public class Audio229168_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the last status written by setStatus; broadcasts copy its name, and
     * onDestroy on the main thread checks it for SAVING, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held statically so the playlist survives between service instances and is available to other
     * classes through getPlaylist and setPlaylist; EXPAND and SAVE operate on its current value.
     */
    private static Playlist playlist = null;

    /**
     * Raised only by CANCEL in onStartCommand and never lowered within an instance; the LOAD and
     * EXPAND branches test it.
     */
    private volatile boolean cancelled;

    /**
     * The current load or save loader, held in a field so the main thread can set its state to
     * CANCELLED while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The latest expander, held for cancellation in the same way; it remains set after its job, so
     * a later LOAD also checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio229168_PlaylistManager() {
        super("Audio229168_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(final Playlist inPlaylist) {
        playlist = inPlaylist;
    }

    /**
     * Returns the persisted status, or UNKNOWN if none has been written; because setStatus stores
     * name(), valueOf turns it back into the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(
                "com.brametia.scaryringtonestodays.Audio229168.PlaylistManager", 0);

        if (pref != null) {
            if (pref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(pref.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Treats EXPANDING as loading too, so the whole expand job reads as busy.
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
     * Treats EXPANDING as saving as well, consistent with an expand job that can finish by calling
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

        // An unfinished loader is marked cancelled unless the status is SAVING, which lets a save
        // run to completion; an unfinished expander is cancelled regardless of status.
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

        // LOAD moves to LOADING, opens and age-checks the file, and finishes with exactly one
        // broadcast: ERROR, PLAYLIST_NOT_LOADED or PLAYLIST_LOADED.
        if ("com.brametia.scaryringtonestodays.Audio229168.PlaylistManager.action.LOAD".equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(
                    "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");

            // Without the extra the limit is 86400000 ms, that is 24 * 60 * 60 * 1000 or one day;
            // a value of zero or below skips the age check.
            final long maxAgeMillisecs
                    = intent.getLongExtra(
                    "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            // Rejected before a loader is created; the ERROR broadcast carries an empty filename
            // but omits a null one.
            if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);

                return;
            }

            final Playlist loadedPlaylist
                    = loadPlaylist(filename, maxAgeMillisecs);

            // A cancel that arrived during the load overrides the result, so even a successfully
            // read playlist is dropped and CANCELLED_LOADING is reported.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);

                return;

            } else if (loadedPlaylist == null) {

                // The status extra reflects the reason recorded by loadPlaylist.
                Intent intentPlaylistNotLoaded = new Intent();

                intentPlaylistNotLoaded.setAction(
                        "com.brametia.scaryringtonestodays.Audio229168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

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
                        "com.brametia.scaryringtonestodays.Audio229168.PlaylistManager.broadcast.PLAYLIST_LOADED");

                intentPlaylistLoaded
                        .addCategory(Intent.CATEGORY_DEFAULT);

                // The static field is updated before broadcasting so receivers can fetch the
                // playlist right away; the status is still FRESH from loadPlaylist.
                Audio229168_PlaylistManager.playlist = loadedPlaylist;

                intentPlaylistLoaded
                        .putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                                filename);

                sendBroadcast(intentPlaylistLoaded);
            }

            return;

        } else if ("com.brametia.scaryringtonestodays.Audio229168.PlaylistManager.action.EXPAND".equals(action)) {

            // EXPAND needs a playlist already in the static field; without one it reports
            // ERROR_EXPANDING with no filename and no id.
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

                // The empty-string test lets a null filename through, so with the flag set
                // savePlaylist is still called and fails with ERROR_SAVING.
                final boolean saveAfterExpanding
                        = ( !"".equals(returnToFilename)
                        && intent.getBooleanExtra(
                                "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false) );

                Playlist expandedPlaylist = null;

                // An earlier CANCEL stops the job here, before any resource arrays are fetched.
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

                                // Folder, source, shuffle mode and repeat mode carry over from the
                                // playlist being expanded, while the four resource arrays are
                                // passed to expand.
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

                // Checked before the result, so a cancel raised during expand() yields
                // CANCELLED_EXPANDING even when build() produced a playlist.
                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistIdToExpand);

                    return;

                } else if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    Intent intentPlaylistExpanded = new Intent();

                    intentPlaylistExpanded.setAction(
                            "com.brametia.scaryringtonestodays.Audio229168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                    intentPlaylistExpanded
                            .addCategory(Intent.CATEGORY_DEFAULT);

                    if (expandedPlaylist != null) {
                        // The expanded playlist replaces the static one before the broadcast is
                        // sent.
                        Audio229168_PlaylistManager.playlist = expandedPlaylist;

                        intentPlaylistExpanded
                                .putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);

                        sendBroadcast(intentPlaylistExpanded);
                    }

                    // When requested, saving follows within the same job after the EXPANDED
                    // broadcast, changing the status to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {

                        savePlaylist(expandedPlaylist, returnToFilename);

                        return;
                    }

                } else {

                    // Covers null resources and a null result from build(); the error still names
                    // the playlist id that was being expanded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistIdToExpand);
                }

            } else {

                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);
            }

            return;

        } else if ("com.brametia.scaryringtonestodays.Audio229168.PlaylistManager.action.SAVE".equals(action)) {

            // Sets SAVING before savePlaylist, which validates its inputs and sets SAVING again
            // only if they pass.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(getPlaylist(),
                    intent.getStringExtra(
                            "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME"));

            return;

        } else if ("com.brametia.scaryringtonestodays.Audio229168.PlaylistManager.action.CANCEL".equals(action)) {

            // Cancelling is handled in onStartCommand
            return;

        } else {

            return;
        }
    }

    /**
     * Called on the main thread for each incoming intent before it is queued, which lets CANCEL
     * interrupt a job the worker is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null
                && "com.brametia.scaryringtonestodays.Audio229168.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {

            // Set before stopSelf; the worker sees it at its next check because the field is
            // volatile.
            cancelled = true;

            if (loader != null) {

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {

                expander.cancel();
            }

            // stopSelf triggers onDestroy, which cancels anything still unfinished; here, unlike
            // in onDestroy, the loader is marked cancelled even while saving.
            stopSelf();
        }

        // CANCEL is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Produces a playlist only if open succeeds without cancel or failure and the file passes the
     * age check; every other outcome is left to the caller through the status and the loader
     * state.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Taking the time before open keeps the opening time out of the age calculation.
                final long timeNowMillisecs = System.currentTimeMillis();

                loader.open(this, filename);

                // A cancelled loader returns null without a status change; onHandleIntent then
                // sees loader.isCancelled() and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: a limit of 3600000 and a timestamp 5000000 ms ago gives an age over the
                // limit, so STALE; a future timestamp gives a negative age, also STALE.
                final long fileAgeMillisecs = timeNowMillisecs - loader.timestamp;

                // A non-positive maximum age accepts a file of any age
                if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0
                        || fileAgeMillisecs > maxAgeMillisecs)) {

                    setStatus(PlaylistStatus.STALE);

                    return null;

                } else {

                    // The file is read in full only after it passes the age check.
                    playlist = loader.read(this);

                    setStatus(PlaylistStatus.FRESH);

                    return playlist;
                }

            } catch (FileNotFoundException fnf) {

                // Caught ahead of IOException, its superclass, so a missing file gets NOT_FOUND
                // rather than ERROR_LOADING.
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

        // Used by SAVE and by the save after expanding; the failure broadcast carries the filename
        // when present and no playlist id.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This loader replaces the previous one, so cancellation from the main thread reaches the
        // save; onDestroy skips it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {

            return;
        }

        try {
            // Only a save that returns normally leads to SAVED and PLAYLIST_SAVED; an IOException
            // falls through to ERROR_SAVING.
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intentPlaylistSaved = new Intent();

            intentPlaylistSaved.setAction(
                    "com.brametia.scaryringtonestodays.Audio229168.PlaylistManager.broadcast.PLAYLIST_SAVED");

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
     * Updates the field and commits the persisted copy synchronously, so a getStatus call
     * elsewhere reads the new value once this returns; mode 0 is MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus setToStatus) {

        status = setToStatus;

        SharedPreferences pref = getSharedPreferences(
                "com.brametia.scaryringtonestodays.Audio229168.PlaylistManager", 0);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString("STATUS", setToStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Shared by every failure path; the STATUS extra comes from the status field, so the caller
     * sets the failure status first.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {

        Intent intent = new Intent();

        intent.setAction(
                "com.brametia.scaryringtonestodays.Audio229168.PlaylistManager.broadcast.ERROR");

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

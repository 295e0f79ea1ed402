package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Constructs, saves, and loads playlists in a thread. */
public class Audio338558_PlaylistManager extends IntentService {

    // Set to true by onStartCommand when cancelling the service
    private volatile boolean cancelled;
    // Current status (loading, saving, expanding, etc.)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Loader, if loading or saving a playlist
    private volatile Playlist.PlaylistLoader loader;
    // Expander, if expanding a playlist
    private volatile Playlist.PlaylistExpander expander;
    // Last playlist loaded or expanded
    private static Playlist currentPlaylist;

    public Audio338558_PlaylistManager() {
        super("Audio338558_PlaylistManager");
    }

    /** Returns the most recently loaded or expanded playlist. */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /** Replaces the current playlist. */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /** Loads a playlist from a file.
     *
     * @param plFileName The name of the file from which to load the playlist.
     * @param maxMillisecs If greater than 0 and the playlist was built more than this many
     *                     millisecs ago (or in the future), the status becomes
     *                     {@link PlaylistStatus#STALE} and the method returns {@code null}.
     *
     * @return The loaded playlist, or {@code null} if it is stale, was not loaded
     *         or an error occurred. */
    private Playlist loadPlaylist(String plFileName, long maxMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            PlaylistStatus newStatus;

            try {
                long now = System.currentTimeMillis();
                loader.open(this, plFileName);

                // If the loader was cancelled or reported an error, null is returned. A cancel sets
                // no status, so the status stays as the caller left it (LOADING for a LOAD intent);
                // an error sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age is measured from before open, so time spent opening the file does
                    // not count toward the limit.
                    long ageMillisecs = now - loader.timestamp;

                    // A negative age means the build time lies in the future and is treated as
                    // stale too. For example, with the default 86400000 ms (24 h), a playlist built 25
                    // hours ago is rejected without reading its tracks.
                    if (maxMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);
        }

        return playlist;
    }

    /** Gets the last reported playlist status. */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            currentStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                                                                             PlaylistStatus.UNKNOWN.name()));
        }

        return currentStatus;
    }

    /** Saves a playlist.
     *
     * <p> If saved successfully, broadcasts a playlist-saved intent
     * with the file name as extra.
     *
     * <p> On error, broadcasts an error intent.
     *
     * @param playlist The playlist to save.
     *
     * @param filename Name of file to save the playlist to. */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty file name skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Updates the current status. */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences =
            getSharedPreferences("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /** Broadcast some sort of error */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

    /** Returns {@code true} if the status is {@code EXPANDING}. */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /** Returns {@code true} if the status is either {@code LOADING} or {@code EXPANDING}. */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);

        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /** Returns {@code true} if the status is either {@code SAVING} or {@code EXPANDING}. */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);

        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A save in progress is left running so the file is not cut off part-way; only loads, and
        // any matching or expanding, are cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                long maxMillisecs = intent.getLongExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxMillisecs);

                    // Cancellation is checked before the null result, so a cancelled load is
                    // reported as CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Failed to load
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart from this
                        // status extra.
                        broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        // Broadcast a successful load
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only after a successful load.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist the last LOAD or EXPAND left in
                // currentPlaylist.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                // The id is taken before expanding so error broadcasts can name the source
                // playlist even when expansion fails.
                String playlistId = playlist.id;
                String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                // A missing FILENAME extra leaves filename null, and null passes the empty-string
                // test. Saving is then attempted, and savePlaylist reports ERROR_SAVING for the
                // null name.
                boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expander != null) {
                            // Each resource ID defaults to 0 when its extra is absent.
                            // getStringArray throws Resources.NotFoundException for an ID that
                            // does not exist, so all four IDs must be supplied.
                            int filesResID = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 0);
                            String[] files = resources.getStringArray(filesResID);
                            int titlesResID = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 0);
                            String[] titles = resources.getStringArray(titlesResID);
                            int descriptionsResID = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            int trackTypesResID = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);

                            // The settings are copied from the source playlist, so the
                            // expanded result keeps the same folder, source and modes.
                            expander.folder = playlist.folder;
                            expander.source = playlist.source;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }

                    }
                }

                // A cancel that arrives during expand() is reported as CANCELLED_EXPANDING, and
                // any partial result is dropped without being saved or made current.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (expanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before its broadcast is sent, so
                        // receivers that call getCurrentPlaylist see the new one.
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // Saving runs only after PLAYLIST_EXPANDED has been sent. A save failure then
                    // broadcasts ERROR with status ERROR_SAVING, but the expanded playlist stays
                    // current.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }

                }

            } else if ("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again. This earlier call covers the time spent reading
                // the extras.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            // CANCEL is caught here on the main thread because IntentService queues intents one at
            // a time; waiting for onHandleIntent would only see it after the running load or
            // expand had finished.
            if ("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag stays set for the rest of this instance, so any LOAD or EXPAND handled
                // later by the same instance reports a cancellation.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf lets onDestroy run, and onDestroy cancels any load or expansion still
                // in progress.
                stopSelf();
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }
}

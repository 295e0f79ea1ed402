package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on a single worker thread. Progress is
 * mirrored into private preferences so other components can poll it through the static helpers,
 * and results are announced by broadcast.
 */
public class Audio229118_PlaylistManager extends IntentService {
    /**
     * Static, so the loaded playlist outlives this service instance and is shared with any caller
     * of getCurrentPlaylist. It is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    //region Private fields
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set from the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status written by setStatus. onDestroy and the broadcasts read
     * this copy rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    //endregion

    //region Constructors

    /**
     * Creates the service, naming its worker thread after the class.
     *
     */
    public Audio229118_PlaylistManager() {
        super(Audio229118_PlaylistManager.class.getSimpleName());
    }
    //endregion


    //region Package-level status helpers

    /**
     * Reads the preference for -STATUS- and
     * finds the matching value in the
     * {@link PlaylistStatus} enum.
     * @return The value matching -STATUS-
     * in preferences, or -UNKNOWN- if
     * preferences did not exist or did not
     * contain it
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Starts as UNKNOWN so a missing preferences file or key still yields a value.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.brametia.scaryringtonestodays.Audio229118.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a constant name.
            // Only setStatus writes this key, so renaming a constant can break reading an older
            // stored value.
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        preferences.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name()
                        )
                );
            }
        }
        return status;
    }

    /**
     * Returns true if {@link PlaylistStatus} is -EXPANDING-
     * @return True if {@link PlaylistStatus} is -EXPANDING-,
     * false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if {@link PlaylistStatus} is -LOADING-
     * or -EXPANDING-
     * @return True if {@link PlaylistStatus} is -LOADING-
     * or -EXPANDING-, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if {@link PlaylistStatus} is -SAVING-
     * or -EXPANDING-
     * @return True if {@link PlaylistStatus} is -SAVING-
     * or -EXPANDING-, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

	/**
	 * Return the playlist that is currently loaded
	 * @return The currently loaded playlist
	 */
   static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Sets the currently loaded playlist to the provided Playlist
	 * @param playlist Playlist to load as the current one
	 */
   static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    //endregion

    //region Public overriden functions

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file write is not cut short. Any running
        // expander is still cancelled.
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here on the main thread, before it is queued. Queued work runs strictly
        // in order, so it would otherwise wait behind the job it is meant to stop.
        if ((intent != null) && "com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels whatever is still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    //endregion


    //region Private retriever functions

    /**
     * Retrieves a saved playlist and reloads its data
     * @param filename The saved playlist filename
     * @param maxAgeMilliseconds Maximum age of the saved data; zero or less disables the check
     * @return If successful, the loaded playlist; otherwise -null-
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            long lastTime = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancelled or failed read returns null. A cancel sets no status, so the status
            // stays LOADING; a failure sets ERROR_LOADING.
            if (!(loader.isCancelled() || loader.hasFailed())) {
                // Both times are compared as millisecond values. For example, with the default
                // maximum of 86400000 ms (one day), a file written 25 hours ago gives an age of
                // 90000000 and is STALE.
                long age = lastTime - loader.timestamp;
                // A negative age means a timestamp in the future, which is also treated as stale.
                // A zero or negative maximum skips the age check.
                if ((maxAgeMilliseconds > 0) &&
                        ((age < 0) || (age > maxAgeMilliseconds))) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException exc) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException exc) {
            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    //endregion

    //region Private saver functions

    /**
     * Saves the playlist to storage
     * @param playlist The playlist to save
     * @param filename The filename to save the playlist as
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Sets ERROR_SAVING so pollers do not see a SAVING status that never completes.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent bcastSaved = new Intent();
            bcastSaved.setAction("com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
            bcastSaved.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(bcastSaved);
        } catch (IOException exc) {
            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    //endregion

    //region Private status and broadcast functions
    /**
     * Sets the value -STATUS- in preferences
     * @param status The new status value
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                "com.brametia.scaryringtonestodays.Audio229118.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a status read right after this call, even from
                // another thread, sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error
     * @param filename The filename that resulted in the error
     * @param playlistID The playlist ID that resulted in the error
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // status is read after setStatus, so the extra carries the status that caused the error.
        broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcast);
    }
    //endregion

    //region Override from IntentService to perform background actions

    /**
     * Processes messages sent to the service thread
     * @param intent The {@link Intent} containing the information.
     *               Its action must be one of the LOAD, EXPAND, SAVE or CANCEL actions
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A redelivered or empty start can pass a null intent. Without an action there is nothing
        // to do.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                    intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
            final long maxAgeMilliseconds =
                    intent.getLongExtra(
                            "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L
                    );
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // Cancellation is checked before the null result, so a cancelled load reports
            // CANCELLED_LOADING rather than NOT_LOADED.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                // This means we were cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING, so receivers can
                // tell why nothing was loaded.
                broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            } else if (playlist != null) {
                Intent bcastLoaded = new Intent();
                bcastLoaded.setAction("com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.broadcast.PLAYLIST_LOADED");
                bcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is set before the broadcast goes out, so receivers that call
                // getCurrentPlaylist see the new one.
                currentPlaylist = playlist;
                bcastLoaded.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(bcastLoaded);
                return;
            }
        } else if ("com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                // No playlist has been loaded or set, so there is no ID to report
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The source ID is kept so that error broadcasts still name the playlist being
            // expanded.
            String sourceID = playlist.id;
            Playlist newPlaylist = null;
            // Each resource ID defaults to 0 when the extra is absent. getStringArray throws
            // Resources.NotFoundException for an ID it cannot resolve.
            int filesResource =
                    intent.getIntExtra(
                            "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
                            0
                    );
            int titlesResource =
                    intent.getIntExtra(
                            "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
                            0
                    );
            int descriptionsResource =
                    intent.getIntExtra(
                            "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0
                    );
            int trackTypesResource =
                    intent.getIntExtra(
                            "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0
                    );
            String filename =
                    intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A missing filename (null) does not, and
            // savePlaylist then reports ERROR_SAVING.
            boolean save = "".equals(filename) ? false :
                    intent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                    );
            if (cancelled) {
                // Reports the cancellation and stops here
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResource);
                        String[] titles = resources.getStringArray(titlesResource);
                        String[] descriptions = resources.getStringArray(descriptionsResource);
                        String[] trackTypes = resources.getStringArray(trackTypesResource);
                        expander.folder = playlist.folder;
                        expander.source = playlist.source;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        newPlaylist = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // expander may come from an earlier request, since the field is never cleared.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourceID);
                return;
            } else if (newPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourceID);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            if ((newPlaylist != null)) {
                Intent bcastExpanded = new Intent();
                bcastExpanded.setAction("com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                bcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before broadcasting, matching the LOAD path.
                currentPlaylist = newPlaylist;
                bcastExpanded.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID",
                        newPlaylist.id
                );
                sendBroadcast(bcastExpanded);
            }
            if (save) {
                savePlaylist(newPlaylist, filename);
            }
        } else if ("com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again after validating, or ERROR_SAVING if there is no
            // current playlist.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if ("com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }

    //endregion
}

package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.brametia.scaryringtonestodays.Playlist.PlaylistExpander;
import com.brametia.scaryringtonestodays.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handle the loading, general manipulation and saving of playlists.
 * 
 */
public class Audio338548_PlaylistManager extends IntentService {
    /**
     * Name of the private shared preferences file that holds the status, so readStatus can see
     * what a running instance last wrote through setStatus.
     */
    static final String SETTINGS_NAME = "com.brametia.scaryringtonestodays.Audio338548.PlaylistManager";

    static final String KEY_STATUS    = "STATUS";

    // The currently loaded playlist.
    private static Playlist           currentPlaylist;

    // Get the currently loaded playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set from onStartCommand on the main thread and read in onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean       cancelled;
    private volatile PlaylistLoader    loader;
    private volatile PlaylistExpander expander;

    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast send its
     * name, so set it before broadcasting.
     */
    private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;

    /**
     * Construct an instance.
     */
    public Audio338548_PlaylistManager() {
      super("Audio338548_PlaylistManager");
   }

    /**
     * Load the named playlist if it is less than a maximum age, where the age
     * is computed as the difference between the current time and the time the
     * playlist was built.
     * 
     * @param filename
     *            The name of the file holding the playlist to be loaded.
     * @param maxAge
     *            The maximum age in milliseconds; zero or less means no limit.
     * @return the Playlist object created from file.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        // Stored in the field so onStartCommand and onDestroy can mark the running load cancelled.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Time taken before loading, so the age is measured against the moment the request
                // started.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled load returns null without setting a status, which leaves the status
                // as it was; a failed load sets ERROR_LOADING first.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Example: with the default maxAge of 86,400,000 ms, a playlist built 25 hours ago
                // is 90,000,000 ms old and is STALE.
                final long difference = now - loader.timestamp;
                /*
                 * This is so we can handle a passed maximum age of -1 meaning
                 * there is no maximum age and we're OK with returning stale
                 * data if that's all there is.
                 */
                if ((maxAge > 0) && ((difference < 0) || (difference > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
            }
            catch (final FileNotFoundException e) {
                // Must stay before the IOException catch, because FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Read the status of the PlaylistManager from its shared preferences.
     * 
     * @param owner
     *            The ContextWrapper that owns the settings.
     */
    static PlaylistStatus readStatus(final ContextWrapper owner) {
        // Returned when the preferences are null or the key has never been written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = owner.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            /*
             * Beware that "result" must be set to a default value if the
             * corresponding key is not in the preferences.
             */
            if (preferences.contains(KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Set the current playlist.
     * 
     * @param playlist
     *            The playlist to set as the currently loaded playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the given playlist to the named file. Even if the file exists
     * already, it will be overwritten.
     * 
     * @param playlist
     *            The playlist to be saved.
     * @param filename
     *            The name of the file to which the playlist will be saved.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null or empty names and a null playlist skip the save and go straight to the
        // ERROR_SAVING path below.
        boolean ok = (playlist != null) && (filename != null) && !"".equals(filename);
        if (ok) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel arriving now targets this save loader.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
                catch (final IOException e) {
                    e.printStackTrace();
                    // A failed write falls through to the shared error status and broadcast below.
                    ok = false;
                }
            }
            else {
                // Returns without reporting an error.
                return;
            }
        }

        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Persist the status of the PlaylistManager to a well-known storage area.
     * This is so that other members of the PlaylistManager can make sense out
     * of what's going on.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The status is written to preferences as well as the field, so static readers in other
        // components see it.
        final SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit writes synchronously, so the stored status matches before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistID) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status last set, so callers set the error status first.
        broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcast);
    }

    /**
     * @return <code>true</code> if the PlaylistManager is currently expanding
     *         some playlist.
     */
    static boolean isExpanding(final ContextWrapper owner) {
        return readStatus(owner) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return <code>true</code> if the PlaylistManager is currently loading
     *         some playlist.
     */
    static boolean isLoading(final ContextWrapper owner) {
        final PlaylistStatus status = readStatus(owner);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return <code>true</code> if the PlaylistManager is currently saving or
     *         expanding some playlist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper owner) {
        final PlaylistStatus status = readStatus(owner);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        /*
         * Don't cancel the save if in the middle of it.
         */
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                final boolean cancellable = loader.isPending() ||
                                            loader.isRunning();
                if (cancellable) {
                    // Cancels by setting the loader state directly.
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            final boolean cancellable = expander.isPending() ||
                                        expander.isRunning();
            if (cancellable) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent // Get the file name of the
                         // playlist.
                        .getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                // The default maxAge is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long maxAge = intent // Get the maximum file age in
                         // milliseconds for the playlist
                                                   // to be
                                                   // considered fresh.
                        .getLongExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was built.
                    if (cancelled || (((loader != null) && loader.isCancelled())) || (((expander != null) && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on success.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing loaded.
                        broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if ("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist already loaded; with none, it reports
                // ERROR_EXPANDING with no id.
                final Playlist parent = Audio338548_PlaylistManager.getCurrentPlaylist();
                if (parent != null) {
                    final String id = parent.id;
                    Playlist playlist = null;
                    // A missing extra gives resource id 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResID = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(fileName) && intent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parent.id);
                        return;
                    }
                    else if (parent != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Create the playlist expander.
                            expander = new PlaylistExpander(parent.id, parent.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.folder = parent.folder;
                                expander.source = parent.source;
                                expander.shuffleMode = parent.shuffleMode;
                                // The parent's folder, source and modes are handed over to the
                                // expander, alongside the new sources.
                                expander.repeatMode = parent.repeatMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the parent as the current playlist
                            // before any save, so a later SAVE stores the expanded one.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }

                        if (savePlaylist) {
                            savePlaylist(playlist, fileName);
                        }
                    }

                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            }
            else if ("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * @see android.app.IntentService#onStartCommand(android.content.Intent,
     *      int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.action.CANCEL".equals(action)) {
                // Runs on the main thread before the intent is queued, so a load or expansion
                // already running on the worker sees the flag.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}

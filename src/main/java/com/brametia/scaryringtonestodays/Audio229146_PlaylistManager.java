package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.brametia.scaryringtonestodays.Playlist.PlaylistExpander;
import com.brametia.scaryringtonestodays.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. A service runs until it completes
 * its task, then automatically stops itself. (It will not stop, however, if
 * there are still queued tasks.) Note that tasks are processed in serial on the
 * separate service thread (rather than concurrently on the main UI thread).
 * <p/>
 * Playlist data can be loaded, expanded (see {@link PlaylistExpander}) and
 * saved to files (see {@link PlaylistLoader}).
 * <p/>
 * Tasks are passed as {@link Intent Intents}, with an associated {@link Intent#getAction() Action} and any
 * additional parameters as intent extras.
 * <p/>
 * The status of each task is stored in {@link SharedPreferences} and reported by broadcast
 * {@link Intent Intents}.
 */
public class Audio229146_PlaylistManager extends IntentService {
    /**
     * Each manager has its own preference file and action names, so its stored status and
     * broadcasts are kept apart from the other managers.
     */
    private static final String PREFS_NAME = "com.brametia.scaryringtonestodays.Audio229146.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.brametia.scaryringtonestodays.Audio229146.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brametia.scaryringtonestodays.Audio229146.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brametia.scaryringtonestodays.Audio229146.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brametia.scaryringtonestodays.Audio229146.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.brametia.scaryringtonestodays.Audio229146.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brametia.scaryringtonestodays.Audio229146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brametia.scaryringtonestodays.Audio229146.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brametia.scaryringtonestodays.Audio229146.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.brametia.scaryringtonestodays.Audio229146.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys carry no manager prefix, so every manager shares them and receivers can read them
     * the same way.
     */
    private static final String EXTRA_FILENAME = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Held statically so a playlist loaded or expanded by one service instance stays readable
     * after the service stops and by later instances; it is replaced only when a load or expand
     * succeeds, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistLoader store;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio229146_PlaylistManager() {
        super("Audio229146_PlaylistManager");
    }

    // For accessing the static playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Tries to read the specified file as a playlist.
     *
     * @param filename      name of the file to read
     * @param maxAgeMillis  how up to date the data in the file must be; if the data is older than this, it is discarded (in milliseconds)
     * @return a playlist read from the specified file if possible, otherwise null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.store = new PlaylistLoader();
        Playlist playlist = null;
        if (store != null) {
            try {
                long startDatestamp = System.currentTimeMillis();
                store.open(this, filename);
                // A cancelled load leaves the status at LOADING and returns null, so the caller
                // has to check for cancellation itself; a failed load sets ERROR_LOADING.
                boolean isCompleteAndValid = !store.isCancelled() && !store.hasFailed();
                if (isCompleteAndValid) {
                    // Age is measured from when the load started, not when it ended. For example,
                    // a file stamped 25 hours before the start is over the 24 hour default and is
                    // reported STALE.
                    long dataAge = startDatestamp - store.timestamp;
                    // A negative age means the file's timestamp is later than the clock, so it is
                    // treated as stale too. A max age of zero or less turns the age check off and
                    // accepts data of any age.
                    if (maxAgeMillis > 0 && (dataAge < 0 || dataAge > maxAgeMillis)){
                        // data could be out-of-date
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // valueOf throws if the stored name no longer matches a PlaylistStatus constant, so
            // renaming a constant breaks any status already stored.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to a file.
     * Broadcasts a {@link #BROADCAST_PLAYLIST_SAVED}, or {@link #BROADCAST_ERROR}.
     * @param playlist          the {@link Playlist playlist} to save
     * @param playlistFilename  the name of the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        boolean saved = false;
        // A null playlist, null filename or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistLoader(playlist);
            // A failed save returns early here, before the status and the error broadcast are set,
            // but a constructor result is never null, so this branch is not reached.
            if (store == null) return;
            else try {
                store.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBroadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                sendBroadcast(intentBroadcast);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // The write is made with commit, so it finishes before the call returns and
                // readStatus on another thread or component sees the new status at once.
                editor.commit();
            }

        }
    }

    /**
     * Notify subscribers that an error has occurred. Always broadcasts the current {@link #status status}. May also
     * add the source file {@link #EXTRA_FILENAME} and/or the {@link #EXTRA_PLAYLIST_ID playlist ID} to the broadcast.
     * @param filename          the name of the file to add to the broadcast, or null
     * @param playlistID   the ID of the playlist to add to the broadcast, or null
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one last set, so callers must call setStatus before this method.
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(intentBroadcast);
    }

    /*
     * Specialised status checkers
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading and, below, as saving, so callers back off while an
        // expand might still save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Standard Android start/termination events
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (status != PlaylistStatus.SAVING) {
            // A load in progress is marked cancelled so it stops; SAVING is excluded so the
            // playlist file is not left half written.
            if ((store != null) && (store.isRunning() || store.isPending()))
                store.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Performs the requested task on the service's worker thread.
     * @param intent the task request
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The age limit is in milliseconds; 86400000 is 24 × 60 × 60 × 1000.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);  // default = 24 hours
                if (filename != null && ! "".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is discarded and reported as an error, not
                    // as loaded.
                    if (cancelled || (store != null && store.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intentBroadcast);
                        }
                    } else {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING, whichever
                        // loadPlaylist left, so receivers can tell why nothing was loaded.
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intentBroadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is captured before expansion because playlist is replaced or set to
                    // null below, and the error broadcasts still need it.
                    String playlistID = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, but savePlaylist rejects null and empty
                    // names and reports ERROR_SAVING instead.
                    if (! "".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // Every resource id defaults to 0 when its extra is missing, and
                                // Resources throws for an id it cannot find, so all four extras
                                // are required.
                                String[] mediaFiles = resources.getStringArray(filesResId);
                                String[] audioTrackTitles = resources.getStringArray(titlesResId);
                                String[] audioTrackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] audioTrackTypes = resources.getStringArray(typesResId);
                                expander.folder     = playlist.folder;
                                expander.source = playlist.source;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                playlist = expander.expand(mediaFiles, audioTrackTitles, audioTrackDescriptions, audioTrackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // The expander survives from any earlier task on this instance, so if it was
                    // cancelled this reports CANCELLED_EXPANDING even when this task skipped
                    // expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(intentBroadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand so that cancellation can take effect while onHandleIntent runs
            }
        }
    }

    /**
     * Terminates any current task &amp; stops the {@link android.app.Service} when the intent's action is
     * {@link #ACTION_CANCEL}.
     * @param intent  the start request
     * @param flags   additional data about this request
     * @param startID a unique integer for this start request
     * @return        the result of {@link IntentService#onStartCommand(Intent, int, int)}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent may be busy on the worker thread,
            // which is why these fields are volatile. The flag is never cleared, so later tasks on
            // this instance are also treated as cancelled.
            cancelled = true;
            if (store != null)
                store.state = PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startID);
    }

}

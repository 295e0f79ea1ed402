/*
 * Takes playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and answers each with a broadcast whose action names the outcome. Loading opens a named file
 * through a PlaylistLoader, refuses it when its timestamp falls outside the allowed age, and
 * otherwise stores it as the static current playlist. Expanding seeds a PlaylistExpander from that
 * current playlist, feeds it four resource string arrays, replaces the current playlist with the
 * result and may save it; saving writes the current playlist to a file. All status changes pass
 * through setStatus, which commits them to private SharedPreferences so the static query methods
 * work from any Context without an instance. Cancel intents are handled in onStartCommand on the
 * main thread, which sets a flag and marks the running loader or expander cancelled for the
 * worker's later checks.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio229164_PlaylistManager extends IntentService {

    /**
     * Request actions matched in onHandleIntent; CANCEL is also caught in onStartCommand before it
     * is queued to the worker.
     */
    private static final String ACTION_LOAD =
            "com.brametia.scaryringtonestodays.Audio229164.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.brametia.scaryringtonestodays.Audio229164.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.brametia.scaryringtonestodays.Audio229164.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.brametia.scaryringtonestodays.Audio229164.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent to listeners with CATEGORY_DEFAULT; NOT_LOADED and ERROR also hold the
     * status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.brametia.scaryringtonestodays.Audio229164.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.brametia.scaryringtonestodays.Audio229164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.brametia.scaryringtonestodays.Audio229164.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.brametia.scaryringtonestodays.Audio229164.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.brametia.scaryringtonestodays.Audio229164.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used by both requests and result broadcasts; they have no per-class segment,
     * unlike the action strings.
     */
    private static final String EXTRA_FILENAME =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Private preference file holding the status as the PlaylistStatus constant's name under
     * PREF_STATUS.
     */
    private static final String PREF_STORE_NAME =
            "com.brametia.scaryringtonestodays.Audio229164.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Loader and expander of the current worker job; volatile since onStartCommand and onDestroy
     * run on the main thread and cancel through them while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Raised by a CANCEL intent in onStartCommand; read by the worker after a load and before an
     * expansion starts.
     */
    private volatile boolean cancelRequested;

    /**
     * Last status passed to setStatus here; the error and NOT_LOADED broadcasts send its name in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it and SAVE writes it
     * out.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return Audio229164_PlaylistManager.currentPlaylist;
    }
    //region Functions for static use before any instances of PlaylistManager have been created

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Gives UNKNOWN until setStatus has stored the key; a stored value that is not a
        // PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            String status = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            readStatus = PlaylistStatus.valueOf(status);
        }
        return readStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio229164_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so the answer reflects the last write even after the service
        // has stopped; a finished expand leaves EXPANDED and this returns false.
        PlaylistStatus queriedStatus = Audio229164_PlaylistManager.readStatus(context);
        boolean ret = (queriedStatus == PlaylistStatus.EXPANDING);
        return ret;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus queriedStatus = Audio229164_PlaylistManager.readStatus(context);
        boolean ret = (queriedStatus == PlaylistStatus.LOADING) || (queriedStatus == PlaylistStatus.EXPANDING);
        return ret;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus queriedStatus = Audio229164_PlaylistManager.readStatus(context);
        boolean ret = (queriedStatus == PlaylistStatus.SAVING) || (queriedStatus == PlaylistStatus.EXPANDING);
        return ret;
    }

    //endregion


    public Audio229164_PlaylistManager() {
        // Name for the worker thread IntentService creates to run onHandleIntent.
        super("Audio229164_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // if the status is not saving the playlist, cancel the loads or expands that may be in progress
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {

            // A save in progress keeps its loader running; a load is cancelled by setting its
            // state, and the expander below is cancelled regardless of status.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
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

        if (ACTION_LOAD.equals(action)) {
            // Committed before the filename check so static readers see the load has begun.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default age limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the int product
            // fits before it widens to long.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            // With a null filename the error broadcast has no filename extra; with an empty one it
            // carries "".
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist newPlaylist = loadPlaylistFile(filename, maxAgeMillisecs);
            // Cancellation outranks the result: a playlist read successfully is discarded and
            // never made current if a cancel came in; a cancelled expander left from an earlier
            // EXPAND here also triggers this.
            if (cancelRequested
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Null means loadPlaylistFile returned early; the status it set, such as STALE or
            // NOT_FOUND, gives listeners the reason.
            if (newPlaylist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            }

            if (newPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status remains FRESH from loadPlaylistFile; the current playlist is swapped
                // before the broadcast is sent.
                Audio229164_PlaylistManager.setCurrentPlaylist(newPlaylist);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            }

            return;

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Each id defaults to 0, which getStringArray rejects with
            // Resources.NotFoundException, so all four must be supplied.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: null filename plus the save flag gives true because "".equals(null) is
            // false, and savePlaylist then reports ERROR_SAVING; an empty filename never saves.
            final boolean writeOut = ("".equals(filename) == false)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist currentPlaylist = Audio229164_PlaylistManager.getCurrentPlaylist();
            Playlist expandedPlaylist = null;

            // Expansion needs a playlist from an earlier LOAD or EXPAND to build on.
            if (currentPlaylist == null) {
                // if we have a null current playlist we can't do anything useful
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            if (this.cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {

                if (currentPlaylist == null) {
                    expandedPlaylist = null;

                } else {
                    Resources resources = this.getResources();
                    if (resources != null) {

                        // Put in the field before expanding so onStartCommand or onDestroy can
                        // cancel it while it runs.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {

                            // Master arrays go to expand in the order files, titles, descriptions,
                            // track types.
                            String tracksMasterList[] = resources.getStringArray(filesResId);
                            String titlesMasterList[] = resources.getStringArray(titlesResId);
                            String descriptionsMasterList[] = resources.getStringArray(descriptionsResId);
                            String trackTypesMasterList[] = resources.getStringArray(trackTypesResId);

                            // copy the current playlist's settings onto the expander
                            expander.folder = currentPlaylist.folder;
                            expander.source = currentPlaylist.source;
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            expander.repeatMode = currentPlaylist.repeatMode;

                            // The built playlist replaces the current one unless a cancel is found
                            // next.
                            expandedPlaylist = expander.expand(tracksMasterList,
                                                               titlesMasterList,
                                                               descriptionsMasterList,
                                                               trackTypesMasterList).build();
                        }
                    }
                }
            }

            // a cancel that reached the expander while it ran is reported here
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }

            if (expandedPlaylist != null) {
                // EXPANDED is set and broadcast before any save, so a later save failure only
                // changes the status to ERROR_SAVING afterwards.
                setStatus(PlaylistStatus.EXPANDED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Swapped before sending so receivers calling getCurrentPlaylist see the expanded
                // playlist.
                Audio229164_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                sendBroadcast(broadcastIntent);

                if (writeOut) {
                    savePlaylist(expandedPlaylist, filename);
                }

            } else {
                // Reached when nothing was built, for instance when getResources returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylist.id);
            }

            return;

        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is committed first; savePlaylist sets it again or replaces it with an error
            // status.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // if there is no playlist, it's an error
            // if there is no filename to save to, it's an error
            savePlaylist(Audio229164_PlaylistManager.getCurrentPlaylist(), filename);

            return;

        } else if (ACTION_CANCEL.equals(action)) {
            // unlike other features, we don't set the status of this operation to "cancelled"
            // because this is a signal that all operations need to be cancelled.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread ahead of the queue, so a cancel reaches the job already running;
        // super still queues the CANCEL intent, which onHandleIntent ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stopping leads to onDestroy, where IntentService quits its worker looper and intents
            // still queued are dropped.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        // The new loader replaces the field so cancel paths target this load.
        loader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if (loader == null) {
            return newPlaylist;
        }

        try {
            // Clock read before opening, so age is counted from the start of the load.
            long currentTimeMillis = System.currentTimeMillis();
            loader.open(Audio229164_PlaylistManager.this, filename);

            // A cancelled open returns null with status still LOADING; onHandleIntent then reports
            // CANCELLED_LOADING from the loader's state.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return newPlaylist;
            }

            // Example: a limit of 86,400,000 ms and a file stamped 100,000,000 ms ago is over the
            // limit, so STALE; a future timestamp gives a negative age and is also STALE; a limit
            // of 0 or below disables the check.
            long timePlaylistFileAgeMillis = currentTimeMillis - loader.timestamp;
            if (maxAgeMillisecs > 0
                    && (timePlaylistFileAgeMillis < 0 || timePlaylistFileAgeMillis > maxAgeMillisecs)) {

                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // FRESH follows whatever read returns.
            newPlaylist = loader.read(Audio229164_PlaylistManager.this);

            setStatus(PlaylistStatus.FRESH);
            return newPlaylist;

        } catch (FileNotFoundException exc) {

            // Listed before IOException because FileNotFoundException extends it, so a missing
            // file gets NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
            return newPlaylist;

        } catch (IOException exc) {

            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return newPlaylist;
        }
    }

    /**
     * A missing playlist or filename is refused before the loader field changes.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Repeated because the EXPAND path arrives with status EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        // The saving loader takes the field, so onDestroy skips it while SAVING, though a CANCEL
        // in onStartCommand still sets its state.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(Audio229164_PlaylistManager.this, filename);

            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
            return;

        } catch (IOException exc) {
            exc.printStackTrace();
        }

        // Only reached when save threw; the trace is printed and the error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {

        // Updates the field and the preference; commit is synchronous, so a static query right
        // afterwards sees the new status.
        this.status = newStatus;

        SharedPreferences pref = this.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor e = pref.edit();
            if (e != null) {
                e.putString(PREF_STATUS, newStatus.name());
                e.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is read at send time, so callers always set the error status before calling.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Filename and playlist id are added only when non-null, so receivers must cope with
        // either missing.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }
}

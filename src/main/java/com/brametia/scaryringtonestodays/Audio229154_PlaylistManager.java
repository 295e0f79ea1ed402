/*
 * Services playlist requests on an IntentService worker thread. LOAD reads a saved playlist
 * through Playlist.PlaylistLoader if it is not too old. EXPAND builds a full playlist from the
 * placeholder in currentPlaylist and four string-array resources through
 * Playlist.PlaylistExpander. SAVE writes currentPlaylist to a file. Outcomes go out as broadcasts,
 * and the playlist itself is shared through the static currentPlaylist. Each step's PlaylistStatus
 * is kept in a field and committed to private SharedPreferences for the static query methods. A
 * CANCEL intent is handled in onStartCommand on the main thread, where it flags the active loader
 * or expander.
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
 * IntentService runs queued intents one after another on one worker thread, so jobs within an
 * instance never overlap. onStartCommand and onDestroy run concurrently on the main thread.
 */
public class Audio229154_PlaylistManager extends IntentService {
// preference file name and status key
    public final static String PREFS_FILE =
            "com.brametia.scaryringtonestodays.Audio229154.PlaylistManager";


    /**
     * Preference key under which setStatus stores the status name and getStatus reads it back.
     */
    public final static String STATUS_KEY =
            "STATUS";


    // Service Actions
    public final static String ACTION_LOAD =
            "com.brametia.scaryringtonestodays.Audio229154.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND =
            "com.brametia.scaryringtonestodays.Audio229154.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE =
            "com.brametia.scaryringtonestodays.Audio229154.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand, so it can interrupt a job already running on the worker instead
     * of waiting its turn.
     */
    public final static String ACTION_CANCEL =
            "com.brametia.scaryringtonestodays.Audio229154.PlaylistManager.action.CANCEL";


    // Broadcast Actions
    public final static String BROADCAST_PLAYLIST_LOADED =
            "com.brametia.scaryringtonestodays.Audio229154.PlaylistManager.broadcast.PLAYLIST_LOADED"; // Broadcast after loading
    public final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.brametia.scaryringtonestodays.Audio229154.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; // Broadcast after expansion
    public final static String BROADCAST_PLAYLIST_SAVED =
            "com.brametia.scaryringtonestodays.Audio229154.PlaylistManager.broadcast.PLAYLIST_SAVED"; // Broadcast after saving
    /**
     * Sent when a load finished uncancelled but produced no playlist. A cancel or an empty
     * filename goes out as the error broadcast instead.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.brametia.scaryringtonestodays.Audio229154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Always carries the status extra, plus the filename or playlist id when the caller has one,
     * so receivers can tell CANCELLED_LOADING from ERROR_SAVING and so on.
     */
    public final static String BROADCAST_PLAYLIST_ERROR =
            "com.brametia.scaryringtonestodays.Audio229154.PlaylistManager.broadcast.ERROR"; // Broadcast after error


    // Service Intent Extras
    public final static String EXTRA_FILENAME =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
    /**
     * This and the other three *_RES_ID extras default to 0 and go straight to
     * Resources.getStringArray, so each must be a string-array resource id.
     */
    public final static String EXTRA_FILES_RES_ID =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Consulted only when the filename extra is not an empty string. If true, savePlaylist runs
     * right after the expanded broadcast.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Long extra. A value of zero or below skips the age check in loadPlaylist.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Names the placeholder or expanded playlist in expand broadcasts so receivers can tell which
     * playlist the result belongs to.
     */
    public final static String EXTRA_PLAYLIST_ID =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID";


    // Broadcast Extras
    public final static String BROADCAST_EXTRA_STATUS =
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";


    /**
     * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. The int product fits under 2,147,483,647
     * before it is widened to long.
     */
    public final static long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;


    /**
     * Last status given to setStatus. It supplies the broadcast status extra and lets onDestroy
     * tell whether a save is in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This field and fileCache hold the active job's workers. They are volatile because they are
     * created on the worker thread and cancelled from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileCache;
    /**
     * Set only by a CANCEL in onStartCommand and never reset here, so any later LOAD or EXPAND on
     * this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * One slot shared by every instance. LOAD and EXPAND store their result here, EXPAND reads its
     * placeholder from it, and SAVE writes it to the file.
     */
    private static Playlist currentPlaylist;

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPAND takes its placeholder solely from this slot, so the playlist stored here before an
     * EXPAND intent is the one expanded.
     */
    static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Opens the file, rejects it if it is older than maxAgeInMilliSecs, and otherwise reads it. A
     * null result comes with NOT_FOUND, STALE or ERROR_LOADING, or with LOADING still set if the
     * open was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist playlist = null;

        // Assigned before open so a CANCEL arriving during open or read can reach this loader from
        // the main thread.
        this.fileCache = new Playlist.PlaylistLoader();
        if (this.fileCache != null) {

            try {
                // Sampled before open, so the time open takes is not counted in the age.
                long nowInMilliSecs = System.currentTimeMillis();

                this.fileCache.open(this, filename);

                // A cancel sets no status here, so the status stays LOADING and the caller's cancel
                // check then decides what is broadcast; a failure sets ERROR_LOADING.
                if (this.fileCache.isCancelled() ||
                        this.fileCache.hasFailed()) {
                    if (this.fileCache.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // With the default limit, a file stamped 100,000,000 ms ago has age 100,000,000,
                // which exceeds 86,400,000, so the result is STALE and null. A timestamp in the
                // future gives a negative age, also stale.
                long age = nowInMilliSecs - this.fileCache.timestamp;
                if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is set only once read returns, so a read that throws IOException ends as
                // ERROR_LOADING.
                playlist = this.fileCache.read(this);

                // we have the file!

                this.setStatus(PlaylistStatus.FRESH);

            } catch (FileNotFoundException e) {
                // doesn't exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is caught first above, so only other IOExceptions arrive
                // here and become ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status last committed by setStatus, readable from any ContextWrapper of the app,
     * or UNKNOWN if none was ever stored. valueOf relies on the stored text being an exact
     * constant name, which setStatus ensures by writing name().
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * A null playlist, or a null or empty filename, becomes ERROR_SAVING plus an error broadcast.
     * Otherwise it sets SAVING, saves through a loader built around the playlist, and reports
     * SAVED with a broadcast or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING has to be in place before the write so onDestroy, which spares the loader while
        // saving, lets the write finish.
        this.setStatus(PlaylistStatus.SAVING);

        // The save replaces any loader left in fileCache from an earlier LOAD.
        this.fileCache = new Playlist.PlaylistLoader(playlist);
        if (this.fileCache == null) {
            return;
        }

        try {
            this.fileCache.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);

            // broadcast the news
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);

            this.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field, then commits the name synchronously on the worker thread, so status queries
     * from other components see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from this.status, so callers set the failure status first. The
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * These read the persisted status, not the field. A stored EXPANDING makes all three return
     * true, and a stored FRESH makes all three return false.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Audio229154_PlaylistManager() {
        super("Audio229154_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An unfinished loader is marked CANCELLED unless a save is in progress, so reads are
        // dropped but writes are not. A pending or running expander is cancelled regardless.
        if (this.status != PlaylistStatus.SAVING &&
                this.fileCache != null &&
                (this.fileCache.isPending() || this.fileCache.isRunning())) {
            this.fileCache.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null &&
                (this.expander.isPending() ||
                        this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // called on the service's worker thread
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so isLoadingOrExpanding is true for the whole load, even when the
                // filename is then rejected.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies.
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = this.loadPlaylist(filename, maxAgeInMilliSecs);

                // Checked after loadPlaylist because the main thread may flag a cancel at any
                // moment. An expander left cancelled by an earlier EXPAND of this instance also
                // counts as a cancel here.
                if (this.cancelled ||
                        (this.fileCache != null &&
                                this.fileCache.isCancelled()) ||
                        (this.expander != null &&
                                this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast so a receiver calling getPlaylist sees the
                        // loaded playlist. The status stays at FRESH from loadPlaylist.
                        currentPlaylist = playlist;

                        intent2.putExtra(EXTRA_FILENAME, filename);

                        this.sendBroadcast(intent2);
                        return;
                    }
                } else {
                    // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // or ERROR_LOADING.
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(BROADCAST_EXTRA_STATUS, this.status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);

                    this.sendBroadcast(intent2);
                }

                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the placeholder check, so even the no-placeholder path passes through
                // EXPANDING before ERROR_EXPANDING.
                this.setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local once, so a setPlaylist call during expansion cannot change the
                // placeholder being used or reported.
                Playlist placeholderPlaylist = currentPlaylist;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                Playlist playlist = null;
                String filename = null;
                boolean shouldSave = false;

                if (placeholderPlaylist != null) {
                    String placeholderId = placeholderPlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, which can leave shouldSave true with
                    // no name. savePlaylist then ends with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Stops before any resources are read if a cancel arrived earlier, including
                    // one from before this intent.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, placeholderPlaylist.id);
                        return;
                    } else if (placeholderPlaylist != null) {

                        Resources res = this.getResources();
                        if (res != null) {
                            // The expanded playlist keeps the placeholder's id and title. Folder,
                            // source and the repeat and shuffle modes are also copied over from the
                            // placeholder.
                            this.expander = new Playlist.PlaylistExpander(placeholderPlaylist.id, placeholderPlaylist.title);
                            if (this.expander != null) {
                                // getStringArray throws Resources.NotFoundException when the id
                                // names no such resource, which includes the default 0 from a
                                // missing extra.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                this.expander.folder = placeholderPlaylist.folder;
                                this.expander.source = placeholderPlaylist.source;
                                this.expander.shuffleMode = placeholderPlaylist.shuffleMode;

                                this.expander.repeatMode = placeholderPlaylist.repeatMode;

                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This check catches a cancel that reached the expander after the cancelled
                    // flag was read above.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, placeholderId);
                        return;
                    }

                    if (playlist != null) {
                        // The playlist is published and its id broadcast first, and only then
                        // saved, so receivers may see the expanded broadcast before the status
                        // reaches SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            this.sendBroadcast(intent2);
                        }

                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, placeholderId);
                    }
                } else {
                    // With no placeholder there is no id to report, so the error broadcast carries
                    // neither extra.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static currentPlaylist. If it is null, or the filename is null or
                // empty, savePlaylist overwrites SAVING with ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // All cancel work already happened in onStartCommand, so the queued CANCEL intent
                // has nothing left to do here.
                return;
            }
        }
    }

    /**
     * Called on the main thread for each start request, before super queues the intent. This lets
     * CANCEL reach the running loader and expander right away instead of waiting behind the
     * current job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // allow the service to be interrupted
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.fileCache != null) {
                    this.fileCache.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // stop the service
                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued by super, and onHandleIntent later just returns on it.
        return super.onStartCommand(intent, flags, startId);
    }
}

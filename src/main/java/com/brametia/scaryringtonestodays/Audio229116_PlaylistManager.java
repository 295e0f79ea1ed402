/*
 * Loads, expands and saves a playlist on the single IntentService worker thread, handling one
 * intent at a time. Each step records its progress through saveStatus, in both the volatile status
 * field and a private preferences entry, and reports its outcome by broadcast. A load reads a file
 * through Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and on success
 * stores it in the static currentPlaylist. An expand builds a new playlist from four string-array
 * resources with Playlist.PlaylistExpander, replaces currentPlaylist with it and can then save it,
 * while a save writes currentPlaylist to a named file. Expand and save therefore need an earlier
 * load or setCurrentPlaylist call, and cancel intents are acted on in onStartCommand on the main
 * thread so that the worker sees them while it is busy.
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
 * <p>
 * Provides background file I/O for managing playlist files.
 * <p>
 */

public class Audio229116_PlaylistManager extends IntentService {
    /**
     * Preferences file shared by saveStatus and readStatus, so the last status outlives this
     * service instance and other components can read it through the static helpers.
     */
    private static final String PREFS = "com.brametia.scaryringtonestodays.Audio229116.PlaylistManager";

    /**
     * Each action selects one branch of onHandleIntent; CANCEL does its work in onStartCommand
     * before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also carry the
     * current status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR = "com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_STATUS = "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Key for the resource ID of the string array passed to the expander as its first argument.
     */
    private static final String EXTRA_SECONDS_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string; see shouldSave.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day and fits in int arithmetic; used when
     * a load intent has no EXPAND_MAX_AGE extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Static, so it stays valid between intents and across service instances. Only a successful
     * load or expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value given to saveStatus; it is volatile because the worker thread writes
     * it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and each save; onStartCommand and onDestroy may mark it CANCELLED from
     * the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared here, so once it is set every later load or
     * expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored text is passed to valueOf,
     * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant;
     * values written by saveStatus always match because they come from name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusStr);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end
     * by writing the file.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, and records the
     * reason as a status; the caller picks its broadcast from that status. Example: with a max age
     * of 86,400,000 and a file stamped 90,000,000 ms before loadTimestamp, the interval of
     * 90,000,000 is greater than the limit, so STALE is saved and null returned.
     */
    private Playlist loadPlaylist(final String playlistFilename, long maxAgeMilliseconds) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }

        try {
            // Now is taken before open, so the time spent opening does not count toward the
            // playlist's age.
            long loadTimestamp = System.currentTimeMillis();

            loader.open(this, playlistFilename);
            // When the loader is cancelled without failing, no status is saved here;
            // onHandleIntent sees the cancelled loader and reports CANCELLED_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long interval = loadTimestamp - loader.timestamp;
                // A max age of zero or less turns off the age check, so any timestamp is accepted.
                if (maxAgeMilliseconds <= 0) {
                    /* always accept this stale playlist, use it */
                } else if ((interval < 0) || (interval > maxAgeMilliseconds)) {
                    /* Playlist stale (or a clock set in the past) */
                    saveStatus(PlaylistStatus.STALE);
                    return result;
                }

                // The body is read only after the timestamp has passed the age check; FRESH is
                // saved even when an old file was accepted because the limit was off.
                result = loader.read(this);
                saveStatus(PlaylistStatus.FRESH);
            } else if (loader.hasFailed()) {
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            saveStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * wasError starts true, so a null playlist, a null or empty filename, or an IOException from
     * save each end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String playlistFilename) {
        boolean wasError = true;

        if (playlist != null && playlistFilename != null && !playlistFilename.equals("")) {
            saveStatus(PlaylistStatus.SAVING);
            // Replacing the loader field with one that wraps the playlist, while the status is
            // SAVING, makes onDestroy leave this write alone.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFilename);
                wasError = false;
                // The status is committed before the broadcast, so a receiver that calls
                // readStatus already sees SAVED.
                saveStatus(PlaylistStatus.SAVED);

                /* Broadcast saved playlist */
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, playlistFilename);
                sendBroadcast(intent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        if (wasError) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * The field is set first and then the preference is written with commit, which writes
     * synchronously, so the new status is stored before any broadcast that follows.
     */
    private void saveStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs;

        prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field; every caller saves a status just before this, so
     * the broadcast reports that outcome. Filename and ID extras are added only when they are not
     * null.
     */
    private void broadcastError(final String playlistFilename, final String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        sendBroadcast(intent);
    }

    public Audio229116_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio229116_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread. A loader that is running or pending is cancelled unless a save is
     * in progress, so a half-written file is not abandoned; an active expander is cancelled in
     * every case.
     */
    @Override
    public void onDestroy() {
        /* Stop loading and expanding work that is still in progress */
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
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
            // LOADING is saved before the filename is checked, so even a bad request briefly shows
            // as loading.
            saveStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
            Playlist playlist = null;

            if (playlistFilename == null || playlistFilename.equals("")) {
                saveStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);
            // Cancellation is checked after the load returns and takes priority over its result,
            // so a playlist read just before a cancel is dropped and currentPlaylist keeps its old
            // value.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);

            } else if (playlist == null) {
                /* Broadcast playlist not loaded */
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                sendBroadcast(localIntent);

            } else if (playlist != null) {
                /* Broadcast loaded playlist */
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist itself is not put in the intent; receivers read it through
                // getCurrentPlaylist.
                currentPlaylist = playlist;
                localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                sendBroadcast(localIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            saveStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist set by the last load or expand; without one it fails
            // with an error broadcast that has no filename or ID.
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (playlist == null) {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The ID is captured now so the later error broadcasts can still name the source
            // playlist.
            final String playlistID = playlist.id;

            final int secondsResID = intent.getIntExtra(EXTRA_SECONDS_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Worked case: for a null filename, "".equals(null) is false, so shouldSave follows
            // the save flag alone, and savePlaylist then reports ERROR_SAVING.
            final boolean shouldSave = !"".equals(playlistFilename) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);

            Resources res = null;
            // A cancel that arrived while this intent waited in the queue skips the expansion
            // entirely.
            if (cancelled) {
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;

            } else if (playlist == null || (res = getResources()) == null) {
                /*
                 *  Expected resources check (resources could be missing or not
                 *  yet created).
                 */

            } else {
                // The expander is stored in the field before expand runs, so onStartCommand or
                // onDestroy can cancel it partway through.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                    final String[] seconds = res.getStringArray(secondsResID);
                    final String[] titles = res.getStringArray(titlesResID);
                    final String[] descriptions = res.getStringArray(descriptionsResID);
                    final String[] trackTypes = res.getStringArray(trackTypesResID);

                    // Folder, source, shuffle and repeat settings are copied so the built playlist
                    // keeps them; the ID and title come in through the constructor.
                    expander.folder = playlist.folder;
                    expander.source = playlist.source;
                    expander.shuffleMode = playlist.shuffleMode;
                    expander.repeatMode = playlist.repeatMode;

                    expandedPlaylist = expander.expand(seconds, titles,
                                              descriptions, trackTypes).build();
                }
            }
            // A cancel during expand wins over a built result: the result is dropped and
            // currentPlaylist is left unchanged.
            if (expander != null && expander.isCancelled()) {
                /* expansion was cancelled */
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            if (expandedPlaylist != null) {
                // EXPANDED is saved first, then currentPlaylist is replaced and announced; an
                // optional save afterwards overwrites the status with SAVED or ERROR_SAVING.
                saveStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    /* Broadcast expanded playlist */
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    sendBroadcast(localIntent);
                }

                if (shouldSave) {
                    savePlaylist(expandedPlaylist, playlistFilename);
                }

            } else {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds now; with no playlist loaded, savePlaylist
            // reports ERROR_SAVING.
            saveStatus(PlaylistStatus.SAVING);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, playlistFilename);

        } else if (ACTION_CANCEL.equals(action)) {
            /* Cancellation is handled in onStartCommand() */
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach work already
     * running on the worker. The cancel intent is still passed to super and queued, where
     * onHandleIntent ignores it; all other intents pass straight through.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

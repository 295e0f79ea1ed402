/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a broadcast with CATEGORY_DEFAULT. A load reads a saved file and rejects
 * it if it is older than a maximum age; the result goes into the static loadedPlaylist. An expand
 * takes loadedPlaylist plus four string-array resources, replaces loadedPlaylist with the built
 * result, and can save it afterwards. A save writes loadedPlaylist to a file. Each step records a
 * PlaylistStatus in private shared preferences, so the static isLoading, isExpanding and isSaving
 * checks can read progress from any context. Cancel intents are acted on in onStartCommand on the
 * main thread, which flags the running loader or expander so the worker sees the cancellation.
 */
package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio338554_PlaylistManager extends IntentService {

    /**
     * Action strings select the branch in onHandleIntent; the broadcast strings are the actions
     * receivers must filter on to hear results.
     */
    private static final String ACTION_LOAD = "com.brametia.scaryringtonestodays.Audio338554.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brametia.scaryringtonestodays.Audio338554.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brametia.scaryringtonestodays.Audio338554.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brametia.scaryringtonestodays.Audio338554.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brametia.scaryringtonestodays.Audio338554.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brametia.scaryringtonestodays.Audio338554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brametia.scaryringtonestodays.Audio338554.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brametia.scaryringtonestodays.Audio338554.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.brametia.scaryringtonestodays.Audio338554.PlaylistManager.broadcast.ERROR";
    /**
     * Name of the shared preferences file and the key under which writeStatus stores the status
     * enum name, which readStatus parses back with valueOf.
     */
    private static final String SHPREFS_PLAYLISTMANAGER_NAME = "com.brametia.scaryringtonestodays.Audio338554.PlaylistManager";
    private static final String SHPREFS_PLAYLISTMANAGER_STATUS = "STATUS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_FILENAME = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 1 * 24 * 60 * 60 * 1000L; // 1 day

    /**
     * Last status written by writeStatus; broadcastError and the not-loaded broadcast send its
     * name, so writeStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance and can be reached through
     * getLoadedPlaylist; set by a successful load or expand, and read as the expand input and the
     * save source.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Current loader and expander, kept in fields so onStartCommand and onDestroy on the main
     * thread can cancel work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio338554_PlaylistManager() {
        super("Audio338554_PlaylistManager");
    }

    /**
     * Returns whatever the last successful load or expand stored, or null if neither has happened.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Opens the file to get its build timestamp, then reads the body only if it passes the age
     * check. Returns null on cancel, failure, staleness, a missing file or an IO error, and the
     * status written tells these cases apart.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before opening, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                playlistFile.open(this, fileName);
                // A cancel without failure writes no status here, so status stays LOADING until
                // onHandleIntent writes CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // cancelled or failed
                    if (playlistFile.hasFailed())
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // The timestamp is available after open and before read, so a stale file is
                    // rejected without reading its body.
                    long timestamp = playlistFile.timestamp;
                    long age = now - timestamp;
                    // A maxAge of 0 or less disables the age check. A negative age means the build
                    // time is in the future, which is also treated as stale. With the default
                    // one-day limit, a playlist built 90,000,000 ms ago is stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // it was too old
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        // use this data (it is OK)
                        playlist = playlistFile.read(this);
                        // FRESH is also written when maxAge is 0 or less, because then no age
                        // check runs.
                        writeStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // nothing saved yet
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exIO) {
                // Any IO error other than a missing file ends up here.
                exIO.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads from shared preferences rather than the field, so callers outside the service see what
     * the worker last wrote; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences shPrefs = context.getSharedPreferences(SHPREFS_PLAYLISTMANAGER_NAME, MODE_PRIVATE);
        if (shPrefs != null && shPrefs.contains(SHPREFS_PLAYLISTMANAGER_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(shPrefs.getString(SHPREFS_PLAYLISTMANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Lets callers supply the input for expand or save without running a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name is rejected with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes from SAVING to SAVED with a saved broadcast, or to
     * ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            writeStatus(PlaylistStatus.SAVING);
            // Replaces the playlistFile field, so a later cancel or onDestroy acts on this saving
            // loader; onDestroy leaves it alone while status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    writeStatus(PlaylistStatus.SAVED);
                    Intent intentPlaylistSaved = new Intent();
                    intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intentPlaylistSaved);
                } catch (IOException exIO) {
                    exIO.printStackTrace();
                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field first and then commits to preferences synchronously, so a readStatus from
     * elsewhere sees the new value as soon as this returns.
     */
    private void writeStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences shPrefs = getSharedPreferences(SHPREFS_PLAYLISTMANAGER_NAME, MODE_PRIVATE);
        if (shPrefs != null) {
            SharedPreferences.Editor editor = shPrefs.edit();
            if (editor != null) {
                editor.putString(SHPREFS_PLAYLISTMANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name carried in the broadcast tells receivers which operation failed; the file
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intentError.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intentError);
    }

    /**
     * isLoading and isSaving both treat EXPANDING as in progress, so a caller that checks either
     * one also sees a running expand.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. The intent is still passed to super, so it also reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // Marks the loader's state CANCELLED; onHandleIntent checks isCancelled once
                    // loadPlaylist returns.
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A pending or running loader is cancelled unless status is SAVING, so a save in progress is
     * not cut off. The expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before anything else, so isLoading reports true for the whole
                // request, including the invalid file name case below.
                writeStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives one day; 0 or a negative value turns off the age check in
                // loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (fileName == null || "".equals(fileName)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked first because a cancelled load also returns null.
                    // The expander check also catches an expander left cancelled by an earlier
                    // expand request.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // The status name tells receivers why nothing loaded, such as NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(intentNotLoaded);
                    } else if (playlist != null) {
                        {
                            Intent intentPlaylistLoaded = new Intent();
                            intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers calling
                            // getLoadedPlaylist get the new playlist.
                            loadedPlaylist = playlist;
                            intentPlaylistLoaded.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(intentPlaylistLoaded);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING makes isExpanding, isLoading and isSaving all report true until a
                // later status is written.
                writeStatus(PlaylistStatus.EXPANDING);
                // Expand works only from loadedPlaylist, so a load or setLoadedPlaylist must come
                // first; otherwise the result is ERROR_EXPANDING.
                Playlist inputPlaylist = loadedPlaylist;
                if (inputPlaylist == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String inputPlaylistId = inputPlaylist.id;
                    Playlist playlist = null;
                    int descrRedId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the file name is not empty and the flag is true. A null name
                    // with the flag set still gives true, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean doSave = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes id, title, folder, source, shuffle mode and
                            // repeat mode from the input playlist; the four resource arrays supply
                            // the track data to expand.
                            playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descrRedId);
                                String[] tracktypes = res.getStringArray(trackTypesResId);
                                playlistExpander.folder = inputPlaylist.folder;
                                playlistExpander.source = inputPlaylist.source;
                                playlistExpander.shuffleMode = inputPlaylist.shuffleMode;
                                playlistExpander.repeatMode = inputPlaylist.repeatMode;
                                playlist = playlistExpander.expand(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread during expand, so this
                    // is checked before the result is used.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    } else if (playlist != null) {
                        // The status is EXPANDED when the broadcast goes out, and becomes SAVING
                        // and then SAVED or ERROR_SAVING if a save follows.
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent intentPlaylistExpanded = new Intent();
                            intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the input before the broadcast, which
                            // carries the new playlist's id.
                            loadedPlaylist = playlist;
                            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(intentPlaylistExpanded);
                        }
                        // The save runs after the expanded broadcast, so receivers hear about the
                        // expansion whether or not the save succeeds.
                        if (doSave) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // Reached when no cancel happened but no playlist was built.
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written here and again inside savePlaylist if the inputs are valid.
                writeStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
}

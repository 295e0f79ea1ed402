/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the working playlist in a static field that outlives any one service instance. LOAD
 * reads a file through a PlaylistLoader and rejects one older than a maximum age; EXPAND builds a
 * new playlist from the current one plus four string-array resources and can save it afterwards;
 * SAVE writes the current playlist. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static helpers can answer from any context, and reports its outcome as
 * a broadcast. A CANCEL request is acted on in onStartCommand on the main thread, through volatile
 * fields that the worker thread checks after loading or expanding.
 */
package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio338552_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.brametia.scaryringtonestodays.Audio338552.PlaylistManager";
    private static final String BROADCAST_ERROR = "com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = "com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.action.SAVE";
    private static final String EXTRA_STATUS = "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Replaced only after a successful LOAD or EXPAND, and read by EXPAND and SAVE, so EXPAND and
     * SAVE act on whatever was loaded or expanded last, or on a value set through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These four are written on the worker thread and read or changed by onStartCommand and
     * onDestroy on the main thread, so they are volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    public Audio338552_PlaylistManager() {
        super("Audio338552_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the stored status keeps its last value
        // until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file opens, is not cancelled and is fresh enough, setting
     * FRESH; otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled loader leaves the status that the caller set.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        PlaylistStatus playlistStatus;
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore == null) return playlist;
        try {
            // The time is taken before the file is opened, so the age is measured from the start
            // of the request.
            long now = System.currentTimeMillis();
            this.playlistStore.open(this, fileName);
            // A loader that was cancelled yields null without any status change; one that has
            // failed yields null with ERROR_LOADING.
            if (this.playlistStore.isCancelled()) return playlist;
            if (this.playlistStore.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            long age = now - this.playlistStore.timestamp;
            // A maxAgeMillis of zero or less turns the check off. For example, with the default of
            // 86400000 and a file stamped 90000000 ms ago, age exceeds the limit and the result is
            // STALE; a timestamp in the future gives a negative age, which is also STALE.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.playlistStore.read(this);
            this.setStatus(PlaylistStatus.FRESH);
            return playlist;
        }
        catch (FileNotFoundException fileNotFoundException) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        this.setStatus(playlistStatus);
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast, without creating a loader. On success it sends PLAYLIST_SAVED with the file name;
     * an IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        // SAVING must be stored before writing starts, because onDestroy cancels a running loader
        // only when the status is not SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null) return;
        try {
            this.playlistStore.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, fileName);
            this.sendBroadcast(intent);
            return;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously, so by the time this returns, getStatus and the is… helpers
     * already see the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putString(KEY_STATUS, playlistStatus.name());
        editor.commit();
    }

    /**
     * The broadcast carries the current status name, so receivers can tell which failure occurred.
     * The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted, but a running or pending expander is always
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time. Every path except CANCEL and unknown actions ends with
     * a status change and at least one broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName;
        Playlist playlist;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing, the maximum age defaults to 86400000 ms, which is 24
            // hours.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            Playlist loadedPlaylist = this.loadPlaylist(fileName, maxAgeMillis);
            // A cancel request, or a loader or expander that has been cancelled, takes
            // precedence over a playlist that did load.
            if (this.cancelled || this.playlistStore != null && this.playlistStore.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            // By this point cancellation has been ruled out, so the status sent here is STALE,
            // NOT_FOUND or ERROR_LOADING.
            if (loadedPlaylist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                this.sendBroadcast(notLoadedIntent);
                return;
            }
            if (loadedPlaylist == null) return;
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // The static field is set before the broadcast, so receivers that call
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
            this.sendBroadcast(loadedIntent);
            return;
        }
        // EXPAND needs a playlist that was loaded or set earlier; without one it ends with
        // ERROR_EXPANDING.
        if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // The id is captured up front, so the error broadcasts below can name the source
            // playlist even if expansion fails.
            String playlistId = sourcePlaylist.id;
            // A missing resource extra leaves the id at 0, which is not a valid resource id, so
            // getStringArray below would throw Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty name turns saving off. A null name with the save flag set still
            // reaches savePlaylist, which then reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, sourcePlaylist.id);
                playlist = null;
                return;
            } else {
                Resources resources = this.getResources();
                if (resources != null) {
                    this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Folder, source, shuffle mode and repeat mode are copied from the source
                        // playlist onto the expander before expand is called.
                        this.playlistExpander.folder = sourcePlaylist.folder;
                        this.playlistExpander.source = sourcePlaylist.source;
                        this.playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                        this.playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                        playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }
            // A cancelled expander's result is dropped even if a playlist was built.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            this.setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                // The expanded playlist replaces the current one before EXPANDED is broadcast, so
                // a following SAVE writes the expanded version.
                currentPlaylist = playlist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.sendBroadcast(expandedIntent);
            }
            if (!saveAfterExpanding) return;
            // The save sends its own SAVED or error broadcast after EXPANDED, and it moves the
            // status past EXPANDED.
            this.savePlaylist(playlist, fileName);
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        // A CANCEL that reaches the worker thread does nothing here, because onStartCommand has
        // already acted on it.
        if (!ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before it is queued, so a CANCEL can
     * reach a load or expand that is still running. The cancel intent is still passed to super, so
     * it is queued and later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

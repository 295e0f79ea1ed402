/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a broadcast. Every status change goes both
 * to the status field and to private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. The working playlist lives in a static field
 * that callers share through getPlaylist and setPlaylist. LOAD and EXPAND replace it, while EXPAND
 * and SAVE read it, so those two need a playlist loaded or set first. CANCEL takes effect in
 * onStartCommand on the main thread, not in the worker queue.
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

public class Audio338545_PlaylistManager extends IntentService {
    /**
     * Holds the last status given to setStatus. broadcastError and the not-loaded broadcast copy
     * its name into the STATUS extra, so the failing status must be set before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker. Nothing here clears it,
     * so it stays true for the rest of this service instance, and later LOAD or EXPAND intents it
     * handles report cancellation.
     */
    private volatile boolean cancelRequested;
    /**
     * Hold the task in progress so onStartCommand and onDestroy, which run on the main thread, can
     * cancel it. Volatile makes the worker's latest assignment visible there.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader storage;
    
    /**
     * Shared by every instance and by callers of getPlaylist; replaced after a successful LOAD or
     * EXPAND.
     */
    private static Playlist currentPlaylist;

    public Audio338545_PlaylistManager() {
        super("Audio338545_PlaylistManager");
    }
    
    static Playlist getPlaylist() {
        return Audio338545_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Returns the stored playlist only when it opened without cancel or failure and is young
     * enough. Every other path returns null and leaves the reason in status; a cancelled but
     * unfailed open leaves the LOADING status set by the caller.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                storage.open(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long loadAgeMillis = now - storage.timestamp;
                    // A max age of zero or less turns the age check off, and a timestamp later
                    // than now gives a negative age, which counts as stale. Example: with the
                    // one-day limit of 86400000 ms, a playlist stored two hours ago has age
                    // 7200000 and is read as FRESH. One stored 25 hours ago has age 90000000 and
                    // is STALE, so null is returned without reading.
                    if ( (maxAgeMillis <= 0) || ( (loadAgeMillis >= 0) && (loadAgeMillis <= maxAgeMillis) ) ) {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status from preferences rather than the instance field, so it works from any
     * component and reflects the last status committed by any instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStoredStatus(context);
        return ( (status == PlaylistStatus.EXPANDING) );
    }
    
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStoredStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }
    
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStoredStatus(context);
        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }
    
    static PlaylistStatus readStoredStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.brametia.scaryringtonestodays.Audio338545.PlaylistManager", Context.MODE_PRIVATE);
        // With no stored entry the result is UNKNOWN; a stored name that is not a PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        if ( (prefs != null) && prefs.contains("STATUS") ) {
            status = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
        }
        return status;
    }
    
    /**
     * Lets a caller supply the playlist that EXPAND and SAVE will use, without a LOAD.
     */
    static void setPlaylist(final Playlist playlist) {
        Audio338545_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
     * or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ( (playlist != null) && (filename != null) && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent rsp = new Intent();
                rsp.setAction("com.brametia.scaryringtonestodays.Audio338545.PlaylistManager.broadcast.PLAYLIST_SAVED");
                rsp.addCategory(Intent.CATEGORY_DEFAULT);
                rsp.putExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                        filename
                );
                sendBroadcast(rsp);
                // Returning here keeps the failure steps below for the invalid-input and
                // IOException paths.
                return;
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so once this returns the static readers see the new status,
     * even from another component.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.Audio338545.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must treat both as
     * optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent rsp = new Intent();
        rsp.setAction("com.brametia.scaryringtonestodays.Audio338545.PlaylistManager.broadcast.ERROR");
        rsp.addCategory(Intent.CATEGORY_DEFAULT);
        rsp.putExtra(
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS",
            status.name()
        );
        if (filename != null) {
            rsp.putExtra(
                    "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                    filename
            );
        }
        if (playlistId != null) {
            rsp.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID",
                playlistId
            );
        }
        sendBroadcast(rsp);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here; a pending or running load is marked CANCELLED.
        if ( (status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning()) ) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( (expander != null) && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio338545.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day, when the extra is absent.
                final long maxPlaylistAge = intent.getLongExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ( (filename == null) || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(
                        filename,
                        null
                    );
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
                // Checked after loading so a CANCEL that arrived during the load reports
                // CANCELLED_LOADING instead of a result. A set flag, a cancelled loader, or an
                // expander left cancelled by an earlier EXPAND all qualify.
                if ( cancelRequested || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(
                        filename,
                        null
                    );
                    return;
                }
                // The STATUS extra carries the reason loadPlaylist left, such as STALE or
                // NOT_FOUND.
                if (playlist == null) {
                    final Intent rsp = new Intent();
                    rsp.setAction("com.brametia.scaryringtonestodays.Audio338545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    rsp.addCategory(Intent.CATEGORY_DEFAULT);
                    rsp.putExtra(
                            "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS",
                            status.name()
                    );
                    rsp.putExtra(
                            "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                            filename
                    );
                    sendBroadcast(rsp);
                    return;
                }
                if (playlist != null) {
                    final Intent rsp = new Intent();
                    rsp.setAction("com.brametia.scaryringtonestodays.Audio338545.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    rsp.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver that calls getPlaylist gets the
                    // new playlist.
                    currentPlaylist = playlist;
                    rsp.putExtra(
                            "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                            filename
                    );
                    sendBroadcast(rsp);
                    return;
                }
            } else if ("com.brametia.scaryringtonestodays.Audio338545.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from the playlist already loaded or set. Without one, the
                // request ends at ERROR_EXPANDING with neither filename nor id.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    // Each resource id defaults to 0 when missing, which getStringArray rejects
                    // with Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                    // Only the empty string is excluded, so a missing filename passes this test;
                    // savePlaylist then reports ERROR_SAVING for it.
                    final boolean saveAfterExpanding = ( !"".equals(filename) && intent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                                null,
                                loadedPlaylist.id
                        );
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResourceId);
                                final String[] titles = res.getStringArray(titlesResourceId);
                                final String[] descriptions = res.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                expander.folder = loadedPlaylist.folder;
                                expander.source = loadedPlaylist.source;
                                expander.shuffleMode = loadedPlaylist.shuffleMode;
                                expander.repeatMode = loadedPlaylist.repeatMode;
                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that reached the expander discards any result, so currentPlaylist
                    // keeps the unexpanded playlist.
                    if ( (expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                                null,
                                playlistId
                        );
                        return;
                    }
                    if (playlist != null) {
                        // Status becomes EXPANDED and PLAYLIST_EXPANDED is sent before any save,
                        // so a later save failure moves status to ERROR_SAVING after that
                        // broadcast has already gone out.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent rsp = new Intent();
                            rsp.setAction("com.brametia.scaryringtonestodays.Audio338545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            rsp.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            rsp.putExtra(
                                "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id
                            );
                            sendBroadcast(rsp);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(
                                null,
                                playlistId
                        );
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,
                            null
                    );
                    return;
                }
            } else if ("com.brametia.scaryringtonestodays.Audio338545.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if ("com.brametia.scaryringtonestodays.Audio338545.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService passes intents to onHandleIntent one at a time, so a CANCEL handled
            // only there would wait behind the work it means to stop. Catching it here flags and
            // cancels the current task at once.
            if ("com.brametia.scaryringtonestodays.Audio338545.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop. The CANCEL intent is still passed to super
                // below, which queues it, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. Every step writes a PlaylistStatus both to a volatile field
 * and to private shared preferences, so the static isLoading, isSaving and isExpanding checks can
 * read progress from any context. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND reads and SAVE writes out, so those actions need a prior LOAD or
 * setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main thread, setting a flag
 * and cancelling the active loader or expander.
 */
package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads playlist files, optionally expands them, optionally saves them as
 * updated files, and gives status updates on its work for other classes to
 * display to users. Once a playlist has been loaded or expanded, it is held
 * in memory here to be accessed any time without needing to load it from
 * disk or expand it again.
 */
public class Audio229139_PlaylistManager extends IntentService {

    /**
     * Set only by a CANCEL intent and never reset here, so once true every later LOAD and EXPAND
     * in this service instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Last status written by persistStatus; broadcasts send its name, so it must be set before
     * broadcastError is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each loadPlaylist and savePlaylist call and read by onDestroy and CANCEL on
     * other threads; volatile so those threads see the latest loader.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Static, so it outlives each service instance; the worker thread replaces it only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Audio229139_PlaylistManager() {
        super("Audio229139_PlaylistManager");
    }

    @Override
    /**
     * Creates a new "PlaylistManager".
     */
    public void onCreate() {
        super.onCreate();
    }

    @Override
    /**
     * Ends a "PlaylistManager" worker thread but does not cancel its
     * file work if a playlist is currently being saved.
     */
    public void onDestroy() {
        // Abandon the worker thread, but not if we're trying to save a playlist.

    	if (
    			status != PlaylistStatus.SAVING

    			&&

    			fileTask != null &&
    			(fileTask.isPending() || fileTask.isRunning())

    	)
	        fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Unlike the loader, the expander is cancelled whatever the status, but only while it is
        // pending or running.
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) expandTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // LOAD reads a file into currentPlaylist, EXPAND builds a new playlist from string-array
        // resources, SAVE writes currentPlaylist; any other action, including a queued CANCEL,
        // matches no branch and does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.action.LOAD".equals(action)) {
            	persistStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is missing; zero or a negative value turns
                // off the age check in loadPlaylist.
                final long max_age =
                intent.getLongExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (!TextUtils.isEmpty(filename)) {
                	final Playlist playlist = loadPlaylist(filename, max_age);

                    // Cancellation is checked after the load returns and wins over any result:
                    // even a playlist read successfully is dropped, not stored in currentPlaylist,
                    // and FRESH is overwritten with CANCELLED_LOADING.
                    if (cancelled
                    		|| fileTask != null && fileTask.isCancelled()
                    		|| expandTask != null && expandTask.isCancelled()
                    )
                    {
                    	persistStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    	return;
                    }
                    // On success the stored status stays FRESH from loadPlaylist; on failure the
                    // broadcast carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                	// Reached for a null or empty filename; broadcastError adds the FILENAME extra
                	// only when it is non-null, so an empty string is still sent.
                	persistStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if ("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.action.EXPAND".equals(action)) {
            	// EXPAND works on currentPlaylist, so a LOAD must have succeeded first or
            	// setCurrentPlaylist been called; otherwise it fails with ERROR_EXPANDING and no
            	// ids.
            	persistStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                	persistStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                final String playlist_id = playlist.id;
                Playlist expanded_playlist = null;
                // Each id defaults to 0 when absent, and all four arrays are looked up, so each
                // extra must name a string-array resource or getStringArray throws
                // Resources.NotFoundException.
                final int files_res_id =
                intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titles_res_id =
                intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptions_res_id =
                intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int track_types_res_id =
                intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                // Saving after expansion needs the flag and a filename other than the empty
                // string; a null filename passes this test and is then rejected by savePlaylist
                // with ERROR_SAVING.
                final boolean save_after = !"".equals(filename) &&
                intent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Only a CANCEL received before this point is seen here; one arriving during
                // expansion is caught by the expandTask.isCancelled() check below.
                if (cancelled) {
                	persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist_id);
                	return;
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and title, and the
                        // next lines copy its folder, source, shuffle and repeat settings before
                        // expand runs.
                        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expandTask != null) {
                            final String[] files =
                            res.getStringArray(files_res_id);
                            final String[] titles =
                            res.getStringArray(titles_res_id);
                            final String[] descriptions =
                            res.getStringArray(descriptions_res_id);
                            final String[] track_types =
                            res.getStringArray(track_types_res_id);

                            expandTask.folder = playlist.folder;
                            expandTask.source = playlist.source;
                            expandTask.shuffleMode = playlist.shuffleMode;
                            expandTask.repeatMode = playlist.repeatMode;

                            // expand returns an expander whose build() yields the new playlist;
                            // cancellation during expand is detected afterwards, not here.
                            final Playlist.PlaylistExpander e =
                            expandTask.expand(files, titles, descriptions, track_types);
                            expanded_playlist = e.build();
                        }
                    }
                }
                // A cancelled expansion discards whatever build() returned, leaving
                // currentPlaylist unchanged.
                if (expandTask != null && expandTask.isCancelled()) {
                	persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist_id);
                	return;
                }
                // The expanded playlist replaces currentPlaylist before the broadcast is sent, so
                // receivers calling getCurrentPlaylist see it; the optional save then moves the
                // status on to SAVED or ERROR_SAVING.
                if (expanded_playlist != null) {
                	persistStatus(PlaylistStatus.EXPANDED);
                    if (expanded_playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded_playlist;
                        broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
                        sendBroadcast(broadcast);
                    }
                    if (save_after)
                        savePlaylist(expanded_playlist, filename);
                } else {
                	persistStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlist_id);
                }
            } else if ("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; a null playlist or missing filename
                // ends in ERROR_SAVING.
                final String filename =
                intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                persistStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    /**
     * Receives intents that control a "PlaylistManager" worker thread.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, ahead of queued work, so CANCEL can
        // reach a task the worker is still running; the intent is still handed to the superclass
        // and queued.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
                if (fileTask != null) fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expandTask != null) expandTask.cancel();
                // Stopping the service leads to onDestroy, which repeats the cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @return true, iff the stored status shows a playlist being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true, iff the stored status shows a playlist being loaded or expanded
     */
    static boolean isLoading(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true, iff the stored status shows a playlist being saved or expanded
     */
    static boolean isSaving(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Callers set the status with persistStatus first, since its name is sent; each caller passes
     * at most one of filename and playlist id, and a null one adds no extra.
     */
    private void broadcastError(final String filename, final String playlist_id) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) broadcast.
      putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
      if (playlist_id != null) broadcast.
      putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
      sendBroadcast(broadcast);
    }

    /**
     * Returns the read playlist, or null when the file is missing, unreadable, cancelled or too
     * old; each outcome except cancellation stores its own status.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
    	Playlist playlist = null;
    	fileTask = new Playlist.PlaylistLoader();
    	if (fileTask != null)
        try {
            // Taken before open, so the time spent opening does not count toward the file's age.
            final long now = System.currentTimeMillis();

            fileTask.open(this, filename);

            // A cancelled read returns null without changing the stored status; a failed read
            // stores ERROR_LOADING.
            if (fileTask.isCancelled() || fileTask.hasFailed()) {
            	if (fileTask.hasFailed()) persistStatus(PlaylistStatus.ERROR_LOADING);
            	return null;
            }

            // With the default one day (86,400,000 ms), a file stamped 90,000,000 ms before now
            // gives stale 90,000,000 and is STALE; a timestamp in the future gives a negative
            // stale and is also STALE.
            final long stale = now - fileTask.timestamp;

            if (max_age > 0L && (stale < 0L || stale > max_age)) {
            	// too old
            	persistStatus(PlaylistStatus.STALE);
            	return null;
            }
            // read runs only after the age check passes, and FRESH is stored only once it returns
            // without throwing.
            playlist = fileTask.read(this);
            persistStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException fnfe) {
        	// This catch must stay before the IOException one, since FileNotFoundException is its
        	// subclass and Java rejects a later, narrower catch.
        	persistStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
        	persistStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new loader wrapping it, then broadcasts PLAYLIST_SAVED with
     * the filename, or ERROR with the filename on bad input or IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || TextUtils.isEmpty(filename))
    	{
    		persistStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
        persistStatus(PlaylistStatus.SAVING);
        // Replacing fileTask makes CANCEL and onDestroy act on this save; onDestroy leaves it
        // running because the status is SAVING.
        fileTask = new Playlist.PlaylistLoader(playlist);
        if (fileTask != null)
            try {
                fileTask.save(this, filename);
                persistStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
            	persistStatus(PlaylistStatus.ERROR_SAVING);
            	broadcastError(filename, null);
            }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Same preferences file and key that persistStatus writes; nothing stored yet gives
    	// UNKNOWN.
    	final SharedPreferences sp = context.getSharedPreferences("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null && sp.contains("STATUS")) {
    		final String value = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
    		// name.
    		status = PlaylistStatus.valueOf(value);
    	}
    	return status;
    }

    private void persistStatus(PlaylistStatus status) {
    	// The field is set first so broadcasts from this instance use it; commit then writes
    	// synchronously, so readStatus elsewhere sees the change once this returns.
    	this.status = status;
    	final SharedPreferences sp = getSharedPreferences("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null) {
    		final SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
}

/*
 * Handles queued playlist requests on a worker thread, branching on the intent action to load,
 * expand or save, and announces each result with a broadcast. LOAD opens a playlist file, discards
 * it when older than a maximum age, and otherwise makes it the static current playlist. EXPAND
 * combines that current playlist with four string-array resources into a larger playlist and can
 * save the result, while SAVE writes the current playlist to a file. Each step records a status
 * name in shared preferences that static helpers read back, and CANCEL is intercepted before
 * queuing to flag the active loader or expander.
 */
package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.brametia.scaryringtonestodays.Playlist.PlaylistExpander;
import com.brametia.scaryringtonestodays.Playlist.PlaylistLoader;
import com.brametia.scaryringtonestodays.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio229160_PlaylistManager extends IntentService {

    /**
     * Shared between onStartCommand on the main thread and onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile PlaylistExpander expander;
    /**
     * Becomes true on CANCEL and is never cleared, so every subsequent LOAD or EXPAND on this
     * instance finishes as cancelled.
     */
    private volatile boolean cancelled;
	/**
	 * Latest status held in memory; setStatus also persists it, and error broadcasts copy it into
	 * the STATUS extra.
	 */
	private volatile PlaylistStatus status		= PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;

	/**
	 * Static, so it survives across service instances and is exposed through getCurrentPlaylist
	 * and setCurrentPlaylist; EXPAND and SAVE use its contents.
	 */
	private static Playlist currentPlaylist = null;

    public Audio229160_PlaylistManager() {
        super("Audio229160_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Opens the file, checks its timestamp against the current time, and reads it only when within
     * maxAge; a stale, missing, failed or cancelled load returns null with the cause left in
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist	= null;
    	loader				= new PlaylistLoader();
    	
    	if (loader != null) {
    		try {
    			// Captured before open, so the age counts from the start of the request.
    			long now	= System.currentTimeMillis();
    			
    			loader.open(this, filename);
    			
    			if (!loader.isCancelled() && !loader.hasFailed()) {
	    			long age	= now - loader.timestamp;
	    			// Example: with maxAge 86,400,000 ms, a file stamped 100,000,000 ms earlier is
	    			// STALE and one 1,000,000 ms old is read; a timestamp after now yields a
	    			// negative age and is STALE too, while maxAge of 0 or less skips the test.
	    			if (maxAge > 0 && (age < 0 || age > maxAge)) {
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    			else {
	    				playlist	= loader.read(this);
	    				setStatus(PlaylistStatus.FRESH);
	    			}
    			}
    			else if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }

    /**
     * Reads the stored preference, not the instance field, so any context can ask without a
     * service instance; gives UNKNOWN until a status has been written.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status	= PlaylistStatus.UNKNOWN;
		SharedPreferences sp	= cw.getSharedPreferences("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager", 0);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// valueOf throws IllegalArgumentException when the stored text matches no
				// constant.
				status	= PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist	= playlist;
    }

    /**
     * Builds a loader around the playlist and saves it; a null playlist, a null or empty filename,
     * or an IOException leads to ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader	= new PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent news	= new Intent();
				news.setAction("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.broadcast.PLAYLIST_SAVED");
				news.addCategory(Intent.CATEGORY_DEFAULT);
				news.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(news);
				// The early return keeps the failure status and broadcast below off the success
				// path.
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
   
    /**
     * commit is synchronous, so getStatus right afterwards returns this value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status					= status;
		SharedPreferences prefs	= getSharedPreferences("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor	= prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * The STATUS extra is taken from the field, so the final status must be set before this is
     * called.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent news	= new Intent();
		news.setAction("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.broadcast.ERROR");
		news.addCategory(Intent.CATEGORY_DEFAULT);
		news.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			news.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			news.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(news);
    }

    static boolean isExpanding(ContextWrapper cw) {
    	return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPANDING status is treated as loading as well.
     */
    static boolean isLoading(ContextWrapper cw) {
    	PlaylistStatus status	= getStatus(cw);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPANDING status is treated as saving as well, since an expand can end in a save.
     */
    static boolean isSaving(ContextWrapper cw) {
    	PlaylistStatus status	= getStatus(cw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    /**
     * Marks a pending or running loader cancelled unless a save is in progress, and cancels an
     * active expander, letting worker-thread code see that the service is going away.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

	/**
	 * Executes on the IntentService worker thread, handling one intent at a time according to its
	 * action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action	= intent.getAction();
			if ("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename 	= intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
				// Default maximum age is 86,400,000 ms (24 hours); 0 or a negative value accepts
				// any age.
				final long maxAge		= intent.getLongExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// With no filename or an empty one, loading is skipped and ERROR_LOADING is
				// reported.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// poll for interruption requests
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {						
						if (playlist != null) {
					    	// send a broadcast on successful load
							if (playlist != null) {
							    Intent news	= new Intent();
							    news.setAction("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.broadcast.PLAYLIST_LOADED");
							    news.addCategory(Intent.CATEGORY_DEFAULT);
							    // Only this path replaces the current playlist; any failed or
							    // stale load keeps the earlier one.
							    currentPlaylist	= playlist;
							    news.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
							    sendBroadcast(news);
							}
						}
						else {
							// send a broadcast to signal that the playlist could not be loaded
						    Intent news	= new Intent();
						    news.setAction("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						    news.addCategory(Intent.CATEGORY_DEFAULT);
						    // Carries the reason left by loadPlaylist, for example STALE or
						    // NOT_FOUND.
						    news.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
						    news.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
						    sendBroadcast(news);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean doSave	= false;

				Playlist expandedPlaylist	= null;
				// Expansion builds on the current playlist, so a LOAD or setCurrentPlaylist must
				// precede it; otherwise the outer else reports ERROR_EXPANDING without ids.
				Playlist basePlaylist		= currentPlaylist;
				
				if (basePlaylist != null) {
					String playlistId		= basePlaylist.id;	
					
					// Missing resource ids default to 0, which refers to no resource, so all four
					// must be supplied for getStringArray to succeed.
					int filesResId			= intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId			= intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId	= intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId			= intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename			= intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty test, leaving doSave to the boolean extra,
					// and savePlaylist then ends in ERROR_SAVING for the null name.
					doSave					= !"".equals(filename) && intent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						// cancelled before expansion started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) {
						Resources resources	= getResources();
						if (resources != null) {
							// Assigned to the field before expanding so onStartCommand can cancel
							// it while it runs.
							expander		= new PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] files			= resources.getStringArray(filesResId);
								String[] titles			= resources.getStringArray(titlesResId);
								String[] descriptions	= resources.getStringArray(descriptionsResId);
								String[] types			= resources.getStringArray(typesResId);

								// Copies folder, source, shuffle and repeat modes from the base
								// playlist into the expander before building.
								expander.folder			= basePlaylist.folder;
								expander.source		= basePlaylist.source;
								expander.shuffleMode	= basePlaylist.shuffleMode;						
								expander.repeatMode			= basePlaylist.repeatMode;
								expandedPlaylist	= expander.expand(files, titles, descriptions, types).build();
							}						
						}
					}
					
					// Checked after expand returns, so a cancellation during expansion takes
					// precedence even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						// cancelled during expansion
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
							    Intent news	= new Intent();
							    news.setAction("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							    news.addCategory(Intent.CATEGORY_DEFAULT);
							    // Updated before the broadcast so receivers reading
							    // getCurrentPlaylist get the expanded playlist.
							    currentPlaylist	= expandedPlaylist;
							    news.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							    sendBroadcast(news);
							}
							// save expanded playlist if requested
							if (doSave) {
								// Runs after the EXPANDED broadcast on the same worker thread, so
								// the save status and broadcast follow it.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.action.SAVE".equals(action)) {
				// There is no cancel check here; the current playlist, possibly null, is handed to
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread ahead of the queue, which lets a CANCEL reach work already running
	 * on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// cancel the service
			cancelled	= true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which checks the loader and expander again.
			stopSelf();
		}
		// The CANCEL intent still reaches the queue, where onHandleIntent matches it without doing
		// anything.
		return super.onStartCommand(intent, flags, startId);
	}
	
}

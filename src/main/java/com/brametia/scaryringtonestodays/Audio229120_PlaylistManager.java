/*
 * Runs playlist work on the IntentService worker thread, handling one queued intent at a time.
 * LOAD reads a playlist file and checks its age, EXPAND builds a fuller playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. LOAD and EXPAND publish
 * their result through the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or a
 * setCurrentPlaylist call has to come first. Each step records its status in a field and in a
 * private preferences file, so other components can poll it through the static helpers, and
 * results go out as broadcasts. A CANCEL intent is caught in onStartCommand on the main thread,
 * before it is queued, and it flags the running loader or expander.
 */
package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio229120_PlaylistManager extends IntentService {
	/**
	 * Holds the last value written by setStatus. Broadcasts read this field, while other
	 * components read the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand and never cleared in this class. Once it is
	 * set, every later LOAD in this service instance ends as CANCELLED_LOADING, and every later
	 * EXPAND with a current playlist returns early.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Written on the worker thread and cancelled from the main thread, hence volatile.
	 * savePlaylist also stores its save loader here, so this holds whichever loader was created
	 * most recently.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Created for each EXPAND and kept afterwards, so the LOAD path's cancellation check also
	 * looks at the last expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it is shared by every instance in the process and keeps its value after the
	 * service is destroyed.
	 */
	private static Playlist currentPlaylist;

	
	public Audio229120_PlaylistManager() {
		super("Audio229120_PlaylistManager");
	}

	
	/**
	 * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
		
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or throws. Only a STALE, failed or
	 * thrown result records its own status here, so LOADING can remain after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		// create a new loader
		loader = new Playlist.PlaylistLoader();               
        if (loader == null) {
        	return result;
        }
        
        // load the playlist from the specified filename
		try {
	        // Taken before open, so the time spent opening does not count toward the file's age.
	        long timeStamp = System.currentTimeMillis(); 
	        
	        loader.open(this, filename);
	        
	        // bail if the loader was cancelled or failed
	        if (loader.isCancelled() || loader.hasFailed()) {
	        	// A cancelled load writes no status, even if it also failed. That leaves LOADING
	        	// in place for onHandleIntent to replace with CANCELLED_LOADING.
	        	if (!loader.isCancelled()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        	return result;
	        }
	        
	        // check the playlist is still valid
	        long theAge = timeStamp - loader.timestamp;
	        
	        // A max age of zero or less turns the age check off. With the default of 86400000 ms
	        // and a file stamped 90000000 ms ago, theAge exceeds the limit and the load ends
	        // STALE. A stamp later than now gives a negative age, which is also STALE.
	        if (maxAgeMillisecs > 0) {
                if ((theAge < 0) || theAge > maxAgeMillisecs) {
	        	    setStatus(PlaylistStatus.STALE);
                    return null;
                }
	        }      	
        
        	// load the playlist
        	result = loader.read(this);
	        // FRESH is recorded even when read returns null, and onHandleIntent then sends
	        // PLAYLIST_NOT_LOADED carrying FRESH.
	        setStatus(PlaylistStatus.FRESH);
		} 
		catch (FileNotFoundException ex) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first; this
			// way a missing file reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {			
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}

	/**
	 * Reads the persisted status, so any component holding a Context can call it while the service
	 * is idle. An absent key yields UNKNOWN, and valueOf expects a name written by setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// read the stored status
		SharedPreferences prefs = context.getSharedPreferences("com.brametia.scaryringtonestodays.Audio229120.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/* 
	 * Saves the specified playlist using the specified file name.
	 */
	private void savePlaylist(Playlist thePlaylist, String filename) {
		// check the name
		if ((thePlaylist == null) || (filename == null) || "".equals(filename)) {
			// A null playlist or a missing name fails before any loader is created. The error
			// broadcast leaves out the filename extra when the name is null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is recorded before the loader field is replaced, so onDestroy leaves this loader
		// alone while it writes.
		setStatus(PlaylistStatus.SAVING);
		
		// create a new loader for saving
		loader = new Playlist.PlaylistLoader(thePlaylist);
		if (loader == null) {
			return;
		}
		
		try {
			// save the playlist
			loader.save(this, filename);
			
			// set the status
            setStatus(PlaylistStatus.SAVED);
			
			// the new playlist has been saved
            Intent intent = new Intent();
	        // Only a successful save uses this action; failures go out through the shared ERROR
	        // broadcast.
	        intent.setAction("com.brametia.scaryringtonestodays.Audio229120.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
	        sendBroadcast(intent);
		} 
		catch (IOException ex) {
            ex.printStackTrace();
			// set the status
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
}

	
	/**
	 * Updates the field and then commits synchronously to the same preferences file that getStatus
	 * reads, so pollers see the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.Audio229120.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor ed = prefs.edit();
			
			if (ed != null) {
			   	ed.putString("STATUS", status.name());
			   	ed.commit();
			}
		}
	}
	
	/**
	 * Each error broadcast carries the current status, which tells receivers which step failed,
	 * such as ERROR_SAVING or CANCELLED_EXPANDING. Filename and id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String id) {
		 Intent intent = new Intent();
		 intent.setAction("com.brametia.scaryringtonestodays.Audio229120.PlaylistManager.broadcast.ERROR");
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
	        
		 intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
		 
		 if (filename != null) {
		     intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
		 }
		 
		 if (id != null) {
		 	 intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", id);
		 }
			 
		 sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, so during an expansion isLoading and isSaving both
		// return true.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
    public void onCreate() {
	   super.onCreate();
    }
    
    @Override
    public void onDestroy() {
       // While the status is SAVING, the loader is left running so the write can finish. Otherwise
       // a running or pending loader is marked CANCELLED.
       if ((status != PlaylistStatus.SAVING) && (loader != null)) {
           // cancel any pending loads
           if (loader.isRunning() || loader.isPending()) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the loader
           }
       }
    
       if ((expander != null)) {
           // cancel any pending expansion
           if (expander.isRunning() || expander.isPending()) {
               expander.cancel(); // cancel the expander
           }
       }
        
	   super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
            // Action names carry this class's own prefix, while extra keys use a common prefix.
            if ("com.brametia.scaryringtonestodays.Audio229120.PlaylistManager.action.LOAD".equals(action)) {
            	// set the status
            	setStatus(PlaylistStatus.LOADING);
            	
            	// load the playlist
            	final String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
            	// Defaults to 86400000 ms, one day, when the caller sends no age.
            	final long maxAge = intent.getLongExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            	// check the name
            	if ((filename == null) || "".equals(filename)) {
            		// A missing or empty name fails at once, without creating a loader.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
            	
                    // check if we have been cancelled
            	    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		    // Cancellation takes priority over any load result. loadPlaylist leaves
            		    // LOADING on a cancelled load, and this step replaces it. The last
            		    // expander is checked too, because that field survives earlier EXPAND
            		    // intents.
            		    setStatus(PlaylistStatus.CANCELLED_LOADING);
            		    broadcastError(filename, null);
            	    }
            	    else {
            	    	if (playlist == null) {
            	    		Intent loadIntent = new Intent();
            		            	
            		        loadIntent.setAction("com.brametia.scaryringtonestodays.Audio229120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            		        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	        
            		        // Carries the status that loadPlaylist recorded, such as STALE,
            		        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
            		        // loaded.
            		        loadIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
            		        loadIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);		        
            		        sendBroadcast(loadIntent);
            	    	}
            	    	else {
                            if (playlist != null) {
                		        Intent loadIntent = new Intent();
            		            	
                		        loadIntent.setAction("com.brametia.scaryringtonestodays.Audio229120.PlaylistManager.broadcast.PLAYLIST_LOADED");
                		        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		        
                		        // The playlist is published before the broadcast is sent, so a
                		        // receiver that calls getCurrentPlaylist sees it.
                		        setCurrentPlaylist(playlist);
                		        loadIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);		        
                		        sendBroadcast(loadIntent);
                            }
            	    	}
            	    }
            	}
            } else if ("com.brametia.scaryringtonestodays.Audio229120.PlaylistManager.action.EXPAND".equals(action)) {
            	// set the status
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// expand the playlist
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
            		String id = playlist.id;
            		
            		// The caller must supply all four array ids. The default 0 is not a valid
            		// resource id, and getStringArray throws Resources.NotFoundException for it.
            		int filesResId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 0);
            		int titlesResId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descriptionsResId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int trackTypesResId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                	// A missing filename passes the empty-string test. With SAVE_AFTER_EXPANDING
                	// set, savePlaylist is then called with null and reports ERROR_SAVING.
                	boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	
                	// expand the playlist
                	Playlist expandedPlaylist = null;
                	
                    // check if we have been cancelled
            	    if (cancelled) {
            		    // Returns before any expander is created, so the later isCancelled check
            		    // is not reached.
            		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		    broadcastError(null, playlist.id);
            		    return;
            	    }
            	    else if (playlist != null) {
                    	Resources r = getResources();
                    	if (r != null) {
                    		// get the expander
                    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    		if (expander != null) {
                        		// load the tracks from the resources
                            	String[] filenames = r.getStringArray(filesResId);
                            	String[] titles = r.getStringArray(titlesResId);
                            	String[] descriptions =  r.getStringArray(descriptionsResId);
                            	String[] trackTypes =  r.getStringArray(trackTypesResId);
                            	
                            	// Copying these keeps the current playlist's folder, source,
                            	// shuffle and repeat settings on the expanded playlist.
                            	expander.folder = playlist.folder;
                            	expander.source = playlist.source;
                            	expander.shuffleMode = playlist.shuffleMode;
                            	expander.repeatMode = playlist.repeatMode;
                            	  		
                    		    // and expand the tracks
                        	    expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        	}           		
                    	}
            	    }
                    
                    // we may have been cancelled
            	    if ((expander != null) && expander.isCancelled()) {
            	    	// Checked before the result, so a cancel that arrives during expansion is
            	    	// reported even if build returned a playlist.
            	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               		    broadcastError(null, id);
            	    }   
            	    else if (expandedPlaylist != null) {
            	    	setStatus(PlaylistStatus.EXPANDED);
            	    	
            	    	if (expandedPlaylist != null) {
                		    Intent loadIntent = new Intent();
            		            	
                		    loadIntent.setAction("com.brametia.scaryringtonestodays.Audio229120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                		    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
               			    
               			    // The expanded playlist replaces the loaded one, so a later SAVE
               			    // writes the expanded version.
               			    setCurrentPlaylist(expandedPlaylist);

                		    loadIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                		    sendBroadcast(loadIntent);
            	    	}
            	    	
            	    	if (saveAfterExpanding) {
            	    		// After the EXPANDED broadcast has gone out, the status moves on to
            	    		// SAVING and then to SAVED or ERROR_SAVING.
            	    		savePlaylist(expandedPlaylist, filename);
            	    	}
            	    }
            	    else {
                    	// Reached when getResources gave nothing or the expansion produced null.
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, id);
            	    }
                }
            	else {
                   	// With no current playlist there is nothing to expand, so no id is sent.
                   	setStatus(PlaylistStatus.ERROR_EXPANDING);
                   	broadcastError(null, null);
            	}
            } else if ("com.brametia.scaryringtonestodays.Audio229120.PlaylistManager.action.SAVE".equals(action)) {
                // save the playlist
            	setStatus(PlaylistStatus.SAVING);               
                
                String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
            	// Saves whatever currentPlaylist holds at this moment; when it holds nothing,
            	// savePlaylist reports ERROR_SAVING.
            	Playlist toSave = currentPlaylist;
            	
				savePlaylist(toSave, filename);
            } else if ("com.brametia.scaryringtonestodays.Audio229120.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
		}
        
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check if we need to cancel
    	if ((intent != null) && "com.brametia.scaryringtonestodays.Audio229120.PlaylistManager.action.CANCEL".equals(intent.getAction())) {          
    		// IntentService calls onStartCommand on the main thread before queueing. This flag
    		// therefore reaches the worker while an earlier intent is still running.
    		cancelled = true;
    		
    		// cancel any active loader
    		if (loader != null) {
    			// Marks the current loader cancelled even when it is saving, unlike onDestroy,
    			// which spares a saving loader.
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		
    		// cancel any active expander 
    		if (expander != null) {
    			expander.cancel();
    		}
    			
    		// stop the service
            stopSelf();
        }

        // The call to super queues the intent for onHandleIntent, CANCEL included, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}

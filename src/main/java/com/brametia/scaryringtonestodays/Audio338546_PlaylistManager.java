/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. Progress is recorded as a PlaylistStatus that setStatus
 * keeps both in a field and in shared preferences, so other components can poll it through
 * readStatus and the isLoading, isExpanding and isSaving helpers. The current playlist lives in a
 * static field that load and expand replace and that save writes out. A cancel request is handled
 * early in onStartCommand on the main thread: it flags the instance, cancels any active loader or
 * expander, and stops the service, while the worker thread checks those flags after its long
 * steps.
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
 * Manages loading, saving and expanding playlists on another thread.
 */
public class Audio338546_PlaylistManager extends IntentService
{
	/**
	 * Preferences file and key that hold the status name; setStatus writes them and readStatus
	 * reads them.
	 */
	public static final String SP_NAME = "com.brametia.scaryringtonestodays.Audio338546.PlaylistManager";
	public static final String SP_KEY = "STATUS";

	public static final String ACTION_LOAD = "com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.action.CANCEL";

	public static final String BCAST_PLAYLIST_LOADED = "com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = "com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = "com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = "com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BCAST_PLAYLIST_ERROR = "com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Replaced by loadPlaylist and by savePlaylist; volatile because onStartCommand and onDestroy
	 * touch it from the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced by broadcastLoadedPlaylist, broadcastExpandedPlaylist and setLoadedPlaylist; read
	 * by the expand and save actions.
	 */
	private static Playlist loadedPlaylist; //Static, so it is shared across service instances.

	/**
	 * Set only by a cancel request in onStartCommand and never reset within an instance.
	 */
	private volatile boolean cancelled ;
	/**
	 * The in-memory copy lets the broadcasts attach the status without reading preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(SP_NAME, 0);
		if(prefs != null)
			if(prefs.contains(SP_KEY))
			{
				String statusName = prefs.getString(SP_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}

		return result;
    }

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isExpanding(ContextWrapper context)
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }

	static void setLoadedPlaylist(Playlist playlist)
    {
    	loadedPlaylist = playlist;
    }

	/**
	 * The field is set before preferences are written, so a broadcastError that follows reports
	 * this status; commit writes synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SP_NAME, 0);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(SP_KEY, status.name());
				editor.commit(); //commit, so it proceeds immediately
			}
		}
	}

    public Audio338546_PlaylistManager() {
        super("Audio338546_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
    	// The loader is cancelled by setting its state directly; the expander is cancelled in
    	// every status, including SAVING.
    	if(status != PlaylistStatus.SAVING) //Don't cancel saving.
    		if(loader != null)
    			if(loader.isPending() || loader.isRunning())
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    	if(expander != null)
    		if(expander.isPending() || expander.isRunning())
    			expander.cancel();

    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
        if(intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// The default maximum age is one day: 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms.
        		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)1 * (long)24 * (long)60 * (long)60 * (long)1000);

        		// A missing or empty filename fails at once with ERROR_LOADING, and the error
        		// broadcast carries no filename when it is null.
        		if(filename == null || "".equals(filename))
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
        		else
        		{
    				Playlist playlist = loadPlaylist(filename, maxAge);
    				// Cancellation is checked only after loadPlaylist returns, and it overrides
    				// whatever status the load set; an expander left from an earlier expand in
    				// this instance can also trigger it.
    				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
    				{
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				}
    				else
    				{
    					if(playlist != null)
    					{
    						broadcastLoadedPlaylist(playlist, filename);
    					}
    					else
    					{
    						// A null playlist without cancellation can mean stale, not found or a
    						// failed read, and the status extra tells receivers which case
    						// applied.
    						Intent notLoaded = new Intent();
    				    	notLoaded.setAction(BCAST_PLAYLIST_NOT_LOADED);
    				        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
    						notLoaded.putExtra(EXTRA_STATUS, status.name());
    						notLoaded.putExtra(EXTRA_FILENAME, filename);

    				        sendBroadcast(notLoaded);
    					}
    				}
        		}
            }
            else if (ACTION_EXPAND.equals(action)) //Do not expand and then save if filename is blank.
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
				String playlistId = null;

            	Playlist loaded = getLoadedPlaylist();
            	if(loaded != null)
            	{
            		playlistId = loaded.id;

					// A missing extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A filename that is absent passes the empty-string test, but savePlaylist
					// then rejects it with ERROR_SAVING.
					final boolean saveAfter =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The cancel flag is checked once before expanding. The early return skips the
					// expansion and any save.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					}
					else
					{
						if(loaded != null)
						{
							final Resources resources = getResources();
							if(resources != null)
							{
								// Kept in the field so a cancel or onDestroy can stop it
								// mid-expansion; folder, source, shuffle and repeat modes are
								// copied so the expanded playlist keeps them.
								expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
								if(expander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.folder = loaded.folder;
									expander.source = loaded.source;
									expander.shuffleMode = loaded.shuffleMode;
									expander.repeatMode = loaded.repeatMode;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancellation during expansion wins over a playlist that was built.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if(playlist != null)
						{
							// The order is EXPANDED, then a broadcast that replaces the stored
							// playlist, then an optional save that moves the status to SAVING and
							// then to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							broadcastExpandedPlaylist(playlist);

							if(saveAfter)
								savePlaylist(playlist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loaded.id);
						}
					}
            	}
            	else
            	{
					// With no stored playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
        		setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename); //it's possible that loadedPlaylist is null, but savePlaylist catches this and sets error.
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	//do nothing
            }
        }
	}

	/**
	 * Loads a playlist from the given file, returning null if it is older than maxAge.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		// Only the fresh path returns a playlist. Cancellation, failure, staleness, a missing file
		// and an IOException all return null.
		Playlist result = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The time is taken before open, so the time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename); //actually loads the playlist
				// On cancel the status is left unchanged and null is returned; a loader error sets
				// ERROR_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) //cancelled or error
				{
					//Do nothing here, except record a loader error.
					if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long age = now - loader.timestamp;
					boolean stale = false;
					// A maxAge of 0 or less turns the check off; a negative age means a timestamp
					// in the future, which also counts as stale. Example: with maxAge 86,400,000
					// and a timestamp 90,000,000 ms old, age > maxAge gives STALE.
					if(maxAge > 0 && (age < 0 || age > maxAge))
						stale = true;

					if(stale)
					{
						//leave result as null
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.read(this); //builds the playlist from the loaded data
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// This catch comes before the IOException catch because FileNotFoundException is a
				// subclass, so a missing file gets its own NOT_FOUND status.
				errorStatus = PlaylistStatus.NOT_FOUND;
				setStatus(errorStatus);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(errorStatus);
			}
		}

		return result;
	}

	/**
	 * Saves the playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, such as a save before any load, ends here with ERROR_SAVING.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field with one holding the playlist. While the status is
			// SAVING, onDestroy leaves it alone, but a cancel in onStartCommand still sets its
			// state.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// The success broadcast carries only the filename, without the status extra.
					Intent saved = new Intent();
			    	saved.setAction(BCAST_PLAYLIST_SAVED);
			        saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);

			        sendBroadcast(saved);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sends the current status; filename and playlist id are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent error = new Intent();
    	error.setAction(BCAST_PLAYLIST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(error);
	}

	/**
	 * Stores the loaded playlist and broadcasts that it was loaded.
	 */
	private void broadcastLoadedPlaylist(Playlist loaded, String filename)
	{
		if(loaded != null)
		{
	    	Intent broadcast = new Intent();
	    	broadcast.setAction(BCAST_PLAYLIST_LOADED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before sending, so receivers that call getLoadedPlaylist see
			// the new one.
			loadedPlaylist = loaded;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		}
	}

	/**
	 * Does not save.
	 */
	private void broadcastExpandedPlaylist(Playlist expanded)
	{
		if(expanded != null)
		{
	    	Intent expundedIntent = new Intent();
	    	expundedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
	        expundedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        // Receivers get only the id; they fetch the playlist itself through getLoadedPlaylist.
	        loadedPlaylist = expanded;
			expundedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			sendBroadcast(expundedIntent);
		}
	}

	/**
	 * This runs on the main thread even while onHandleIntent is busy, so a cancel takes effect at
	 * once. The intent is still passed to super, which queues it for the no-op branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();

				stopSelf();
			}
		}

        return super.onStartCommand(intent, flags, startId);
    }
}

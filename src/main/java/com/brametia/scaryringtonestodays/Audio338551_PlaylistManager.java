package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// ════════════════════════════════════════════════════════════════════════════
// [Class]        PlaylistManager                 Provides asynchronous loading, expanding, and saving of playlists.
// [Members]      currentPlaylist                 The current playlist.
// [Members]      cancelRequested                 Whether to cancel the current operations.
// [Members]      loader                          The playlist loader.
// [Members]      expander                        The playlist expander.
// [Members]      status                          The current status of the playlist manager service.
// [Methods]      onCreate()                      Called when the service is first created.
// [Methods]      onHandleIntent(Intent)          Called when a request has been received to load, expand, or save a playlist.
// [Methods]      onDestroy()                     Called when the service is being stopped.
// [Methods]      onStartCommand(Intent,int,int)  Called when a request has been received. (from android.app.Service)
// [Methods]      getCurrentPlaylist()            Gets the currently loaded playlist.
// [Methods]      setCurrentPlaylist(Playlist)    Sets the current playlist.
// [Methods]      readStatus(ContextWrapper)      Gets the current status of the playlist manager service.
// [Methods]      isLoading(ContextWrapper)       Gets whether the playlist manager is currently loading or expanding a playlist.
// [Methods]      isExpanding(ContextWrapper)     Gets whether the playlist manager is currently expanding a playlist.
// [Methods]      isSaving(ContextWrapper)        Gets whether the playlist manager is currently saving or expanding a playlist.
// [Methods]      loadPlaylist(String,long)       Loads a playlist.
// [Methods]      savePlaylist(Playlist,String)   Saves a playlist to a file.
// [Methods]      setStatus(PlaylistStatus)       Sets the playlist manager status.
// [Methods]      broadcastFailure(String,String) Broadcasts a playlist failure.
// ────────────────────────────────────────────────────────────────────────────

/** Provides asynchronous loading, expanding, and saving of playlists. */
public class Audio338551_PlaylistManager
	extends IntentService
{
	// ════════════════════════════════════════════════════════════════════════
	// [Members]      currentPlaylist                 The current playlist.
	private static Playlist			currentPlaylist;
	
	// ════════════════════════════════════════════════════════════════════════
	// [Members]      cancelRequested                 Whether to cancel the current operations.
	private volatile boolean		cancelRequested;

	// ════════════════════════════════════════════════════════════════════════
	// [Members]      loader                          The playlist loader.
	private volatile Playlist.PlaylistLoader		loader;
	
	// ════════════════════════════════════════════════════════════════════════
	// [Members]      expander                        The playlist expander.
	private volatile Playlist.PlaylistExpander		expander;
	
	// ════════════════════════════════════════════════════════════════════════
	// [Members]      status                          The current status of the playlist manager service.
	private volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;


	// ════════════════════════════════════════════════════════════════════════
	// [Constructor]  Audio338551_PlaylistManager()            Constructor.
	public Audio338551_PlaylistManager()
	{
		// The name given to IntentService labels its worker thread; requests queued by
		// onStartCommand run one at a time on that thread.
		super("Audio338551_PlaylistManager");
	}

	// ════════════════════════════════════════════════════════════════════════
	// [Accessor]     getCurrentPlaylist()            Gets the currently loaded playlist.
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	

	// ════════════════════════════════════════════════════════════════════════
	// [Method]       loadPlaylist(String,long)       Loads a playlist.
	/** <p>Loads a playlist.</p> */
	private Playlist loadPlaylist(String filename, long max_age)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				// If open leaves the loader failed or cancelled, nothing is parsed and null comes
				// back; a failure sets ERROR_LOADING, while a cancel is reported by the caller.
				loader.open(this, filename);
				if ((loader.hasFailed() == false) && (loader.isCancelled() == false))
				{
					// A negative age means the file's timestamp is in the future; that counts as
					// stale too. For example, with now at 1,000,000 and timestamp at 900,000,
					// the age is 100,000 ms, which is within the default one-day limit of
					// 86,400,000 ms.
					long age = now - loader.timestamp;
					// A max_age of zero or less turns the age check off, so any file that opens
					// gets parsed.
					if (max_age > 0 && (age < 0 || age > max_age))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					return playlist;
				}
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			catch (FileNotFoundException fnf_x)
			{
				// A missing file is reported as its own status so callers can tell it apart from a
				// read or parse failure.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException io_x)
			{
				io_x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	

	// ════════════════════════════════════════════════════════════════════════
	// [Method]       savePlaylist(Playlist,String)   Saves a playlist to a file.
	/** <p>Saves a playlist to a file.</p> */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename falls through to ERROR_SAVING and a failure broadcast, just
		// like an IOException from save.
		if ((playlist != null) && (filename != null) && ("".equals(filename) == false))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field that onDestroy and a CANCEL request act on, so a save
			// started after a load hides the earlier loader from them.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify that the playlist has been saved.
				{
					Intent save_broadcast = new Intent();
					save_broadcast.setAction("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.broadcast.PLAYLIST_SAVED");
					save_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					save_broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(save_broadcast);
				}
				// Returning here skips the error status and failure broadcast at the end; only a
				// successful save reaches this point.
				return;
			}
			catch (IOException x)
			{
				x.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastFailure(filename, null);
	}
	
	
	// ════════════════════════════════════════════════════════════════════════
	// [Service]                                      Called when the service is first created.
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	

	// ════════════════════════════════════════════════════════════════════════
	// [Method]       setStatus()                     Sets the playlist manager status.
	private void setStatus(PlaylistStatus new_status)
	{
		// The status is kept both in this field and in shared preferences. The static readers see
		// only the stored copy, so both must be updated together.
		status = new_status;
		SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefs_editor = prefs.edit();
			if (prefs_editor != null)
			{
				prefs_editor.putString("STATUS", new_status.name());
				// commit writes synchronously, so another component calling readStatus right after
				// this call sees the new value.
				prefs_editor.commit();
			}
		}
	}
	

	// ════════════════════════════════════════════════════════════════════════
	// [Method]       broadcastFailure()              Broadcasts a playlist failure.
	private void broadcastFailure(String filename, String pl_id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent along so receivers can tell which operation failed and why.
		broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
		if (pl_id != null)
			broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", pl_id);
		sendBroadcast(broadcast);
	}
	

	// ════════════════════════════════════════════════════════════════════════
	// [Service]                                      Called when the service is being stopped.
	@Override
	public void onDestroy()
	{
		// stop any active operations.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		// Last.
		super.onDestroy();
	}


	// ════════════════════════════════════════════════════════════════════════
	// [Method]                                       Called when a request has been received to load, expand, or save a playlist.
	/**
	 * <p>Called when a request has been received to load, expand, or save a playlist.</p>
	 * <p>Requests are made by sending an intent with a LOAD, EXPAND, SAVE or CANCEL action.</p>
	 * @param intent - The intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long max_age = intent.getLongExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && ("".equals(filename) == false))
				{
					Playlist playlist = loadPlaylist(filename, max_age);
					// Check for cancellation
					if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastFailure(filename, null);
						return;
					}
					
					// Playlist loaded
					if (playlist != null)
					{
						// Notify that the loaded playlist has changed.
						if (playlist != null)
						{
							Intent load_broadcast = new Intent();
							load_broadcast.setAction("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.broadcast.PLAYLIST_LOADED");
							load_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast is sent, so
							// receivers reading getCurrentPlaylist already see the new one.
							setCurrentPlaylist(playlist);
							load_broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(load_broadcast);
						}
					}
					// Failed to load
					else
					{
						Intent load_broadcast = new Intent();
						load_broadcast.setAction("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						load_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers whether the file was stale, missing, or
						// failed to load.
						load_broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
						load_broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(load_broadcast);
					}
				}
				// Invalid playlist file
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastFailure(filename, null);
				}
			}
			else if ("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				if (current != null)
				{
					// The id is captured before expanding so failure broadcasts can still name the
					// playlist once it is replaced.
					final String pl_id = current.id;
					boolean save_after_expanding = false;
					// Missing resource ID extras default to 0.
					int files_res_rid = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_rid = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_rid = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int types_res_rid = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					Playlist playlist = null;
					// Whether to save the expanded playlist to a file
					String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test; savePlaylist later rejects it and
					// reports ERROR_SAVING.
					if (("".equals(filename) == false)
							&& intent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						save_after_expanding = true;
					
					// Check for cancellation
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastFailure(null, current.id);
						return;
					}
					// Expand the playlist
					else if (current != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(files_res_rid);
								String[] titles = res.getStringArray(titles_res_rid);
								String[] descriptions = res.getStringArray(descriptions_res_rid);
								String[] types = res.getStringArray(types_res_rid);
								// Transfer important info to the new playlist
								expander.folder = current.folder;
								expander.source = current.source;
								expander.shuffleMode = current.shuffleMode;
								expander.repeatMode = current.repeatMode;
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// A cancel during expand discards the result, even if expand returned a
					// playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastFailure(null, pl_id);
						return;
					}

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Notify that the loaded playlist has changed.
						if (playlist != null)
						{
							Intent expand_broadcast = new Intent();
							expand_broadcast.setAction("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expand_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							expand_broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expand_broadcast);
						}
						// Save the expanded playlist if requested
						if (save_after_expanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastFailure(null, pl_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastFailure(null, null);
				}
			}
			else if ("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if ("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.action.CANCEL".equals(action))
			{
				// nothing (already done in onStartCommand)
			}
		}
	}


	// ════════════════════════════════════════════════════════════════════════
	// [Service]                                      Called when a request has been received.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check for cancellation request
		if (intent != null)
		{
			if ("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				// This runs on the caller's thread before the request is queued, so it can
				// interrupt work already running on the worker thread.
				cancelRequested = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stop the service.
				stopSelf();
			}
		}
		
		// Handle the request on a separate thread.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	// ════════════════════════════════════════════════════════════════════════
	// [Method]       readStatus()                    Gets the current status of the playlist manager service.
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	// ════════════════════════════════════════════════════════════════════════
	// [Mutator]      setCurrentPlaylist()            Sets the current playlist.
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	// ════════════════════════════════════════════════════════════════════════
	// [Method]       isLoading()                     Gets whether the playlist manager is currently loading or expanding a playlist.
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSaving, so a single expand makes
		// both return true.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	// ════════════════════════════════════════════════════════════════════════
	// [Method]       isExpanding()                   Gets whether the playlist manager is currently expanding a playlist.
	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	
	// ════════════════════════════════════════════════════════════════════════
	// [Method]       isSaving()                      Gets whether the playlist manager is currently saving or expanding a playlist.
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	
}

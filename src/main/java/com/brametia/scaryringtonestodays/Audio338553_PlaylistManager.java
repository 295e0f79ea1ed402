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
 * IntentService running LOAD, EXPAND and SAVE one at a time on its worker thread; CANCEL is acted
 * on in onStartCommand so it takes effect while another intent is still being handled.
 */
public class Audio338553_PlaylistManager extends IntentService
{
	// State data
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The currently-active playlist (persists in memory regardless of saved status)
	private static Playlist currentPlaylist;

	// The task that loads and saves playlist files
	private volatile Playlist.PlaylistLoader ioTask;
	
	// The task that expands the playlist resources
	private volatile Playlist.PlaylistExpander expandTask;

	// Set to true when the user cancels the current load operation.
	// Checked by the load/expand thread.
	private volatile boolean cancelled;

	// Getter and setter methods
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Keeps the field and the shared preferences in step so other components can read the status
	 * through readStatus without binding; commit() writes synchronously on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.Audio338553.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.brametia.scaryringtonestodays.Audio338553.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so a caller checking either
	 * sees an expand in progress.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING))
			return true;
		return false;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING))
			return true;
		return false;
	}
	
	/**
	 * Always carries the current status name so receivers can tell which operation failed; file
	 * name and playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent error = new Intent();
		error.setAction("com.brametia.scaryringtonestodays.Audio338553.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			error.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			error.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(error);
	}
	
	// Saves the given playlist under the given file name.
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty file name skips straight to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
		// Set the status to SAVING
		setStatus(PlaylistStatus.SAVING);
	
		// Save the playlist to the given file
		ioTask = new Playlist.PlaylistLoader(playlist);
		if (ioTask != null)
		{
			try
			{
				// SAVED and the PLAYLIST_SAVED broadcast happen only if save returns without an
				// IOException.
				ioTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
			
				// Tell the listening activity that the playlist was saved
				Intent saved = new Intent();
				saved.setAction("com.brametia.scaryringtonestodays.Audio338553.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saved);
				return;
			}
			catch (IOException e) {
				// Set the status to ERROR_SAVING
				e.printStackTrace();
			}
		}
		}
		// Reached on bad arguments or a failed save.
		setStatus(PlaylistStatus.ERROR_SAVING);
				
		// Tell the listening activity that an error occurred
		broadcastError(filename, null);
	}

	// Loads and returns the given file as a list of audio and video files.
	private Playlist loadPlaylist(String filename, long maxFreshness)
	{
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can mark it cancelled while load
		// runs.
		ioTask = new Playlist.PlaylistLoader();
		if (ioTask != null)
		{
			try
			{
				// Load the playlist from the given file name.
				long now = System.currentTimeMillis();
				ioTask.open(this, filename);

				// Exit if the loader was cancelled or has failed (a failure sets ERROR_LOADING first)
				if (ioTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (ioTask.isCancelled() || ioTask.hasFailed()) return null;

				// Check for freshness, but only if we have a non-zero freshness value.
				// If the playlist file is expired, exit (note we have detected no error).
				long then = ioTask.timestamp;
				// Negative when the file's timestamp is later than now, which is treated as stale
				// too. With the default max age of 86400000 ms, a file saved 25 hours ago is
				// stale.
				long deltaT = (now - then);
				// A maxFreshness of zero or less turns the age check off.
				if (maxFreshness > 0 && (deltaT < 0 || deltaT > maxFreshness))
				{
					// Set the status to STALE
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Build the playlist from the loaded data
				playlist = ioTask.read(this);
				setStatus(PlaylistStatus.FRESH);
				return playlist;
			}
			catch (FileNotFoundException e) {
				// File was not found.
				// Set the status to NOT_FOUND
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Set the status to ERROR_LOADING
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null after NOT_FOUND or ERROR_LOADING; the status then tells the caller why.
		return playlist;
	}

	// Required constructor
	public Audio338553_PlaylistManager() {
		super("Audio338553_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Cancel any running loader/expander
		if (status != PlaylistStatus.SAVING)
			if (ioTask != null && (ioTask.isRunning() || ioTask.isPending()))
				ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Status goes to LOADING before the extras are checked, so an empty file name still
			// ends in ERROR_LOADING.
			if ("com.brametia.scaryringtonestodays.Audio338553.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
				// Default maximum age is one day: 24 * 60 * 60 * 1000 = 86400000 ms.
				final long maxAgeMillisecs = intent.getLongExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename))
				{
					// Load the playlist resources
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The cancelled checks come before the null check because a cancelled load
					// also returns null.
					if (cancelled ||
						(ioTask != null && ioTask.isCancelled()) ||
						(expandTask != null && expandTask.isCancelled()))
					{
						// The operation was cancelled. Send an error message and return.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist == null)
					{
						Intent notLoaded = new Intent();
						notLoaded.setAction("com.brametia.scaryringtonestodays.Audio338553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						notLoaded.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoaded);
						return;
					}
					if (playlist != null)
					{
						// Broadcast the result and return
						Intent loaded = new Intent();
						loaded.setAction("com.brametia.scaryringtonestodays.Audio338553.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;
						loaded.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loaded);
					}
				}
				else
				{
					// Set the status to ERROR_LOADING and broadcast an ERROR event
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			}
			else if ("com.brametia.scaryringtonestodays.Audio338553.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist finalPlaylist = null;
				// Taken before expansion so the error broadcasts below can still name the
				// playlist.
				String playlistId = (playlist != null? playlist.id: null);
				if (playlist != null)
				{
					// Each resource id defaults to 0 when the extra is missing.
					final int filesResId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off; a missing one does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename)? false: intent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
						
					// Expand the current playlist
					finalPlaylist = null;
					if (cancelled)
					{
						// We need to clean up
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expandTask != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] tracktypes = resources.getStringArray(trackTypesResId);
								expandTask.folder = playlist.folder;
								expandTask.source = playlist.source;
								expandTask.shuffleMode = playlist.shuffleMode;
								expandTask.repeatMode = playlist.repeatMode;
								// The four arrays are passed side by side to the expander.
								finalPlaylist = expandTask.expand(files, titles, descriptions, tracktypes).build();
							}
						}
					}
					// Checked after expand returns, since cancel() may be called from
					// onStartCommand during it.
					if ((expandTask != null && expandTask.isCancelled()))
					{
						// The operation was cancelled. Send an error message and return.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (finalPlaylist != null)
					{
						// Broadcast the result and return
						setStatus(PlaylistStatus.EXPANDED);
						if (finalPlaylist != null)
						{
							Intent expanded = new Intent();
							expanded.setAction("com.brametia.scaryringtonestodays.Audio338553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before the broadcast so receivers and
							// a following SAVE use the expanded one.
							currentPlaylist = finalPlaylist;
							expanded.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", finalPlaylist.id);
							sendBroadcast(expanded);
						}
						
						// Save the playlist if requested
						if (saveAfterExpanding) savePlaylist(finalPlaylist, filename);
						return;
					}
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			else if ("com.brametia.scaryringtonestodays.Audio338553.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
				return;
			}
			else if ("com.brametia.scaryringtonestodays.Audio338553.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Use a cancellation intent to signal to onHandleIntent to give up
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread while onHandleIntent may be busy on the worker thread; the
			// volatile fields make the flag and task states visible there.
			if ("com.brametia.scaryringtonestodays.Audio338553.PlaylistManager.action.CANCEL".equals(action))
			{
				// Set the cancelled flag and call any inner task cancel methods
				cancelled = true;
				if (ioTask != null) ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expandTask != null) expandTask.cancel();
				
				// Stop the service now
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

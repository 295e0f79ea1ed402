/*
 * Serves load, expand and save requests for playlists on a single IntentService worker thread,
 * picking the work from the intent action and announcing every result by broadcast. Each stage is
 * recorded as a PlaylistStatus in the status field and in this class's own SharedPreferences file,
 * which the static readStatus and is* helpers query from any ContextWrapper. A successful load or
 * expansion stores its playlist in the static currentPlaylist; EXPAND and SAVE work on that value,
 * so one of those, or setCurrentPlaylist, must run before them. CANCEL is handled in
 * onStartCommand on the main thread by flagging the active loader and expander, and onDestroy
 * stops either one that is still running or pending.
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

public class Audio229133_PlaylistManager extends IntentService
{


	/**
	 * Loader used by the current LOAD or SAVE, replaced by each loadPlaylist and savePlaylist
	 * call; volatile because the main thread marks it CANCELLED while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Expander from the last EXPAND that obtained resources; it stays set afterwards, so the LOAD
	 * cancel check can see it too.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a CANCEL in onStartCommand sets this, and nothing in this class resets it, so it stays
	 * true for the rest of this service instance's life.
	 */
	private volatile boolean cancelled ;
	/**
	 * Static, so every caller in the process shares it and it survives the service being
	 * destroyed; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist ;
	/**
	 * Last status written; broadcastError and the NOT_LOADED broadcast send its name, so the
	 * specific status has to be written before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
	
	static
	Playlist getCurrentPlaylist()
	{
		return currentPlaylist ;
	}

	/**
	 * Opens the file, checks its age and reads it only when fresh, otherwise returning null with
	 * the cause in status. For example, with maxAge 86,400,000 ms, a timestamp 3 hours old gives
	 * 10,800,000, so the file is read and FRESH, while 30 hours old, or a future timestamp giving
	 * a negative difference, is STALE. Any maxAge of zero or below accepts every age.
	 */
	private
	Playlist loadPlaylist (final String playlist_file, long maxAgeMillisecs)
	{
		Playlist playlistObject = null ;

		playlistFile = new Playlist.PlaylistLoader() ;
		if (playlistFile != null)
		{
			try
			{
            	// Captured before open, so the time taken to open the file is not added to its
            	// age.
            	final long now = System.currentTimeMillis() ;
            	playlistFile.open(this, playlist_file) ;
            	// If the loader was cancelled without failing, nothing is written here and LOADING
            	// stays until onHandleIntent handles the cancel.
            	if (! playlistFile.isCancelled() &&
            	   ! playlistFile.hasFailed()	)
            	{
            		final long timeDifference = now - playlistFile.timestamp ;
            		if (maxAgeMillisecs <= 0 ||
               			(timeDifference >= 0 &&
               			 timeDifference <= maxAgeMillisecs)      )
               		{
                		// If read throws, FRESH is never written and the IOException handler sets
                		// ERROR_LOADING.
                		playlistObject = playlistFile.read(this) ;
                		writeStatus(PlaylistStatus.FRESH) ;
               		}
               		else
              		{
                		writeStatus(PlaylistStatus.STALE) ;
              		}
            	}
            	else if (playlistFile.hasFailed())
            	{
            		writeStatus(PlaylistStatus.ERROR_LOADING) ;
            	}
			}
			catch (FileNotFoundException e) 		{ writeStatus(PlaylistStatus.NOT_FOUND) ;     }
			catch (IOException e) 					{ e.printStackTrace() ;
													  writeStatus(PlaylistStatus.ERROR_LOADING) ; }
		}

		return playlistObject ;
	}

	/**
	 * Returns the status stored by writeStatus, or UNKNOWN if the key was never written; the
	 * stored text is a value.name(), so valueOf turns it back into the constant.
	 */
	static
	PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN ;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager", Context.MODE_PRIVATE) ;
		if (prefs != null &&
		    prefs.contains("STATUS")) 	// Ever had one set?
        {
			currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
																   PlaylistStatus.UNKNOWN.name())) ;
        }

		return currentStatus ;
	}

	/**
	 * Installs the playlist that later EXPAND and SAVE requests operate on.
	 */
	static
	void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist ;
	}

	/**
	 * Saves through a new loader built from the playlist and broadcasts PLAYLIST_SAVED with the
	 * filename; bad input (a null playlist or a null or empty name) or an IOException leads to
	 * ERROR_SAVING plus an ERROR broadcast naming the file.
	 */
	private
	void savePlaylist(final Playlist playlist, final String fileName)
	{
		// Spin up a PlaylistLoader object to carry out the save.
		//
		if (playlist != null &&
			fileName != null && ! "".equals(fileName))
		{
			try
			{
				// Written before the loader field changes, so onDestroy sees SAVING and does not
				// cancel the save.
				writeStatus(PlaylistStatus.SAVING) ;

				// The field now holds the save loader, so a CANCEL during the save marks it
				// CANCELLED.
				playlistFile = new Playlist.PlaylistLoader(playlist) ;
				if (playlistFile == null)
				{
					return ;
				}
				playlistFile.save(this, fileName) ;
				writeStatus(PlaylistStatus.SAVED) ;

				//  Send a broadcast announcing that the playlist was successfully saved.
				//
				final Intent broadcastIntent = new Intent() ;
				broadcastIntent.setAction("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.broadcast.PLAYLIST_SAVED") ;
				broadcastIntent.addCategory("android.intent.category.DEFAULT") ;
				broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", fileName) ;
				sendBroadcast(broadcastIntent) ;
				// Skips the error handling below, which is reached only on bad input or a failed
				// save.
				return ;
			}
			catch (final IOException e) { e.printStackTrace() ; }
		}

		writeStatus(PlaylistStatus.ERROR_SAVING) ;
		broadcastError(fileName, null) ;
	}

	/**
	 * Keeps the field and the stored copy in step; commit is synchronous, so other components
	 * calling readStatus see the value as soon as this returns.
	 */
	private
	void writeStatus(PlaylistStatus value)
	{
		status = value ;
		final SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager", Context.MODE_PRIVATE) ;
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit() ;
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", value.name()) ;
				prefsEditor.commit() ;
			}
		}
	}

	/**
	 * Sends the current status field as the STATUS extra, which is why callers write their error
	 * status first; null filename and id are simply left out.
	 */
	private
	void broadcastError(final String playlistFile, final String playlistId)
	{
		//  Send a broadcast announcing that an error occurred, including the status code.
		//
		final Intent broadcastIntent = new Intent() ;
		broadcastIntent.setAction("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.broadcast.ERROR") ;
		broadcastIntent.addCategory("android.intent.category.DEFAULT") ;
		broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name()) ;
		if (playlistFile != null)
		{
			broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", playlistFile) ;
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlistId) ;
		}
		sendBroadcast(broadcastIntent) ;
	}

	static
	boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING ;
	}

	static
	boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper) ;
		return status == PlaylistStatus.LOADING ||
		       status == PlaylistStatus.EXPANDING ;
	}

	/**
	 * True only while the stored status is SAVING or EXPANDING; once a request finishes, the
	 * stored outcome, such as SAVED or EXPANDED, makes it false.
	 */
	static
	boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper) ;
		return status == PlaylistStatus.SAVING ||
		       status == PlaylistStatus.EXPANDING ;
	}

	public
	Audio229133_PlaylistManager()
	{
		super("Audio229133_PlaylistManager") ;
	}

	@Override
	public
	void onCreate()
	{
		super.onCreate() ;
	}

	@Override
	public
	void onDestroy()
	{
		// A save is left running; a loader that is running, or still pending, is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING &&
			playlistFile != null &&
			(playlistFile.isRunning() ||
			 playlistFile.isPending())       )
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
		}

		// The expander is cancelled through its cancel method, while the loader only has its state
		// field set.
		if (expander != null &&
			(expander.isRunning() ||
			 expander.isPending())   )
		{
			expander.cancel() ;
		}

		super.onDestroy() ;
	}

	/**
	 * Runs on the worker thread, handling queued intents one at a time; a null intent or an
	 * unrecognized action is ignored.
	 */
	@Override
	protected
	void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction() ;
			if ("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.action.LOAD".equals(action))
			{
				writeStatus(PlaylistStatus.LOADING) ;

				final String playlist_file = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME") ;
				// The default maximum age is 86,400,000 ms, which is 24 hours; a value of zero or
				// less disables the age check.
				final long maxAge = intent.getLongExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L) ;
				// A missing or empty name is reported as ERROR_LOADING, with no FILENAME extra
				// when the name is null.
				if (playlist_file == null || "".equals(playlist_file))
				{
					writeStatus(PlaylistStatus.ERROR_LOADING) ;
					broadcastError(playlist_file, null) ;
				}
				else
				{
					final Playlist newPlaylist = loadPlaylist(playlist_file, maxAge) ;
					// Tested after loading because the main thread may have flagged a cancel
					// meanwhile; the expander can be left over from an earlier EXPAND.
					if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(expander     != null && expander    .isCancelled())     ) // in case it happens during load or read operation
					{
						writeStatus(PlaylistStatus.CANCELLED_LOADING) ;
						broadcastError(playlist_file, null) ;
					}
					else if (newPlaylist != null)
					{
						if (newPlaylist != null)
						{
							//  Send a broadcast announcing that the playlist was successfully loaded.
							//
							final Intent broadcastIntent = new Intent() ;
							broadcastIntent.setAction("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.broadcast.PLAYLIST_LOADED") ;
							broadcastIntent.addCategory("android.intent.category.DEFAULT") ;
							// Made current before the broadcast is sent; the stored status remains
							// FRESH as set by loadPlaylist.
							setCurrentPlaylist(newPlaylist) ;
							broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", playlist_file) ;
							sendBroadcast(broadcastIntent) ;
						}
					}
					else
					{
						//  Send a broadcast indicating that the playlist was not loaded,
						//	including the status code.
						//
						final Intent broadcastIntent = new Intent() ;
						// Reached when loadPlaylist gave null, with STATUS explaining why, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.setAction("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED") ;
						broadcastIntent.addCategory("android.intent.category.DEFAULT") ;
						broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name()) ;
						broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", playlist_file) ;
						sendBroadcast(broadcastIntent) ;
					}
				}
			}
			else if ("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.action.EXPAND".equals(action))
			{
				// Written first, so isExpanding is true for the whole request.
				writeStatus(PlaylistStatus.EXPANDING) ;

				final Playlist playlist = currentPlaylist ;
				if (playlist != null)
				{
					Playlist newPlaylist = null ;
					final String playlistId = playlist.id ;
					// IDs of the string array resources used for expansion, each 0 if its extra is
					// absent.
					final int filesResID = intent.getIntExtra ("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",        0) ;
					final int titlesResID = intent.getIntExtra ("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",       0) ;
					final int descsResID = intent.getIntExtra ("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  0) ;
					final int typesResID = intent.getIntExtra ("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",   0) ;
					final String fileName = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME") ;
					// A null FILENAME is not excluded here, only an empty one; savePlaylist would
					// then report ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(fileName) &&
													   intent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ;
					// A cancel flagged before expansion starts reports CANCELLED_EXPANDING and
					// returns at once, leaving the expander and currentPlaylist as they were.
					if (cancelled)
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
						broadcastError(null, playlist.id) ;
						return ;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources() ;
						if (resources != null)
						{
							// The new expander is put in the field before expanding, so a CANCEL
							// can reach it mid-run; it takes folder, source, shuffle mode and
							// repeat mode from the current playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descsResID);
								final String[] resIdsStrings = resources.getStringArray(typesResID);
								final Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.folder = playlist.folder;
								playlistExpander.source = playlist.source;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.repeatMode = playlist.repeatMode;
								newPlaylist = playlistExpander.expand(files, titles, descriptions, resIdsStrings).build();
							}
						}
					}

					// Tested whether or not cancelled is set: if a CANCEL reached the expander
					// during the run, CANCELLED_EXPANDING is reported even when a playlist was
					// built, and that playlist is not made current.
					if (expander != null && expander.isCancelled()) 		// in case it happens during expansion operation
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
						broadcastError(null, playlistId) ;
					}
					else if (newPlaylist != null)
					{
						writeStatus(PlaylistStatus.EXPANDED) ;

						if (newPlaylist != null)
						{
							//  Send a broadcast announcing that the playlist expansion completed.
							//
							final Intent broadcastIntent = new Intent() ;
							broadcastIntent.setAction("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.broadcast.PLAYLIST_EXPANDED") ;
							broadcastIntent.addCategory("android.intent.category.DEFAULT") ;
							// Becomes current, so a later SAVE writes the expanded list.
							setCurrentPlaylist(newPlaylist) ;
							broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id) ;
							sendBroadcast(broadcastIntent) ;
						}

						// Saving comes after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, fileName) ;
						}
					}
					else
					{
						// Any null result whose expander was not cancelled, including when no
						// resources were available, is reported as ERROR_EXPANDING.
						writeStatus(PlaylistStatus.ERROR_EXPANDING) ;
						broadcastError(null, playlistId) ;
					}
				}
				else
				{
					// With no current playlist, the error carries neither a filename nor a
					// playlist id.
					writeStatus(PlaylistStatus.ERROR_EXPANDING) ;
					broadcastError(null, null) ;
				}
			}
			else if ("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.action.SAVE".equals(action))
			{
				writeStatus(PlaylistStatus.SAVING) ;

				// Get the intent parameters and call the Save method.
				//
				final Playlist playlist = currentPlaylist ;

				// If currentPlaylist is null, or FILENAME is missing or empty, savePlaylist
				// reports ERROR_SAVING.
				final String fileName = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME") ;
				savePlaylist(playlist, fileName) ;
			}
			else if ("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Called on the main thread for each intent before it is queued, so a CANCEL takes effect
	 * while an earlier request is still inside onHandleIntent.
	 */
	@Override
	public
	int onStartCommand(final Intent intent, final int flags, final int startId)
	{
			  if (intent == null) ; 								// do nothing
		else if ("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// The worker reads this through the volatile field; the loader and expander are
			// flagged directly, so an operation already in progress can see the cancel.
			cancelled = true ;

			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
			}

			if (expander != null)
			{
				expander.cancel() ;
			}

			stopSelf() ;
		}

		// The CANCEL intent is still queued by super, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId) ;
	}

}

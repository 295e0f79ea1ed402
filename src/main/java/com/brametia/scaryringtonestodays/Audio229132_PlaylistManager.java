/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast carrying filename, playlist
 * id or status extras. Every step records a PlaylistStatus both in the status field and in a
 * private SharedPreferences file, so the static readStatus and is* helpers let other components
 * poll progress through any ContextWrapper. The playlist from the last successful load or
 * expansion is kept in the static currentPlaylist, which EXPAND and SAVE then read, so a LOAD or a
 * setCurrentPlaylist call has to come first. A CANCEL intent is acted on in onStartCommand on the
 * main thread, where it flags the loader and expander the worker may be using, while onDestroy
 * cancels whichever of them is still running or pending.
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

public class Audio229132_PlaylistManager extends IntentService
{


	/**
	 * Loader for the current LOAD or SAVE, replaced by each loadPlaylist and savePlaylist call;
	 * volatile because onStartCommand and onDestroy on the main thread set its state to CANCELLED
	 * while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Expander made by the last EXPAND that got resources; it is kept after that request ends,
	 * which is why the LOAD cancel check also looks at it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so it stays true for
	 * the rest of this service instance's life.
	 */
	private volatile boolean cancelled ;
	/**
	 * Static, so it outlives the service instance and is shared with every caller in the process;
	 * EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist ;
	/**
	 * In-memory copy of the last status written; broadcastError and the NOT_LOADED broadcast send
	 * its name, so the specific status must be written before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
	
	static
	Playlist getCurrentPlaylist()
	{
		return currentPlaylist ;
	}

	/**
	 * Opens the file and reads it only if it is young enough, returning null when it is stale,
	 * missing, failed or cancelled, with the reason left in status. With the default 86,400,000
	 * ms, a file stamped 2 hours ago gives timeDifference 7,200,000, which is in range, so it is
	 * read and FRESH; one stamped 25 hours ago, or stamped in the future so the difference is
	 * negative, gives STALE. A maxAge of zero or less skips the age test.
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
            	// Taken before open, so the time spent opening does not count toward the file's
            	// age.
            	final long now = System.currentTimeMillis() ;
            	playlistFile.open(this, playlist_file) ;
            	// A loader that was cancelled but did not fail writes no status here, so LOADING
            	// stays until onHandleIntent sees the cancel.
            	if (! playlistFile.isCancelled() &&
            	   ! playlistFile.hasFailed()	)
            	{
            		final long timeDifference = now - playlistFile.timestamp ;
            		if (maxAgeMillisecs <= 0 ||
               			(timeDifference >= 0 &&
               			 timeDifference <= maxAgeMillisecs)      )
               		{
                		// FRESH is written only after read returns; if read throws, the
                		// IOException handler records ERROR_LOADING instead.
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
	 * Reads the status that writeStatus saved in the same preferences file, or returns UNKNOWN if
	 * none was ever stored; writeStatus stores value.name(), which valueOf maps back to the
	 * constant.
	 */
	static
	PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN ;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager", Context.MODE_PRIVATE) ;
		if (prefs != null &&
		    prefs.contains("STATUS")) 	// Ever had one set?
        {
			currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
																   PlaylistStatus.UNKNOWN.name())) ;
        }

		return currentStatus ;
	}

	/**
	 * Lets other code install the playlist that later EXPAND and SAVE requests will use.
	 */
	static
	void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist ;
	}

	/**
	 * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED with the filename; a
	 * null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an ERROR
	 * broadcast that carries the filename.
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
				// SAVING is written before the loader is replaced, so onDestroy sees SAVING and
				// leaves this loader running.
				writeStatus(PlaylistStatus.SAVING) ;

				// Replaces the field, so a CANCEL arriving during the save marks this loader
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
				broadcastIntent.setAction("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.broadcast.PLAYLIST_SAVED") ;
				broadcastIntent.addCategory("android.intent.category.DEFAULT") ;
				broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", fileName) ;
				sendBroadcast(broadcastIntent) ;
				// Returning here keeps the error path below for bad input and failed saves only.
				return ;
			}
			catch (final IOException e) { e.printStackTrace() ; }
		}

		writeStatus(PlaylistStatus.ERROR_SAVING) ;
		broadcastError(fileName, null) ;
	}

	/**
	 * Updates both the field and the preferences copy; commit writes synchronously, so a
	 * readStatus from another component sees the new value once this returns.
	 */
	private
	void writeStatus(PlaylistStatus value)
	{
		status = value ;
		final SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager", Context.MODE_PRIVATE) ;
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
	 * The STATUS extra is the current status field, so each caller writes its error status first;
	 * FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private
	void broadcastError(final String playlistFile, final String playlistId)
	{
		//  Send a broadcast announcing that an error occurred, including the status code.
		//
		final Intent broadcastIntent = new Intent() ;
		broadcastIntent.setAction("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.broadcast.ERROR") ;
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

	/**
	 * True only while the stored status is LOADING or EXPANDING; after a request finishes, the
	 * stored value is its outcome, such as FRESH or EXPANDED, so this turns false.
	 */
	static
	boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper) ;
		return status == PlaylistStatus.LOADING ||
		       status == PlaylistStatus.EXPANDING ;
	}

	static
	boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper) ;
		return status == PlaylistStatus.SAVING ||
		       status == PlaylistStatus.EXPANDING ;
	}

	public
	Audio229132_PlaylistManager()
	{
		super("Audio229132_PlaylistManager") ;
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
		// A save in progress is never cancelled here. Otherwise a loader that is running, or one
		// still pending, is marked CANCELLED.
		if (status != PlaylistStatus.SAVING &&
			playlistFile != null &&
			(playlistFile.isRunning() ||
			 playlistFile.isPending())       )
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
		}

		// The expander is stopped through its own cancel method, while the loader is stopped by
		// setting its state field.
		if (expander != null &&
			(expander.isRunning() ||
			 expander.isPending())   )
		{
			expander.cancel() ;
		}

		super.onDestroy() ;
	}

	/**
	 * Runs on the worker thread, one queued intent at a time; a null intent or an unknown action
	 * does nothing.
	 */
	@Override
	protected
	void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction() ;
			if ("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.action.LOAD".equals(action))
			{
				writeStatus(PlaylistStatus.LOADING) ;

				final String playlist_file = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME") ;
				// Without the extra the maximum age is 86,400,000 ms, which is 24 hours; passing
				// zero or less accepts any age.
				final long maxAge = intent.getLongExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L) ;
				// A missing or empty name is reported as ERROR_LOADING, and the FILENAME extra is
				// left out when the name is null.
				if (playlist_file == null || "".equals(playlist_file))
				{
					writeStatus(PlaylistStatus.ERROR_LOADING) ;
					broadcastError(playlist_file, null) ;
				}
				else
				{
					final Playlist newPlaylist = loadPlaylist(playlist_file, maxAge) ;
					// Checked after loading because a CANCEL handled on the main thread may have
					// flagged the loader or the expander in the meantime; the expander here may be
					// one left from an earlier EXPAND.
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
							broadcastIntent.setAction("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.broadcast.PLAYLIST_LOADED") ;
							broadcastIntent.addCategory("android.intent.category.DEFAULT") ;
							// The new playlist becomes current before the broadcast goes out, and
							// status stays FRESH from loadPlaylist.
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
						// Reached when loadPlaylist returned null; the STATUS extra tells
						// receivers why, such as STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.setAction("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED") ;
						broadcastIntent.addCategory("android.intent.category.DEFAULT") ;
						broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name()) ;
						broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", playlist_file) ;
						sendBroadcast(broadcastIntent) ;
					}
				}
			}
			else if ("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.action.EXPAND".equals(action))
			{
				// Written before any checks, so isExpanding reports true for the whole request.
				writeStatus(PlaylistStatus.EXPANDING) ;

				final Playlist playlist = currentPlaylist ;
				if (playlist != null)
				{
					Playlist newPlaylist = null ;
					final String playlistId = playlist.id ;
					// Resource IDs of the string arrays that feed the expansion; each is 0 when
					// its extra is missing.
					final int filesResID = intent.getIntExtra ("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",        0) ;
					final int titlesResID = intent.getIntExtra ("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",       0) ;
					final int descsResID = intent.getIntExtra ("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  0) ;
					final int typesResID = intent.getIntExtra ("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",   0) ;
					final String fileName = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME") ;
					// A null FILENAME passes this test, since only the empty string is excluded;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(fileName) &&
													   intent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ;
					// A cancel flagged before expansion starts reports CANCELLED_EXPANDING; each
					// later branch tests cancelled or a null newPlaylist, so nothing more is
					// written or sent for this request.
					if (cancelled)
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
						broadcastError(null, playlist.id) ;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources() ;
						if (resources != null)
						{
							// The new expander is stored in the field before the work starts, so a
							// CANCEL during expand can reach it; folder, source, shuffle mode and
							// repeat mode are copied from the current playlist.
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

					// When cancelled is true this test is skipped, so a playlist that expansion
					// still returned goes on to the EXPANDED broadcast, while a null one sends
					// nothing and status stays EXPANDING.
					if (! cancelled && expander != null && expander.isCancelled()) 		// in case it happens during expansion operation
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
							broadcastIntent.setAction("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.broadcast.PLAYLIST_EXPANDED") ;
							broadcastIntent.addCategory("android.intent.category.DEFAULT") ;
							// Replaces currentPlaylist, so a later SAVE writes the expanded list.
							setCurrentPlaylist(newPlaylist) ;
							broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id) ;
							sendBroadcast(broadcastIntent) ;
						}

						// The save runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, fileName) ;
						}
					}
					else if (! cancelled)
					{
						writeStatus(PlaylistStatus.ERROR_EXPANDING) ;
						broadcastError(null, playlistId) ;
					}
				}
				else
				{
					// With no current playlist, because there was no earlier LOAD or
					// setCurrentPlaylist, the error carries neither a filename nor an id.
					writeStatus(PlaylistStatus.ERROR_EXPANDING) ;
					broadcastError(null, null) ;
				}
			}
			else if ("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.action.SAVE".equals(action))
			{
				writeStatus(PlaylistStatus.SAVING) ;

				// Get the intent parameters and call the Save method.
				//
				final Playlist playlist = currentPlaylist ;

				// A null currentPlaylist, or a missing or empty FILENAME, makes savePlaylist
				// report ERROR_SAVING.
				final String fileName = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME") ;
				savePlaylist(playlist, fileName) ;
			}
			else if ("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
	 * CANCEL takes effect while an earlier request is still inside onHandleIntent.
	 */
	@Override
	public
	int onStartCommand(final Intent intent, final int flags, final int startId)
	{
			  if (intent == null) ; 								// do nothing
		else if ("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// Read by the worker thread through the volatile field; the loader and expander are
			// flagged directly, so an operation in progress can notice the cancel.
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

		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId) ;
	}

}

/*
 * Runs playlist work on the IntentService worker thread for LOAD, EXPAND, SAVE and CANCEL intents,
 * and reports each outcome both as a broadcast and as a status name stored in private shared
 * preferences. LOAD reads a file through a PlaylistLoader, rejects it when it is older than the
 * allowed age, and keeps the result in the static playlist field. EXPAND rebuilds that static
 * playlist from four string-array resources with a PlaylistExpander, stores it back, and can chain
 * into a save. SAVE writes the static playlist to a file. CANCEL acts in onStartCommand on the
 * main thread, so the loader and expander sit in volatile fields that both threads can reach.
 */
package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio229124_PlaylistManager extends IntentService
{
	/**
	 * Last status this instance set. It is volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread. broadcastError and the NOT_LOADED broadcast send it
	 * as the reason.
	 */
	private volatile PlaylistStatus        status           = PlaylistStatus.UNKNOWN;
	/**
	 * Loader for the current load or save; onStartCommand and onDestroy cancel it from the main
	 * thread by setting its state.
	 */
	private volatile Playlist.PlaylistLoader playlistFile     = null;
	private volatile Playlist.PlaylistExpander     playlistExpander = null;
	/**
	 * Set by a CANCEL and never cleared in this class, so every later LOAD or EXPAND this same
	 * instance handles ends as cancelled.
	 */
	private volatile boolean               cancelled        = false;

	// Current playlist, kept statically so it outlives the service instance
	private static         Playlist playlist = null;

	static Playlist getRawPlaylist()  { return playlist; }

	/**
	 * Returns null for a stale, missing, failed or cancelled file and leaves the reason in status.
	 * A cancelled open sets no status here, so LOADING stays until the caller's cancellation check
	 * reports CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist( String filename, long max_age_millisecs ) {

		Playlist new_playlist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if( playlistFile == null ) { return null; }
		try {
			long millisecs = System.currentTimeMillis();
			playlistFile.open( this, filename );
			if ( !playlistFile.isCancelled() && !playlistFile.hasFailed() ) {
				// Check to see if the file is still considered fresh or stale
				// If it's a stale playlist, return null and set an appropriate status
				long playlist_age_millisecs = millisecs - playlistFile.timestamp;
				// A max age of zero or less turns the check off. With the one-day default of
				// 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE. A file stamped in the
				// future is STALE too, because its age comes out negative.
				if ( max_age_millisecs > 0 && ( playlist_age_millisecs < 0 || playlist_age_millisecs > max_age_millisecs ) ) {
					setStatus( PlaylistStatus.STALE );
					return null;
				}

				new_playlist = playlistFile.read(this);
				setStatus( PlaylistStatus.FRESH );
			}
			else if ( playlistFile.hasFailed() ) {
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		catch ( FileNotFoundException e ) {
			// This handler comes before the IOException handler, whose exception type it extends,
			// so a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus( PlaylistStatus.NOT_FOUND );
			return null;
		}
		catch ( IOException e ) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
			return null;
		}

		return new_playlist;
	}

	/**
	 * Reads the persisted status, so any context can check progress without a reference to the
	 * service, and returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus( ContextWrapper instance ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = instance.getSharedPreferences( "com.brametia.scaryringtonestodays.Audio229124.PlaylistManager", ContextWrapper.MODE_PRIVATE );
		if( settings != null && settings.contains( "STATUS" ) ) {
			status = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	static void setRawPlaylist( Playlist playlist ) { Audio229124_PlaylistManager.playlist = playlist; }

	/**
	 * Needs a non-null playlist and a non-empty filename. On success it broadcasts PLAYLIST_SAVED
	 * and returns early; bad input or an IOException from save falls through to ERROR_SAVING and
	 * an error broadcast carrying the filename.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if( playlist != null && ( filename != null && !"".equals( filename ) ) ) {
			setStatus( PlaylistStatus.SAVING );
			playlistFile = new Playlist.PlaylistLoader( playlist );
			if( playlistFile == null ) { return; }
			try {
				playlistFile.save( this, filename );
				setStatus( PlaylistStatus.SAVED );

				if( true ) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( "com.brametia.scaryringtonestodays.Audio229124.PlaylistManager.broadcast.PLAYLIST_SAVED" );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename );
					sendBroadcast( broadcastIntent );
				}

				return;
			}
			catch( IOException e ) {
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * Sets the in-memory status, then stores its enum name under STATUS with commit, which writes
	 * synchronously, so getStatus sees the new value once this returns.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences( "com.brametia.scaryringtonestodays.Audio229124.PlaylistManager", MODE_PRIVATE );
		if( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null ) {
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Always sends the current status name as the reason, so setStatus must run first; the
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError( String filename, String playlist_id ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.brametia.scaryringtonestodays.Audio229124.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS",      status.name() );
		if( filename != null )        { broadcastIntent.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",    filename    ); }
		if( playlist_id != null ) { broadcastIntent.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlist_id ); }
		sendBroadcast( broadcastIntent );
	}

	static boolean isExpanding( ContextWrapper instance )        { return getStatus( instance ) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding( ContextWrapper instance ) {
		PlaylistStatus status = getStatus( instance );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding( ContextWrapper instance ) {
		PlaylistStatus status = getStatus( instance );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio229124_PlaylistManager() {
		super( "Audio229124_PlaylistManager" );
	}

	@Override public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader that is still pending or running is cancelled unless status is SAVING, so a save in
	 * progress is left to run; an expander that is pending or running is cancelled.
	 */
	@Override public void onDestroy() {
		if( status != PlaylistStatus.SAVING && playlistFile != null && ( playlistFile.isPending() || playlistFile.isRunning() ) ) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override protected void onHandleIntent( Intent intent ) {
		if( intent == null ) { return; }

		final String action = intent.getAction();

		if( "com.brametia.scaryringtonestodays.Audio229124.PlaylistManager.action.LOAD".equals( action ) ) {
			setStatus( PlaylistStatus.LOADING );

			String filename = intent.getStringExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME" );
			// The default is one day: 1000*60*60*24 = 86,400,000 ms, an int product well within
			// range before it is widened to long.
			long     max_age_millisecs = intent.getLongExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24 );

			if( filename == null || "".equals( filename ) ) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}

			Playlist playlist = loadPlaylist( filename, max_age_millisecs );
			// Cancellation is checked after the load returns, whether it came through the flag or
			// the loader's own state. A cancelled expander left over from an earlier EXPAND on
			// this instance also counts.
			if( cancelled || ( playlistFile != null && playlistFile.isCancelled() ) || ( playlistExpander != null && playlistExpander.isCancelled() ) ) {
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}

			if( playlist != null ) {

				if( true ) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( "com.brametia.scaryringtonestodays.Audio229124.PlaylistManager.broadcast.PLAYLIST_LOADED" );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// The shared playlist is set before the broadcast goes out, so receivers that
					// call getRawPlaylist see it. A failed load leaves the previous playlist in
					// place.
					Audio229124_PlaylistManager.playlist = playlist;
					broadcastIntent.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename );
					sendBroadcast( broadcastIntent );
				}
			}
			else {
				// Carries the status that loadPlaylist set, so receivers can tell STALE from
				// NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( "com.brametia.scaryringtonestodays.Audio229124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS",   status.name() );
				broadcastIntent.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename      );
				sendBroadcast( broadcastIntent );
			}
		}
		else if( "com.brametia.scaryringtonestodays.Audio229124.PlaylistManager.action.EXPAND".equals( action ) ) {
			setStatus( PlaylistStatus.EXPANDING );

			Playlist playlist = getRawPlaylist();
			if( playlist == null ) {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			// Taken before playlist is reassigned below, so later error broadcasts can still name
			// it.
			final String playlist_id = playlist.id;

			// Each resource id defaults to 0, which is never a valid resource id, so
			// getStringArray below throws Resources.NotFoundException unless all four ids are
			// supplied.
			final int resFiles = intent.getIntExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 0 );
			final int resTitles = intent.getIntExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 0 );
			final int resDescriptions = intent.getIntExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
			final int resTrackTypes = intent.getIntExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
			final String filename = intent.getStringExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME" );
			// A save follows only when the flag is set and the filename is not empty. A null
			// filename passes this test, and savePlaylist then rejects it with ERROR_SAVING after
			// the EXPANDED broadcast.
			final boolean saveAfter = !"".equals( filename ) && intent.getBooleanExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

			if( cancelled) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlist.id );
				playlist = null;
				return;
			}
			else if( playlist != null ) {

				// If we didn't locate a playlist object to expand, don't attempt to do so
				//
				final Resources resources = getResources();

				// If we were unable to open the resources, don't expand the playlist
				if( resources != null ) {
					// Stored in the field before the work starts, so onStartCommand or onDestroy
					// can cancel it partway through expansion.
					playlistExpander = new Playlist.PlaylistExpander( playlist.id, playlist.title );

					if( playlistExpander != null ) {
						String[] files            = resources.getStringArray( resFiles );
						String[] titles           = resources.getStringArray( resTitles );
						String[] descriptions     = resources.getStringArray( resDescriptions );
						String[] track_types      = resources.getStringArray( resTrackTypes );
						// Only the id and title go through the constructor; folder, source,
						// shuffle and repeat are copied across so the rebuilt playlist keeps them.
						playlistExpander.folder = playlist.folder;
						playlistExpander.source      = playlist.source;
						playlistExpander.shuffleMode    = playlist.shuffleMode;
						playlistExpander.repeatMode    = playlist.repeatMode;
						playlist                  = playlistExpander.expand( files, titles, descriptions, track_types )
								.build();
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}
			}
			// Checked after expansion, so a CANCEL that arrives partway through discards the
			// result instead of publishing it, and the shared playlist stays as it was.
			if( playlistExpander != null && playlistExpander.isCancelled() ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlist_id );
				return;
			}

			if( playlist != null ) {
				setStatus( PlaylistStatus.EXPANDED );

				if( true ) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( "com.brametia.scaryringtonestodays.Audio229124.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					setRawPlaylist( playlist );
					broadcastIntent.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
					sendBroadcast( broadcastIntent );
				}

				// savePlaylist moves status on to SAVING and then SAVED or ERROR_SAVING, so
				// EXPANDED is not the final stored status on this path.
				if( saveAfter ) {
					savePlaylist( playlist, filename );
					return;
				}
			}
			else {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, playlist_id );
				return;
			}
		}
		else if( "com.brametia.scaryringtonestodays.Audio229124.PlaylistManager.action.SAVE".equals( action ) ) {
			setStatus( PlaylistStatus.SAVING );
			// savePlaylist rejects a null shared playlist or an empty or missing filename with
			// ERROR_SAVING.
			savePlaylist( getRawPlaylist(), intent.getStringExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME" ) );
		}
		else if( "com.brametia.scaryringtonestodays.Audio229124.PlaylistManager.action.CANCEL".equals( action ) ) {
			;
		}
	}

	// CANCEL is handled here so it reaches work that onHandleIntent is still doing
	@Override public int onStartCommand( Intent intent, int flags, int startId ) {
		// Runs on the main thread before IntentService queues the intent. stopSelf leads to
		// onDestroy, and the CANCEL is still handed to super and queued like any other intent.
		if( intent != null && "com.brametia.scaryringtonestodays.Audio229124.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
			cancelled = true;

			if( playlistFile != null ) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if( playlistExpander != null ) {
				playlistExpander.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}
}

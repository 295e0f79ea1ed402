/*
 * Runs playlist work in an IntentService: a LOAD reads a saved playlist file and checks its age,
 * an EXPAND builds a new playlist from four string-array resources on top of the current one, and
 * a SAVE writes the current playlist to a file. Requests are handled in order on one worker
 * thread, and each stage persists a PlaylistStatus to private SharedPreferences as well as a
 * volatile field, which the static isLoading, isBusy and isExpanding helpers read. Outcomes are
 * broadcast with the filename, playlist id or status name. The static currentPlaylist links the
 * actions, so EXPAND and SAVE fail unless a load or setCurrentPlaylist has supplied one.
 * Cancellation is driven from onStartCommand and onDestroy on the main thread.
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

public class Audio229162_PlaylistManager extends IntentService {

    // region Constants

	public static final String ACTION_LOAD         = "com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND       = "com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE         = "com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL       = "com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.action.CANCEL";
    /**
     * From here through ACTION_SAVED are the broadcasts this service sends; the four above are the
     * request actions it handles.
     */
    public static final String ACTION_ERROR        = "com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_LOADED       = "com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_NOT_LOADED   = "com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_EXPANDED     = "com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_SAVED        = "com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Unlike the action names, the extra keys carry no per-class segment; EXTRA_STATUS holds a
     * PlaylistStatus name.
     */
    public static final String EXTRA_FILENAME      = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS        = "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID   = "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLI = "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID  = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPT_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The preferences file where persistStatus stores the status under PREFS_KEY, read by the
	 * static helpers.
	 */
	private static final String PREFS_NAME = "com.brametia.scaryringtonestodays.Audio229162.PlaylistManager";
	private static final String PREFS_KEY  = "STATUS";

	// endregion -----------------------------------------------------
	// region Data members

	private static Playlist currentPlaylist = null;

	/**
	 * Written by persistStatus on the worker and read by onDestroy on the main thread, hence
	 * volatile; its name goes into EXTRA_STATUS on error and NOT_LOADED broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader for whichever load or save is in progress, replaced on each one; the main thread
	 * marks it CANCELLED through this field.
	 */
	private volatile Playlist.PlaylistLoader  playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL command and tested by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;

	// endregion -----------------------------------------------------
	// region Properties

	static Playlist getCurrentPlaylist()
	{
		// Static, so the current playlist survives the service instance and is shared by every
		// caller in the process.
		return currentPlaylist;
	}

	// endregion -----------------------------------------------------
	// region Constructor

	public Audio229162_PlaylistManager() {
		// IntentService names its worker thread with this string.
		super("Audio229162_PlaylistManager");
	}

	// endregion -----------------------------------------------------

	private Playlist loadPlaylist(String filename, long aMaxAgeMillisec)
	{
		// Yields a playlist only when the file opens, the loader is neither cancelled nor failed,
		// and the age check passes. Otherwise it returns null with NOT_FOUND, STALE or
		// ERROR_LOADING persisted, or with nothing persisted on cancellation so the caller can
		// record CANCELLED_LOADING.
		Playlist p = null;
		// Assigned to the field so onStartCommand can cancel this loader while open or read is
		// still running.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
                // Taken before open so the age counts from the start of the load.
                long currentTime = System.currentTimeMillis();
                playlistFile.open(this, filename);
                    //throws FileNotFoundException, IOException
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
				// Bail because the loader was cancelled or failed.
					if (!playlistFile.isCancelled())
						persistStatus(PlaylistStatus.ERROR_LOADING);
					return(p);
				}
				// A negative age means the stored timestamp is in the future. That counts as
				// stale, just like one older than the limit.
				long ageToleranceMillisecs = currentTime - playlistFile.timestamp;
				if ((aMaxAgeMillisec > 0) &&
                        ((ageToleranceMillisecs < 0) || (ageToleranceMillisecs > aMaxAgeMillisec)))
				{
					persistStatus(PlaylistStatus.STALE);
				}
				else
				{
					p = playlistFile.read(this);
					persistStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException notFound) {
				// Caught before IOException because it is a subclass; otherwise a missing file
				// would be reported as ERROR_LOADING.
				persistStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * UNKNOWN when nothing has been persisted yet; values come from persistStatus as enum names,
	 * so valueOf gets a known constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper aContextWrapper)
	{
		PlaylistStatus aResult = PlaylistStatus.UNKNOWN;
		SharedPreferences aState = aContextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ( (aState != null) && (aState.contains(PREFS_KEY)))
		{
			aResult = PlaylistStatus.valueOf(aState.getString(PREFS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return (aResult);
	}

	/**
	 * Installs a playlist for later EXPAND or SAVE requests without going through LOAD.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise persists
	 * SAVING before the write, which keeps onDestroy from cancelling it; success persists SAVED
	 * and broadcasts ACTION_SAVED with the filename.
	 */
	private void savePlaylist(Playlist aPlaylist, String filename)
	{
		if ( (aPlaylist == null) || (filename == null) || "".equals(filename) ) {
			persistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			persistStatus(PlaylistStatus.SAVING);
			// The field now wraps the playlist being saved, replacing any earlier loader.
			playlistFile = new Playlist.PlaylistLoader(aPlaylist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename); //throws IOException

				persistStatus(PlaylistStatus.SAVED);

				Intent aBroadcastIntent = new Intent();
				aBroadcastIntent.setAction(ACTION_SAVED);
				aBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				aBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(aBroadcastIntent);
				return; //Saved successfully, cleanly terminate the function.
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Only a thrown IOException falls through to here, since the success path returns
			// early.
			persistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first because broadcastError reads it; commit() then writes synchronously,
	 * so readStatus sees the value as soon as this returns.
	 */
	private void persistStatus(PlaylistStatus aStatus)
	{
		status = aStatus;
		SharedPreferences aState = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (aState != null) {
			SharedPreferences.Editor anEditor = aState.edit();
			if (anEditor != null)
			{
				anEditor.putString(PREFS_KEY, aStatus.name());
				anEditor.commit();
			}
		}
	}

	/**
	 * persistStatus must run before this, since EXTRA_STATUS comes from the status field; null
	 * filename or id are omitted from the intent.
	 */
	private void broadcastError(String aFilename, String playlistID)
	{
		Intent anIntent = new Intent();
		anIntent.setAction(ACTION_ERROR);
		anIntent.addCategory(Intent.CATEGORY_DEFAULT);
		anIntent.putExtra(EXTRA_STATUS, status.name());
		if (aFilename != null)
			anIntent.putExtra(EXTRA_FILENAME, aFilename);

		if (playlistID != null) // only passed by the expand action
			anIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(anIntent);
	}

	static boolean isExpanding(ContextWrapper aContextWrapper)
	{
		return (readStatus(aContextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * An expand counts as loading too, and isBusy below also counts it, so an expand shows as in
	 * progress to both checks.
	 */
	static boolean isLoading(ContextWrapper aContextWrapper)
	{
		PlaylistStatus aStatus = readStatus(aContextWrapper);
		return ((aStatus == PlaylistStatus.LOADING) || (aStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isBusy(ContextWrapper aContextWrapper)
	{
		PlaylistStatus aStatus = readStatus(aContextWrapper);
		return ((aStatus == PlaylistStatus.SAVING) || (aStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// An in-progress save is left to finish. Only a loader that is running or not yet started
		// gets marked CANCELLED.
		if ((status == PlaylistStatus.SAVING) || (playlistFile == null)) // don't cancel Save operations
		{
		}
		else
		{
			if ((playlistFile.isRunning() || (playlistFile.isPending())))
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Only an expander still pending or running is cancelled, using its own cancel().
		if ( (expander != null) && (expander.isPending() || expander.isRunning()) )
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent aPlaylistIntent) {

		// IntentService delivers intents here one by one on its worker thread, so the actions
		// never overlap; each branch persists its starting status before doing work.
		if (aPlaylistIntent != null) {
			final String action = aPlaylistIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				persistStatus(PlaylistStatus.LOADING);

				String    filename     = aPlaylistIntent.getStringExtra(EXTRA_FILENAME);
				// Missing extra means 86,400,000 ms, which is 24 hours; a value of zero or less
				// loads the file regardless of age.
				long      maxAge        = aPlaylistIntent.getLongExtra(EXTRA_MAX_AGE_MILLI, 86400000L);
				Playlist  p = null;

				if ((filename == null) || ("".equals(filename)))
				{
					persistStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					p = loadPlaylist(filename, maxAge);
					// Checked before the result because a cancelled load returns null with no
					// status of its own; this supplies CANCELLED_LOADING.
					if ((cancelled) || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled()) )
					{
						persistStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ( (p != null) && (p != null) ) {
						Intent aBroadcastIntent = new Intent();
						aBroadcastIntent.setAction(ACTION_LOADED);
						aBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so a receiver of ACTION_LOADED can fetch it with
						// getCurrentPlaylist.
						currentPlaylist = p;
						aBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(aBroadcastIntent);
					}
					else
					{
						// Covers NOT_FOUND, STALE and ERROR_LOADING; the status extra tells the
						// receiver which.
						Intent aBroadcastIntent = new Intent();
						aBroadcastIntent.setAction(ACTION_NOT_LOADED);
						aBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						aBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
						aBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(aBroadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				persistStatus(PlaylistStatus.EXPANDING);

				Playlist  aPlaylist    = null;
				// With no current playlist there is nothing to expand, and the request fails with
				// ERROR_EXPANDING and no id.
				Playlist  lastOne       = currentPlaylist;
				if (lastOne != null) {
					String lastPlaylistID = lastOne.id;
					// The request must carry all four string-array resource IDs; a missing extra
					// reads as 0.
					int filesResID = aPlaylistIntent.getIntExtra (
							EXTRA_FILES_RES_ID, 0);
					int titlesResID = aPlaylistIntent.getIntExtra (
							EXTRA_TITLES_RES_ID, 0);
					int description = aPlaylistIntent.getIntExtra (
							EXTRA_DESCRIPT_RES_ID, 0);
					int trackType = aPlaylistIntent.getIntExtra (
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveToFileName        = aPlaylistIntent.getStringExtra(EXTRA_FILENAME);
					// Because "".equals(null) is false, a missing filename plus the save flag
					// still sets bSave, and savePlaylist then reports ERROR_SAVING.
					boolean bSave = !("".equals(saveToFileName)) &&
							(aPlaylistIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that came in before this request started ends it here with the
					// current playlist's id.
					if (cancelled)
					{
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastOne.id);
						return;
					}
					else if (lastOne != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander (lastOne.id,
									lastOne.title);
							if(expander != null)
							{
								String[] filesArray = null;
								String[] titlesArray = null;
								String[] descArray = null;
								String[] trackTypesArray = null;

								filesArray = res.getStringArray(filesResID);
								titlesArray = res.getStringArray(titlesResID );
								descArray = res.getStringArray(description);
								trackTypesArray = res.getStringArray(trackType);

								// Folder, source, shuffle and repeat modes carry over from the
								// current playlist; the tracks come from the resource arrays.
								expander.folder = lastOne.folder ;
								expander.source = lastOne.source;
								expander.shuffleMode = lastOne.shuffleMode;
								expander.repeatMode = lastOne.repeatMode;

								aPlaylist = expander.expand(filesArray, titlesArray, descArray, trackTypesArray).build();
							}
						}
					}

					// A cancel during expand() overrides whatever playlist it produced.
					if ( (expander != null) &&(expander.isCancelled()) )
					{
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylistID);
					}
					else if (aPlaylist != null)
					{
						persistStatus(PlaylistStatus.EXPANDED);

						if ((aPlaylist != null) && (aPlaylist != null) ) {
							Intent aBroadcastIntent = new Intent();
							aBroadcastIntent.setAction(ACTION_EXPANDED);
							aBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Becomes current before the broadcast, so the save below writes the
							// expanded playlist.
							currentPlaylist = aPlaylist;
							aBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
							sendBroadcast(aBroadcastIntent);
						}
						// Runs after EXPANDED is sent, so listeners hear EXPANDED followed by
						// SAVED or ERROR.
						if (bSave) {
							savePlaylist(aPlaylist, saveToFileName);
						}
					}
					else
					{
						persistStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, lastPlaylistID);
					}
				}
				else
				{
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Writes the shared current playlist; if none exists, savePlaylist reports
				// ERROR_SAVING.
				persistStatus(PlaylistStatus.SAVING);
				String filename = aPlaylistIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist,  filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent aCommand, int flags, int startID) {
		// Runs on the main thread as each start intent arrives, before it is queued, so a CANCEL
		// can reach a worker still busy with an earlier request; the volatile fields make the
		// change visible there.
		if ((aCommand != null) && (ACTION_CANCEL.equals(aCommand.getAction())))
		{
			// try to cancel wherever PlaylistManager is in its operation.
			cancelled = true;

			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// The intent still goes to super below and is queued, and onHandleIntent does nothing
			// with CANCEL.
			stopSelf();
		}

		return (super.onStartCommand(aCommand, flags, startID));
	}
}

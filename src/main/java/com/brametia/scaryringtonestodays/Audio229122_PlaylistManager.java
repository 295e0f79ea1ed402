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
 * Background service that loads, expands and saves a playlist.
 *
 */
public class Audio229122_PlaylistManager extends IntentService {

	/**
	 * Refers to the active or most recently generated {@link Playlist} object.  Held statically so
	 * that it outlives the service instance.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PACKAGENAME = "com.brametia.scaryringtonestodays.Audio229122";
	private static final String CLASSNAME = "PlaylistManager";

	public static final String ACTION_PREFIX =
		PACKAGENAME + "." + CLASSNAME + ".action.";
	public static final String EXTRA_PREFIX =
		"com.brametia.scaryringtonestodays." + CLASSNAME + ".extra.";
	public static final String BROADCAST_PREFIX =
		PACKAGENAME + "." + CLASSNAME + ".broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	public Audio229122_PlaylistManager() {
		super("Audio229122_PlaylistManager");
	}

	/**
	 * Getter method for the static {@link Playlist} object that may be active or is the most recently
	 * generated {@link Playlist} object.
	 *
	 * @return	Reference to a {@link Playlist} object.
	 */
	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Helper method to handle the mechanics of loading a {@link Playlist} object from a specified file
	 * and updating the service status appropriately.
	 *
	 * @param filename			String containing the name of the file that should be loaded.
	 * @param maxAgeMilliSecs	Maximum age (in milliseconds) of the saved playlist; an older one is
	 * 							reported as stale.  Values of zero or less disable the check.
	 *
	 * @return	A {@link Playlist} object, or null if it was cancelled, stale or could not be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		// A fresh loader is stored in the field so that onStartCommand and onDestroy can flag this
		// load as cancelled while it runs.
		store = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (store != null) {
			try {
				long p_start = System.currentTimeMillis();
				store.open(this, filename);
				// A cancelled load returns null without touching the status, so the caller can
				// report the cancel; a failed load returns null with the status ERROR_LOADING.
				if (store.isCancelled() || store.hasFailed()) {
					if (store.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// Age of the saved playlist measured from when this load began, e.g. a start of
				// 1,000,000 ms and a saved timestamp of 400,000 ms give 600,000 ms, well under the
				// one-day default.
				long elapsedTime = p_start - store.timestamp;
				// A negative age means the saved timestamp lies after the start of the load, so it
				// is treated as stale along with anything older than the limit; a limit of zero or
				// less skips both checks.
				if (maxAgeMilliSecs > 0L &&
						(elapsedTime < 0L || elapsedTime > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				else {
					result = store.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Helper method to return an enum that indicates the status of this service.
	 *
	 * @param context {@link ContextWrapper} that is used to access the {@link SharedPreferences}
	 * 				  used by this service.
	 * @return		One of the enum values in {@link PlaylistStatus}.
	 */
	/* package */ static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one setStatus writes, or the status read here
		// would always be UNKNOWN.
		SharedPreferences prefs =
				context.getSharedPreferences(
						"com.brametia.scaryringtonestodays.Audio229122.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status =
				PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Setter method for the static {@link Playlist} object that may be active or is the most recently
	 * generated {@link Playlist} object.
	 *
	 * @param playlist	Reference to a {@link Playlist} object.
	 */
	/* package */ static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Helper method to handle the mechanics of saving a {@link Playlist} object to the specified
	 * file as well as the mechanics of updating of the service status and broadcasting the appropriate
	 * message.
	 *
	 * @param playlistToSave The {@link Playlist} to be saved.
	 * @param filename	The name of the file to which the {@link Playlist} is to be written.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		// An empty or missing file name, or no current playlist, is reported as a save error
		// without creating a loader.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader here means a later cancel or onDestroy acts on the save, not on any
		// earlier load.
		store = new Playlist.PlaylistLoader(playlistToSave);
		if (store == null) {
			return;
		}
		try {
			/* Write the playlist to the named file. */
			store.save(this, filename);
		}

		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
		Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		sendBroadcast(saved);
	}

	/**
	 * Keeps the status both in the field, for broadcasts from this instance, and in shared
	 * preferences, so the static queries can read it from other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs =
			getSharedPreferences(
				"com.brametia.scaryringtonestodays.Audio229122.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a caller reading the status right after this
				// returns sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Helper method to handle the mechanics of constructing and broadcasting an error message.
	 *
	 * @param filename	Optional: If applicable, name of the file involved in the error.
	 * @param playlistId	Optional: If applicable, the {@link Playlist} ID.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before calling this, since the broadcast carries the current
		// status field.
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/* package */ static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context).equals(PlaylistStatus.EXPANDING);
	}

	/* package */ static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return	currentStatus.equals(PlaylistStatus.LOADING)
				||
				currentStatus.equals(PlaylistStatus.EXPANDING);
	}

	/* package */ static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return	currentStatus.equals(PlaylistStatus.SAVING)
				||
				currentStatus.equals(PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/* Cancel a loader or expander that is still busy; the loader is left alone
		|  while the service is saving.
		\* */
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename =
				intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			/* Maximum age of the saved playlist before it is reported as stale. */
			final long maxAgeMilliSecs =
					intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);  // <= 1 day
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist newStoreContent = loadPlaylist(filename, maxAgeMilliSecs);
			// A cancel may arrive through onStartCommand while the load runs, so all three cancel
			// flags are checked after it returns.
			if (!cancelled &&
					(store == null || !store.isCancelled()) &&
					(expander == null || !expander.isCancelled())) {
				if (newStoreContent != null) {
					Intent loaded = new Intent();
					loaded.setAction(BROADCAST_PLAYLIST_LOADED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the current one before the broadcast is sent, so
					// receivers reading it get the new value.
					setCurrentPlaylist(newStoreContent);
					loaded.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					sendBroadcast(loaded);
				}
				else {
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					notLoaded.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					notLoaded.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					sendBroadcast(notLoaded);
				}
			}
			else {	// CANCELLED
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}

		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever playlist the last load or expansion left in the static
			// field.
			final Playlist ePl = getCurrentPlaylist();

			if (ePl != null) {
				final String playlistId = ePl.id;
				Playlist expandedPlaylist = null;
				int filesResID;
				int titlesResID;
				int descriptionsResID;
				int trackTypesResID;

				/* Resource ids of the string arrays holding the files, titles,
				 * descriptions and track types used for the expansion.
				 */
				filesResID =
					intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				titlesResID =
					intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				descriptionsResID =
					intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				trackTypesResID =
					intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				String filename =
					intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// A null file name passes this test, but savePlaylist then rejects it and reports
				// a save error.
				boolean saveAfterExpanding =
					!"".equals(filename)  &&
					intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

				Resources resources;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, ePl.id);
					return;
				}

				else if (ePl != null) {
					/* Copy the playlist's metadata into the expander, then expand it
					 * from the string array resources.
					 */
					if (ePl != null && (resources = getResources()) != null &&
							(expander = new Playlist.PlaylistExpander(ePl.id, ePl.title)) != null) {
						expander.folder = ePl.folder;
						expander.source = ePl.source;
						expander.shuffleMode = ePl.shuffleMode;
						// The folder, source and both modes come from the source playlist, so the
						// expanded list keeps them.
						expander.repeatMode = ePl.repeatMode;
						expandedPlaylist =
							expander.expand(
								resources.getStringArray(filesResID),
								resources.getStringArray(titlesResID),
								resources.getStringArray(descriptionsResID),
								resources.getStringArray(trackTypesResID)
							)
							.build();
					}
				}

				// Without an expander, as after an early cancel, this branch runs and finds no
				// expanded playlist, so an error is reported.
				if (expander == null || !expander.isCancelled()) {	// NOT CANCELLED
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the EXPANDED
							// broadcast, and any following save writes this same object.
							setCurrentPlaylist(expandedPlaylist);
							expanded.putExtra(
								EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id
							);
							sendBroadcast(expanded);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {	// CANCELLED
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		}

		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlistToSave = getCurrentPlaylist();
			String filenameToSave = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			savePlaylist(playlistToSave, filenameToSave);
		}

		else if (ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * Handles a cancel request as soon as it arrives, before it is queued for
	 * {@link #onHandleIntent}: flags the service, loader and expander as cancelled and stops the
	 * service.  Every intent is then passed on to <code>super.onStartCommand</code>.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Sets the flags before the request is queued, so a load or expansion already
				// running in onHandleIntent sees them when it checks.
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service once the cancel is flagged; the request is still passed on to
				// the superclass below.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}

/*
 * Runs playlist requests one at a time on an IntentService worker thread: load reads a playlist
 * from a file, expand rebuilds the current playlist from four string-array resources, and save
 * writes the current playlist to a file, each ending in a broadcast. The playlist sits in a static
 * field shared by every instance, so expand and save act on whatever an earlier load, expand or
 * setCurrentPlaylist left there. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, where the static query methods read it without a service instance.
 * Cancel requests are handled in onStartCommand on the main thread by flags the worker checks.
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

/**
 * Background service that loads, expands and saves a playlist.
 *
 */
public class Audio229123_PlaylistManager extends IntentService {

	/**
	 * Refers to the active or most recently generated {@link Playlist} object.  Held statically so
	 * that it outlives the service instance.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Replaced on every load and save, so it refers to the latest operation; volatile because
	 * onStartCommand and onDestroy read it on the main thread while onHandleIntent writes it on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Assigned only by the expand action and kept afterwards, so later cancel checks can still see
	 * it.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel request and never cleared in this class, so every later load or expand on
	 * the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the value last passed to setStatus; broadcasts read this field, while other components
	 * read the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PACKAGENAME = "com.brametia.scaryringtonestodays.Audio229123";
	private static final String CLASSNAME = "PlaylistManager";

	public static final String ACTION_PREFIX =
		PACKAGENAME + "." + CLASSNAME + ".action.";
	/**
	 * Unlike ACTION_PREFIX and BROADCAST_PREFIX it is built without PACKAGENAME, so extra keys
	 * must come from this constant rather than from the action prefix.
	 */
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

	public Audio229123_PlaylistManager() {
		super("Audio229123_PlaylistManager");
	}

	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file opens, is young enough and reads without an
	 * exception; otherwise returns null with the status set to ERROR_LOADING, STALE or NOT_FOUND,
	 * or left unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		// Stored in the field before open so a cancel arriving during open can mark this loader.
		store = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (store != null) {
			try {
				// Taken before open so the age is measured from the moment loading began.
				long p_start = System.currentTimeMillis();
				store.open(this, filename);
				// A cancelled or failed load returns null; a failed one sets the status to
				// ERROR_LOADING.
				if (store.isCancelled() || store.hasFailed()) {
					if (store.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// Example: a timestamp 90,000,000 ms before the start with the default limit of
				// 86,400,000 ms gives STALE; a timestamp after the start gives a negative age,
				// also STALE; a limit of 0 skips the check.
				long elapsed_time = p_start - store.timestamp;
				if (maxAgeMilliSecs > 0L &&
						(elapsed_time < 0L || elapsed_time > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				else {
					result = store.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught first because it is a subclass of IOException;
				// in the reverse order a missing file would report ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/* package */ static PlaylistStatus getStatus(final ContextWrapper context) {
		// Returns UNKNOWN when nothing is stored; the preference file name must match the one
		// setStatus writes.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(
						"com.brametia.scaryringtonestodays.Audio229123.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status =
				PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/* package */ static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Validates its inputs, then writes through a new loader wrapping the playlist; success ends
	 * in SAVED with BROADCAST_PLAYLIST_SAVED carrying the file name, failure in ERROR_SAVING with
	 * an error broadcast.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the field lets onDestroy see this loader, which it leaves alone while the
		// status is SAVING.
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
		// Set before the broadcast so receivers that call getStatus already see SAVED.
		setStatus(PlaylistStatus.SAVED);
		Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		sendBroadcast(saved);
	}

	/**
	 * commit writes synchronously, so the persisted status is in place before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs =
			getSharedPreferences(
				"com.brametia.scaryringtonestodays.Audio229123.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so receivers can tell which failure
		// occurred.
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
		// These checks read the persisted status, so any component can use them without binding to
		// the service.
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
			// Checked after LOADING is stored, so a missing or empty name moves the status
			// straight from LOADING to ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist newStoreContent = loadPlaylist(filename, maxAgeMilliSecs);
			// Any one of the three cancel signals counts, so a cancel that lands after loading
			// finished still discards the loaded playlist.
			if (!cancelled &&
					(store == null || !store.isCancelled()) &&
					(expander == null || !expander.isCancelled())) {
				if (newStoreContent != null) {
					Intent loaded = new Intent();
					loaded.setAction(BROADCAST_PLAYLIST_LOADED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before the broadcast so receivers calling getCurrentPlaylist find
					// the new playlist.
					setCurrentPlaylist(newStoreContent);
					loaded.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					sendBroadcast(loaded);
				}
				else {
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, telling
					// the receiver why nothing was loaded.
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
			// Without a playlist from an earlier load or setCurrentPlaylist the request ends in
			// ERROR_EXPANDING.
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
				// Saving needs both the flag and a file name; savePlaylist rejects a null name
				// with ERROR_SAVING.
				boolean saveAfterExpanding =
					!"".equals(filename)  &&
					intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

				Resources resources;
				// A cancel received before expansion starts ends the request without creating an
				// expander.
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
						// Keeps the source playlist's folder, source and modes.
						expander.repeatMode = ePl.repeatMode;
						// build turns the expander's result into the new Playlist; the arrays are
						// passed in the order files, titles, descriptions, track types.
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

				// A cancel arriving during expand marks the expander, and the result is then
				// discarded with CANCELLED_EXPANDING even though it was built.
				if (expander == null || !expander.isCancelled()) {	// NOT CANCELLED
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							expanded.putExtra(
								EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id
							);
							sendBroadcast(expanded);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so receivers see that first and
							// then either BROADCAST_PLAYLIST_SAVED or an error.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {	// CANCELLED
					// playlistId is the id taken from the playlist before expansion.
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
			// Saves whichever playlist is current, whether it came from a load or an expansion.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlistToSave = getCurrentPlaylist();
			String filenameToSave = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			savePlaylist(playlistToSave, filenameToSave);
		}

		else if (ACTION_CANCEL.equals(action)) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				/* A cancel request is acted on as soon as it arrives, before it is
				 * queued for onHandleIntent.
				 */
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service without waiting for queued intents; onDestroy then cancels any
				// loader or expander still busy.
				stopSelf();
			}
		}

		// The cancel intent is still passed on, so it is queued and later reaches onHandleIntent,
		// whose CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}

/*
 * Runs playlist jobs on a background worker: it loads a saved playlist file under an age limit,
 * expands the current playlist from string-array resources, and saves it back to a file. The
 * resulting playlist lives in a static field that every instance shares and that callers reach
 * through getPlaylist and setPlaylist, so expanding or saving needs an earlier load or
 * setPlaylist. Each stage records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences. Outcomes go out as broadcasts carrying a status, filename or playlist id. A
 * cancel intent flags the active loader and expander from onStartCommand, and later checks on the
 * worker turn that into a cancelled status.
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

public class Audio229114_PlaylistManager extends IntentService {

	/**
	 * The playlist is static so it outlives each service instance, which an IntentService stops
	 * once its queue is empty; LOAD and EXPAND replace it on success, EXPAND and SAVE read it, and
	 * callers can get or set it directly.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; fileLoader and expander hold whichever loader or
	 * expander was created last, so a cancel reaches the one in use.
	 */
	private volatile Playlist.PlaylistLoader fileLoader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read this field, while
	 * other components read the persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Action constants for use by Intent sender
	static final String ACTION_LOAD                          = "com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE                          = "com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND                        = "com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL                        = "com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.action.CANCEL";

	// Broadcast action constants for use by Intent receiver
	static final String BROADCAST_PLAYLIST_NOT_LOADED        = "com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED            = "com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED             = "com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED          = "com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_ERROR             = "com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.broadcast.ERROR";

	// Action data item names for use by Intent sender
	static final String EXTRA_PARAM_FILENAME                 = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PARAM_FILES_RES_ID             = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_PARAM_TITLES_RES_ID            = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID      = "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_PARAM_TRACK_TYPES_RES_ID       = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING     = "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PARAM_MAX_AGE_MILLISECS        = "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcast data item names for use by Intent receiver
	static final String EXTRA_RESULT_FILENAME                = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
	static final String EXTRA_RESULT_PLAYLIST_ID             = "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_RESULT_STATUS                  = "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";

	// SharedPreferences constants
	static final String SHARED_PREFERENCES_NAME              = "com.brametia.scaryringtonestodays.Audio229114.PlaylistManager";
	/**
	 * The status is stored under this key in the preferences file named above; setStatus writes it
	 * and readStatus reads it.
	 */
	static final String SHARED_PREFERENCES_STATUS            = "STATUS";


	public Audio229114_PlaylistManager() { super("Audio229114_PlaylistManager"); }

	/**
	 * Returns null on cancel, failure, stale age or a missing file. Each case sets a status except
	 * cancel, which leaves it as it was.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The clock is read before open, so the age compares the file's timestamp with the
				// start of loading, not its end.
				long systemTimeLoadingStarts = System.currentTimeMillis();
				fileLoader.open(this, fileName);
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					if (fileLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				} else {
					// Check age restriction = max allowed age in milliSecs. If 0 then no restriction
					long loadedPlaylistAgeInMilliSecs = systemTimeLoadingStarts - fileLoader.timestamp;
					if (maxAgeMilliSecs > 0) {
						// Example with the default limit of 86,400,000 ms: a file stamped
						// 90,000,000 ms before loading started has that age, which exceeds the
						// limit, so STALE is set and null is returned. A timestamp later than the
						// start gives a negative age and is STALE too. A limit below zero also
						// skips this check.
						if ((loadedPlaylistAgeInMilliSecs < 0) || (loadedPlaylistAgeInMilliSecs > maxAgeMilliSecs)) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					// The file is read only after the age check passes, so a stale file is never
					// read; FRESH is set only after read returns without throwing.
					playlist = fileLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must stay first
				// to map a missing file to NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name sets ERROR_SAVING and sends an error
		// broadcast without creating a loader.
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName,null);
			return;
		}
		// SAVING is set before the write starts so that onDestroy, which checks for SAVING, leaves
		// this loader uncancelled while it writes.
		setStatus(PlaylistStatus.SAVING);
		// Replacing fileLoader lets a cancel from onStartCommand flag this save loader.
		fileLoader = new Playlist.PlaylistLoader(playlist);
		if (fileLoader != null) {
			try {
				fileLoader.save(this, fileName);
				// SAVED is committed before the broadcast, so a receiver that calls readStatus on
				// arrival sees SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedBroadcast = new Intent();
				playlistSavedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedBroadcast.putExtra(EXTRA_RESULT_FILENAME, fileName);
				sendBroadcast(playlistSavedBroadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName,null);
			}
		}
	}

	/**
	 * Reads the persisted status, so any component with a context can query it without talking to
	 * the service; with no stored value it returns UNKNOWN. Stored values come only from
	 * setStatus, which writes name(), so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains(SHARED_PREFERENCES_STATUS))) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The field is updated before the preference, and commit writes synchronously, so before this
	 * returns the new status is in memory for broadcastError and on disk for readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the status field, so callers set the status first; a null
	 * filename or playlist id is left out of the broadcast.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent playlistErrorBroadcast = new Intent();
		playlistErrorBroadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		playlistErrorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorBroadcast.putExtra(EXTRA_RESULT_STATUS, status.name());
		if (fileName != null) playlistErrorBroadcast.putExtra(EXTRA_RESULT_FILENAME, fileName);
		if (playlistId != null) playlistErrorBroadcast.putExtra(EXTRA_RESULT_PLAYLIST_ID, playlistId);
		sendBroadcast(playlistErrorBroadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so while expanding all three
	 * queries return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// A loader is flagged cancelled only while it is pending or running and no save is in
		// progress, so a write underway is left to finish; a pending or running expander is
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// IntentService runs each queued intent here in turn on one worker thread, so load, expand
		// and save never overlap each other.
		if (workIntent != null) {
			String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoading reports true for the whole load, including
				// the empty-name check.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = workIntent.getStringExtra(EXTRA_PARAM_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic
				// before widening to long.
				final long maxAgeMilliSecs = workIntent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 24*60*60*1000); // = 24 hours by default
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// The cancel check comes before the null check because a cancelled load also
					// returns null; this way it reports CANCELLED_LOADING as an error rather than
					// as a not-loaded broadcast.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName,null);
					} else if (playlist == null) {
						// Here status holds whatever loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING, and the broadcast passes it on.
						Intent playlistNotLoadedBroadcast = new Intent();
						playlistNotLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedBroadcast.putExtra(EXTRA_RESULT_STATUS, status.name());
						playlistNotLoadedBroadcast.putExtra(EXTRA_RESULT_FILENAME, fileName);
						sendBroadcast(playlistNotLoadedBroadcast);
					} else if (playlist != null) {
						// Status stays FRESH from loadPlaylist; the playlist becomes the shared
						// current playlist before the broadcast, so receivers can fetch it with
						// getPlaylist.
						Intent playlistLoadedBroadcast = new Intent();
						playlistLoadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						this.currentPlaylist = playlist;
						playlistLoadedBroadcast.putExtra(EXTRA_RESULT_FILENAME, fileName);
						sendBroadcast(playlistLoadedBroadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist origPlaylist = this.currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				// Expanding needs a current playlist from an earlier load or setPlaylist; without
				// one, ERROR_EXPANDING is broadcast with no playlist id.
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = origPlaylist.id;
					// All four array ids must be supplied, since a missing extra defaults to 0 and
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					final int filesResId = workIntent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
					final int titlesResId = workIntent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
					final int descrsResId = workIntent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = workIntent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					final String fileName = workIntent.getStringExtra(EXTRA_PARAM_FILENAME);
					// An empty file name turns saving off; a null name keeps the flag, and
					// savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
					final boolean saveAfterExpanding = ("".equals(fileName) ? false : workIntent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived earlier stops the job here before any expander is
					// created, and the return skips the result checks below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						final Resources resources = getResources();
						if (origPlaylist != null && resources != null) {
							// The expander takes its id and title from the original, and the lines
							// below copy folder, source, shuffle and repeat settings onto it
							// before expand and build.
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descrsResId);
								final String[] trackTypes = resources.getStringArray(typesResId);
								expander.folder = origPlaylist.folder;
								expander.source = origPlaylist.source;
								expander.shuffleMode = origPlaylist.shuffleMode;
								expander.repeatMode = origPlaylist.repeatMode;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander is checked first, ahead of a null result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent playlistExpandedBroadcast = new Intent();
						playlistExpandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on success, so a failed or
						// cancelled expand leaves the original in place.
						currentPlaylist = expandedPlaylist;
						playlistExpandedBroadcast.putExtra(EXTRA_RESULT_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(playlistExpandedBroadcast);
						// The save runs after the EXPANDED broadcast, so receivers get that
						// broadcast before the saved or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes the current playlist as it stands; if none is set, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = this.currentPlaylist;
				final String fileName = workIntent.getStringExtra(EXTRA_PARAM_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Called on the main thread for every start, before the intent is queued, so a cancel flags
	 * the loader and expander while the worker may still be busy. The cancelled flag is never
	 * reset, so any later load or expand on this instance reports as cancelled. The cancel intent
	 * still goes to super and is queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Send the intent to our handler thread to be processed by onHandleIntent
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

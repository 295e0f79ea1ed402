/*
 * Serves playlist load, expand and save intents sequentially on the IntentService worker thread
 * and announces each result by broadcast. Each stage records a PlaylistStatus in the status field
 * and in private shared preferences. The static readStatus queries therefore work from any
 * context, and error broadcasts carry the most recent status. The static currentPlaylist holds the
 * playlist from a successful load or expand, serves as the base for expand, and is what save
 * writes. A cancel intent is intercepted in onStartCommand, which flags the active loader or
 * expander and stops the service.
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

public class Audio229158_PlaylistManager extends IntentService {

	/**
	 * Compared with equals in onHandleIntent, so an unknown or missing action is ignored.
	 */
	public static final String ACTION_LOAD = "com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.action.EXPAND";

	/**
	 * Intercepted in onStartCommand before queuing, so a cancel does not wait for the current
	 * intent to finish.
	 */
	private static final String ACTION_CANCEL = "com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.action.CANCEL";

	/**
	 * The loaded broadcast holds only the filename, and the playlist is read with
	 * getCurrentPlaylist. The not-loaded broadcast adds EXTRA_STATUS naming the stored reason.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR = "com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Read as a long with a default of one day (86,400,000 ms). A value of zero or less disables
	 * the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";

	/**
	 * Its single STATUS key is written by persistStatus and read by readStatus.
	 */
	private static final String SHARED_PREFS_NAME = "com.brametia.scaryringtonestodays.Audio229158.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so it survives between service instances and is visible to callers in the same
	 * process. Only a successful load or expand, or setCurrentPlaylist, changes it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile since onStartCommand and onDestroy run on the main thread while onHandleIntent runs
	 * on the worker. Each load or save replaces store, each expand replaces expander, and neither
	 * is set back to null.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Never reset once a cancel sets it, so any later load or expand in this instance is reported
	 * as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Read by every broadcast, so the status to report must be persisted before the broadcast is
	 * built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio229158_PlaylistManager() {
		super("Audio229158_PlaylistManager");
	}

	/**
	 * Access the singleton Playlist in use.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the singleton playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get the persisted status of the current Playlist.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// UNKNOWN is returned until something has been stored. A stored name that fits no constant
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) &&
			(preferences.contains(SHARED_PREFS_KEY_STATUS))) {

			String strStatus = preferences.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
		return status;
	}

	/**
	 * Uses the persisted value, so it answers from any context, including when no service instance
	 * exists.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Queries whether a playlist is currently being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Queries whether a playlist is currently being saved or expanded.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Loads a serialised Playlist from a file; returns null if it is
	 * missing, stale, cancelled or failed to load.
	 */
	private Playlist loadPlaylist(final String filename,
								 final long maxAgeMillis) {
		// Returns null on a cancelled load without persisting a status, so the caller's
		// cancel check decides what gets reported.
		Playlist playlist = null;

		// Held in the field so a cancel or onDestroy can flag it while open or read is in
		// progress.
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Taken before open, so the time spent opening is not added to the file's age.
				long now = System.currentTimeMillis();
				store.open(this, filename);

				if (store.isCancelled() ||
					store.hasFailed()) {
					if (!store.isCancelled()) {
						persistStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: with maxAgeMillis 86,400,000 and a timestamp 100,000,000 ms ago, the
				// age exceeds the limit and STALE is stored. A future timestamp makes the age
				// negative, which is STALE too.
				long ageMillis = (now - store.timestamp);
				if ((maxAgeMillis > 0L) &&
					((ageMillis < 0L) ||
					 (ageMillis > maxAgeMillis))) {

					persistStatus(PlaylistStatus.STALE);
					return null;
				}
				// FRESH is stored only after read returns. An IOException from read goes to the
				// catch with ERROR_LOADING.
				playlist = store.read(this);
				persistStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException fnfe) {
				/* Does not exist */
				persistStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioErr) {
				// Other IO failures end here. FileNotFoundException, a subclass of IOException, is
				// caught first so it maps to NOT_FOUND instead.
				ioErr.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist,
							  final String filename) {

		// The failure is persisted first, so broadcastError reports ERROR_SAVING.
		if ((playlist == null) ||
			(filename == null) ||
			("".equals(filename))) {

			persistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		persistStatus(PlaylistStatus.SAVING);
		// onDestroy skips this loader while status is SAVING, so the save is not flagged
		// cancelled.
		store = new Playlist.PlaylistLoader(playlist);
		if (null != store) {
			try {
				store.save(this, filename);
				persistStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			}
			catch (IOException ioErr) {
				ioErr.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void persistStatus(final PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				// commit is synchronous on the worker thread, so the stored value is in place
				// before the next broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename,
	                            String playlistId) {

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Attaches whatever persistStatus last stored, so callers must persist the failure status
		// before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An in-progress save is not interrupted. A loader that is running or pending is set to
		// CANCELLED.
		if ((status != PlaylistStatus.SAVING) &&
			(null != store) &&
			(store.isRunning() || store.isPending())) {

			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((null != expander) &&
			(expander.isRunning() || expander.isPending())) {

			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so status queries report loading from the start of the intent.
				persistStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
														(24L * 60L * 60L * 1000L));
				// Without a usable filename, the intent ends with ERROR_LOADING before anything is
				// opened.
				if ((filename == null) ||
					("".equals(filename))) {

					persistStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Tested after loadPlaylist returns, since a cancel may arrive meanwhile.
				// CANCELLED_LOADING replaces whatever status loadPlaylist stored.
				if ((cancelled) ||
					((null != store) && store.isCancelled()) ||
					((null != expander) && expander.isCancelled())) {

					persistStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Assigned before sending, so receivers that call getCurrentPlaylist get
						// the newly loaded playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Carries the status loadPlaylist stored last, for example NOT_FOUND or STALE.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				persistStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The expanded playlist is built from the current one. If none is set,
				// ERROR_EXPANDING is broadcast with no id.
				Playlist old = Audio229158_PlaylistManager.currentPlaylist;
				if (old == null) {
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = old.id;

				// Absent extras read as 0, which is not a valid resource id, so getStringArray
				// throws Resources.NotFoundException.
				final int filesStringArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesStringArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsStringArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesStringArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Requires both the flag and a non-empty filename. A null filename still reaches
				// savePlaylist, which answers ERROR_SAVING.
				boolean needsSaving = ((!"".equals(filename)) &&
									   (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

				// After a cancel, the error is broadcast here once and the intent ends.
				if (cancelled) {
					persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, old.id);
					return;
				}
				else {
					Resources r = getResources();
					if (null != r) {
						// Assigned to the field before expansion starts, so a cancel arriving now
						// can call expander.cancel() on it.
						expander = new Playlist.PlaylistExpander(old.id, old.title);
						if (expander != null) {
							String[] files = r.getStringArray(filesStringArrayId);
							String[] titles = r.getStringArray(titlesStringArrayId);
							String[] descriptions = r.getStringArray(descriptionsStringArrayId);
							String[] types = r.getStringArray(trackTypesStringArrayId);
							// Carries the old settings over, so the expanded playlist keeps the
							// original folder, source and modes.
							expander.folder     = old.folder;
							expander.source     = old.source;
							expander.shuffleMode      = old.shuffleMode;
							expander.repeatMode       = old.repeatMode;

							// The arrays are passed in the order files, titles, descriptions,
							// types. The built result becomes the new current playlist.
							playlist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				// Tested before the null check, so a cancelled expansion is reported as
				// CANCELLED_EXPANDING, not ERROR_EXPANDING.
				if ((expander != null) && (expander.isCancelled())) {
					persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (null == playlist) {
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
				// When a save follows, EXPANDED is overwritten by SAVING, then by SAVED or
				// ERROR_SAVING.
				persistStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(broadcast);
				}
				if (needsSaving) {
					savePlaylist(playlist, filename);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when the current playlist or
				// filename is missing.
				persistStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				/* Do nothing. Cancelling is handled in onStartCommand() */
			}
		}
	}

	/**
	 * Trap for ACTION_CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can flag a load or expand
			// still running on the worker.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != store) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even with intents still waiting,
				// which triggers onDestroy.
				stopSelf();
			}
		}
		// The cancel intent is also queued by the superclass, and its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent,flags,startId);
	}
}

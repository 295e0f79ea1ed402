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
 * This IntentService uses a {@link Playlist.PlaylistLoader} to load
 * {@link Playlist} objects and a {@link Playlist.PlaylistExpander} to expand
 * the current {@link Playlist} from string array resources.
 * <p/>
 * The {@link #readStatus(ContextWrapper)} method returns the status last
 * recorded in the SharedPreferences.
 * <p/>
 * Broadcast messages that the UI can receive are PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR. They carry
 * a "FILENAME", "PLAYLIST_ID" or "STATUS" extra depending on the type of
 * broadcast.
 * <p/>
 * ACTION_LOAD needs an extra parameter called "FILENAME". The optional
 * "MAX_AGE_MILLISECS" extra (one day by default) rejects older playlists as
 * stale; a value of 0 or less skips the age check.
 * <p/>
 * ACTION_EXPAND uses the "FILES_RES_ID", "TITLES_RES_ID",
 * "DESCRIPTIONS_RES_ID" and "TRACK_TYPES_RES_ID" extras. If
 * "SAVE_AFTER_EXPANDING" is set, the expanded playlist is saved to the file
 * given in "FILENAME".
 * <p/>
 * ACTION_SAVE saves the current playlist to the file given in "FILENAME".
 * <p/>
 * ACTION_CANCEL cancels a pending load or expansion and stops the service.
 * @see Playlist
 */
public class Audio229165_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read from the main thread in onDestroy() and
	 * onStartCommand(), so every field shared between them is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader cache;
	/**
	 * Static, so it outlives this service instance and is shared by every caller in the process; a
	 * later LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Once set, this stays true for the rest of this instance's life; only a new service instance
	 * starts with it false again.
	 */
	private volatile boolean cancelled;

	public Audio229165_PlaylistManager() {
		super("Audio229165_PlaylistManager");
	}

	/**
	 * Get the current playlist. May be null if none has been loaded.
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Use a PlaylistLoader to load a playlist from local storage.
	 * @param path file to load from
	 * @param maxAgeInMillis maximum age
	 * @return loaded playlist, or null
	 */
	private Playlist loadPlaylist(String path, long maxAgeInMillis) {
		Playlist playlist = null;
		// Kept in a field so that onStartCommand() and onDestroy() can mark this loader cancelled
		// while open() or read() is running.
		cache = new Playlist.PlaylistLoader();

		if (cache != null) {
			try {
				// The time is taken before open(), so the time spent opening is not counted in the
				// age.
				long now = System.currentTimeMillis();
				cache.open(this, path);

				// check if cancelled or failed during PlaylistLoader.open()
				if (cache.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (cache.isCancelled() || cache.hasFailed())
					return playlist;

				// Example: with the default limit of 86400000 ms (24 × 60 × 60 × 1000), a file
				// stamped 25 hours ago is stale.
				long age = now - cache.timestamp;

				// don't check max age if <= 0
				if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = cache.read(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Retrieve the recorded playlist manager status from the
	 * SharedPreferences.
	 * @param context context whose PlaylistManager status to read
	 * @return status, or UNKNOWN
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager",
						Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Set the current playlist.
	 * @param playlist playlist to set as current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Synchronously save a playlist.
	 * @param playlist current playlist
	 * @param path playlist file
	 */
	private void savePlaylist(Playlist playlist, String path) {
		if (playlist == null ||
				path == null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left in this field; onDestroy() does not cancel it while the status
		// is SAVING.
		cache = new Playlist.PlaylistLoader(playlist);

		if (cache == null)
			return;

		try {
			cache.save(this, path);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", path);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}

	/**
	 * Set the current PlaylistManager status and record it in the
	 * SharedPreferences.
	 * @param status status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager",
						Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Send an error broadcast with the current status and the optional
	 * filename and expanded playlist id.
	 * @param filename playlist filename to load or save
	 * @param expandedDirectory id of the playlist to expand
	 */
	private void broadcastError(String filename,
								String expandedDirectory) {
		Intent intent = new Intent();
		intent.setAction("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
		if (expandedDirectory != null)
			intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID",
					expandedDirectory);
		sendBroadcast(intent);
	}

	/**
	 * Use the PlaylistManager status to determine if an expansion is in
	 * progress
	 * @param context context whose PlaylistManager is being checked
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Use the PlaylistManager status to determine if a playlist or expansion is
	 * currently running
	 * @param context context whose PlaylistManager is being checked
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Use the PlaylistManager status to determine if an expansion or playlist
	 * save is currently running
	 * @param context context whose PlaylistManager is being checked
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is in progress, the loader is left alone so the save can finish writing the
		// file.
		if (status != PlaylistStatus.SAVING &&
				cache != null &&
				(cache.isRunning() || cache.isPending())) {
			cache.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		final String SERVICE_ACTION = intent.getAction();

		// Requests run one at a time on the IntentService worker thread, in the order they arrive.
		if ("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.action.LOAD".equals(SERVICE_ACTION)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
			// default maximum age is one day
			long maxAgeInMillis = intent.getLongExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

			// if the service, the loader or the expander was cancelled when
			// loadPlaylist() returns, report the cancellation instead
			if (cancelled ||
					(cache != null && cache.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist == null) {
				// Playlist was not loaded; the broadcast carries the status
				// and the filename.
				Intent broadcast = new Intent();
				broadcast.setAction("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// This carries the status set inside loadPlaylist(): STALE, NOT_FOUND,
				// or ERROR_LOADING.
				broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(broadcast);
			} else {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(broadcast);
				}
			}
		} else if ("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.action.EXPAND".equals(SERVICE_ACTION)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist;
			// A local copy, so a concurrent setCurrentPlaylist() cannot change the playlist part
			// way through the expansion.
			Playlist existingPlaylist = currentPlaylist;
			if (existingPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Taken before the expansion, so cancel and error broadcasts name the id of the
			// source playlist.
			final String EXPANDED_DIR_PATH = existingPlaylist.id;
			final int FILES_RESOURCE_ID =
					intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
							0);
			final int TITLES_RESOURCE_ID =
					intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
							0);
			final int DESCRIPTIONS_RESOURCE_ID =
					intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
			final int TRACK_TYPES_RESOURCE_ID =
					intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
			final String FILENAME =
					intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
			// A missing FILENAME does not turn SAVE off. savePlaylist() then reports ERROR_SAVING
			// instead.
			final boolean SAVE =
					!"".equals(FILENAME) &&
							intent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, existingPlaylist.id);
				return;
			} else {
				if (existingPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so a CANCEL handled in onStartCommand() can reach this
						// expander while expand() runs.
						expander = new Playlist.PlaylistExpander(existingPlaylist.id,
								existingPlaylist.title);
						if (expander != null) {

							// copy the folder, source and modes of the current playlist
							expander.folder = existingPlaylist.folder;
							expander.source = existingPlaylist.source;
							expander.shuffleMode = existingPlaylist.shuffleMode;
							expander.repeatMode = existingPlaylist.repeatMode;

							// Each id defaults to 0 when its extra is missing, and
							// getStringArray() throws Resources.NotFoundException for an id it
							// cannot resolve.
							String[] files = resources.getStringArray(FILES_RESOURCE_ID);
							String[] titles = resources.getStringArray(TITLES_RESOURCE_ID);
							String[] descriptions = resources.getStringArray(DESCRIPTIONS_RESOURCE_ID);
							String[] types = resources.getStringArray(TRACK_TYPES_RESOURCE_ID);
							playlist = expander.expand(files,
									titles,
									descriptions,
									types)
									.build();
						} else playlist = null;
					} else playlist = null;
				} else playlist = null;
			}

			/**
			 * Check explicitly if the expander was cancelled.
			 */
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, EXPANDED_DIR_PATH);
				return;
			}

			if (playlist != null) {

				// EXPANDED is recorded before any save, so the status moves on to SAVING and then
				// SAVED or ERROR_SAVING if SAVE is set.
				setStatus(PlaylistStatus.EXPANDED);

				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// the expanded playlist becomes the current one
					currentPlaylist = playlist;
					broadcast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					sendBroadcast(broadcast);
				}

				if (SAVE) {
					savePlaylist(playlist, FILENAME);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, EXPANDED_DIR_PATH);
			}

		} else if ("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.action.SAVE".equals(SERVICE_ACTION)) {
			// The SAVE action saves whatever playlist is current, which may be null, in which case
			// savePlaylist() reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.action.CANCEL".equals(SERVICE_ACTION)) {
			// cancellation is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// CANCEL is handled here on the main thread, because an intent handled by onHandleIntent()
		// would wait behind the work it is meant to cancel.
		if (intent != null &&
				"com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			cancelled = true;

			// release the playlist loading resources
			if (cache != null) {
				cache.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// release the playlist expansion resources
			if (expander != null) {
				expander.cancel();
			}

			// Stops the service once the queue is handled; onDestroy() then cancels whatever is
			// still running.
			stopSelf();
		}

		// CANCEL is still passed on and queued; onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

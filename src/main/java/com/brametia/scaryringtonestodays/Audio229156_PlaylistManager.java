/*
 * Loads, expands and saves a shared static playlist in queued background jobs and announces each
 * result through broadcasts carrying the status, filename or playlist id. A LOAD reads a file and,
 * if it is within an age limit, makes it the current playlist. An EXPAND builds a larger copy from
 * four string-array resources and can save it, and a SAVE writes the current playlist to a named
 * file. The status goes through setStatus into a field and into private shared preferences, which
 * the static is* helpers read back. A CANCEL is acted on in onStartCommand, which flags the
 * volatile loader, expander and cancel fields that the worker thread checks.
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
 * Handles intents with the Audio229156 action prefix and keeps its status in a preference file
 * named with that prefix.
 */
public class Audio229156_PlaylistManager extends IntentService {

	/**
	 * Replaced by each load and each save. The main thread sets its state on cancel or destroy,
	 * and volatile makes the new reference visible to the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Stays set after an EXPAND finishes, so a later LOAD also consults its cancelled state.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, and no code here clears it, so every LOAD or EXPAND that
	 * reaches its cancel check afterwards on this instance reports cancellation.
	 */
	private volatile boolean cancelled; // to stop loading

	private static Playlist currentPlaylist;
	/**
	 * Holds the status most recently set. Error and not-loaded broadcasts read it, so it must be
	 * updated before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio229156_PlaylistManager() {
		super("Audio229156_PlaylistManager");
	}

	// May be null.
	static Playlist getCurrentPlaylist() {
		// Null before any successful LOAD or setCurrentPlaylist call.
		return currentPlaylist;
	}

	/**** COMMON METHODS *****/

	// Load playlist from file. Used internally.
	private Playlist loadPlaylist(String filename, long ageLimitMillisecs) {
		// Stored in the field before open, so a CANCEL arriving during the read can mark this
		// loader as cancelled.
		store = new Playlist.PlaylistLoader();
		if (store == null)
			return null;

		Playlist playlist = null;

		PlaylistStatus status;
		try {
			long now = System.currentTimeMillis();

			// Open the file and read its header timestamp.
			store.open(this, filename);

			// Stop if cancelled or failed before full load.
			if (store.isCancelled() || store.hasFailed()) {
				// A failed open records ERROR_LOADING; a cancel is reported by onHandleIntent().
				if (store.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
				}
				// If the loader has both failed and been cancelled, ERROR_LOADING is persisted
				// here, but onHandleIntent then replaces it with CANCELLED_LOADING.
				return playlist;
			}

			// Milliseconds since the stored timestamp. Example: a limit of 3,600,000 (1 h) and a
			// file saved 90 minutes ago gives 5,400,000, which is STALE; a timestamp ahead of the
			// clock gives a negative value and is also STALE.
			long storeTimestamp = now - store.timestamp;
			// With a limit of 0 or below, the age is not checked.
			if (ageLimitMillisecs > 0
					&& (storeTimestamp < 0 || storeTimestamp > ageLimitMillisecs)) {
				// Stale - don't load
				playlist = null;
				status = PlaylistStatus.STALE;
				setStatus(status);
				return null;
			}

			playlist = store.read(this);

			// Playlist loaded OK.
			status = PlaylistStatus.FRESH;
			setStatus(status);
			return playlist;
		} catch (final FileNotFoundException e) {
			// File does not exist or cannot be read
			playlist = null;
			// Ordered before the IOException handler because FileNotFoundException extends it; a
			// missing file gets NOT_FOUND rather than ERROR_LOADING.
			status = PlaylistStatus.NOT_FOUND;
		} catch (final IOException e) {
			e.printStackTrace();
			playlist = null;
			status = PlaylistStatus.ERROR_LOADING;
		}
		// Reached only from the catch blocks, with the playlist still null.
		setStatus(status);
		return playlist;
	}

	/**
	 * Works from any context, because it reads the committed preference value rather than the
	 * instance field. It returns UNKNOWN when nothing is stored, and valueOf throws
	 * IllegalArgumentException for a name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = contextWrapper.getSharedPreferences(
				"com.brametia.scaryringtonestodays.Audio229156.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			final String statusstr = pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			retStatus = PlaylistStatus.valueOf(statusstr);
		}
		return retStatus;
	}

	/**
	 * Sets the shared playlist directly; no status change or broadcast follows.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Save playlist to file. Used internally.
	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a null playlist or a null or empty name with ERROR_SAVING before any loader is
		// made.
		if (playlist == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
			return;
		}

		// While this value is set, onDestroy does not cancel the loader, and isSavingOrExpanding
		// returns true.
		setStatus(PlaylistStatus.SAVING);

		// From here, a CANCEL in onStartCommand flags this save loader.
		store = new Playlist.PlaylistLoader(playlist);

		if (store == null) {
			return;
		}

		try {
			store.save(this, filename);

			// Reached only if save() returned normally; the success broadcast carries the
			// filename.
			status = PlaylistStatus.SAVED;
			setStatus(status);
			final Intent broadcastIntent = new Intent();
			final String action = "com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.broadcast.PLAYLIST_SAVED";
			broadcastIntent.setAction(action);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent
					.putExtra(
							"com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
							filename);
			sendBroadcast(broadcastIntent);
			return;
		} catch (final IOException e) {
			e.printStackTrace();
		}

		// Reached after an IOException in save().
		status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		broadcastError(filename, null);
	}

	// Set status and persist it in shared preferences.
	private void setStatus(PlaylistStatus status) {
		// The field is set before the write. commit() stores the value synchronously, so callers
		// of readStatus see it as soon as this returns.
		this.status = status;

		final SharedPreferences pref = getSharedPreferences(
				"com.brametia.scaryringtonestodays.Audio229156.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", status.name());
				prefEditor.commit();
			}
		}
	}

	// Report error.
	// need filename or playlist id to determine correct action in receiver;
	// status is contained within the manager.
	private void broadcastError(String filename, String playlistId) {
		// Uses the status field for the STATUS extra and adds the filename or id extras only when
		// they are non-null.
		final Intent broadcastIntent = new Intent();
		// The action carries the Audio229156 prefix; the extra keys share the PlaylistManager
		// prefix.
		String action = "com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.broadcast.ERROR";
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra(
						"com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS",
						status.name());
		if (filename != null) {
			broadcastIntent
					.putExtra(
							"com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {
			broadcastIntent
					.putExtra(
							"com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	// Checks the persisted status.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the preference copy of the status, so it reflects the worker's progress to callers on
	 * other threads.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Skips the loader while a save is in progress; otherwise a pending or running loader is
		// marked cancelled, and likewise for the expander.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isRunning() || store.isPending()) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Each intent is handled to completion before the next. The LOAD, EXPAND and SAVE branches
	 * mark progress first and then send a result broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.action.LOAD"
					.equals(action)) {
				// Makes isLoadingOrExpanding true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
				// 86,400,000 ms is 24 hours, the default when the caller gives no age limit.
				final long ageLimitMillisecs = intent
						.getLongExtra(
								"com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L); // = 24 * 3600 * 1000
				Playlist playlist = null;
				// A null or empty filename is an immediate ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, ageLimitMillisecs);
				} else {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
					return;
				}

				// Any of the three cancel signals wins over the load result and discards the
				// playlist.
				if (cancelled
						|| (store != null && store.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					playlist = null;
					status = PlaylistStatus.CANCELLED_LOADING;
					setStatus(status);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						final String LOADED_ACTION = "com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.broadcast.PLAYLIST_LOADED";
						broadcastIntent.setAction(LOADED_ACTION);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sendBroadcast, so receivers can fetch the loaded playlist
						// with getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent
								.putExtra(
										"com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Not loaded; report the status left by loading.
					final Intent broadcastIntent = new Intent();
					// Sent with the status loadPlaylist chose, for example STALE or NOT_FOUND.
					final String NOT_LOADED_ACTION = "com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
					broadcastIntent.setAction(NOT_LOADED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent
							.putExtra(
									"com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS",
									status.name());
					broadcastIntent
							.putExtra(
									"com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
									filename);
					sendBroadcast(broadcastIntent);
				}
			} else if ("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Null means no playlist has been loaded or set; that path ends with
				// ERROR_EXPANDING and no id.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					// The source id, kept for the error broadcasts after expansion.
					final String saveAfterExpandingPlaylistId = sourcePlaylist.id;

					// Missing ids fall back to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers supply all four.
					final int filesResId = intent
							.getIntExtra(
									"com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					final String filename = intent
							.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test; a true SAVE_AFTER_EXPANDING
					// then leads savePlaylist to ERROR_SAVING.
					boolean saveAfterExpanding = false;
					// If empty file name, will not save.
					if (!"".equals(filename))
						saveAfterExpanding = intent
								.getBooleanExtra(
										"com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);

						expandedPlaylist = null;
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new expander takes the source's id and title and, below, its
							// folder, source, shuffle and repeat modes.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);

								// Use playlist properties of current playlist
								// to set properties for expanded playlist.
								expander.folder = sourcePlaylist.folder;
								expander.source = sourcePlaylist.source;
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								expander.repeatMode = sourcePlaylist.repeatMode;

								// Add the tracks from the resource arrays
								// and build the expanded playlist.
								expandedPlaylist = expander
										.expand(files, titles, descriptions,
												trackTypes)
										.build();
							}
						}
					}

					// Catches a cancel made while expand() or build() was running; the built
					// playlist is discarded.
					if (expander != null && expander.isCancelled()) {
						expandedPlaylist = null;
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, saveAfterExpandingPlaylistId);
						return;
					}

					if (expandedPlaylist != null) {
						status = PlaylistStatus.EXPANDED;
						setStatus(status);

						// Set expanded playlist as current playlist.
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							final String EXPANDED_ACTION = "com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
							broadcastIntent.setAction(EXPANDED_ACTION);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before the broadcast that announces its
							// id.
							currentPlaylist = expandedPlaylist;
							broadcastIntent
									.putExtra(
											"com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// If expanded, save.
						if (saveAfterExpanding) {
							// Sends its own saved or error broadcast after the expanded one and
							// moves the status on from EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);

						broadcastError(null, saveAfterExpandingPlaylistId);
					}
				} else {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);

					broadcastError(null, null);
				}

			} else if ("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.action.SAVE"
					.equals(action)) {
				// savePlaylist repeats this SAVING and rejects a null current playlist with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Called on the main thread for every incoming intent, so a CANCEL takes effect while an
	 * earlier job is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.action.CANCEL"
					.equals(action)) {

				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Requests a stop, which triggers onDestroy. The intent still goes to super, which
				// queues it for onHandleIntent, where CANCEL is a no-op.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}

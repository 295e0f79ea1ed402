/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a broadcast rather than a return value. A static current
 * playlist passes data between jobs. LOAD fills it from a file, EXPAND reads it and replaces it
 * with a copy extended from string-array resources, and SAVE writes it out, so EXPAND and SAVE
 * need an earlier LOAD or setCurrentPlaylist. Progress and results are recorded as a
 * PlaylistStatus, both in a field and in private shared preferences that the static is* checks
 * read from other components. A CANCEL intent is handled in onStartCommand on the main thread,
 * where it flags the loader and expander the worker is using.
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

// Used to manage static singleton playlist, status.
// Loads/Expands/Saves playlist in the background asynchronously.
// Communicates result via broadcast receiver using two-step approach 
// (e.g. start service to save, receive saved broadcast).
public class Audio229155_PlaylistManager extends IntentService {

	/**
	 * Loader for the current job; loadPlaylist and savePlaylist each replace it. onStartCommand
	 * and onDestroy write its state from the main thread, and volatile makes the new reference
	 * visible across threads.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Set by the latest EXPAND job and never cleared, so later LOAD jobs also check whether it was
	 * cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand, and nothing in this class resets it. Once it is
	 * true, the LOAD and EXPAND branches of this service instance report cancellation.
	 */
	private volatile boolean cancelled; // to stop loading

	// Current playlist, shared through the static accessors.
	private static Playlist currentPlaylist;
	/**
	 * Status last set in this instance. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name, so it must hold the failure status before either is used.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name given to IntentService labels its worker thread.
	 */
	public Audio229155_PlaylistManager() {
		super("Audio229155_PlaylistManager");
	}

	// May be null.
	static Playlist getCurrentPlaylist() {
		// Null until a LOAD succeeds or setCurrentPlaylist is called; a successful EXPAND replaces
		// it with the expanded copy.
		return currentPlaylist;
	}

	/**** COMMON METHODS *****/

	// Load playlist from file. Used internally.
	private Playlist loadPlaylist(String filename, long ageLimitMillisecs) {
		// A new loader for each call. Publishing it in the field lets a CANCEL in onStartCommand
		// mark this exact loader as cancelled while it loads.
		store = new Playlist.PlaylistLoader();
		if (store == null)
			return null;

		Playlist playlist = null;

		PlaylistStatus status;
		try {
			long now = System.currentTimeMillis();

			// Open the file and read its header (timestamp).
			store.open(this, filename);

			// Stop if cancelled or failed before full load.
			if (store.isCancelled() || store.hasFailed()) {
				// On failure this sets ERROR_LOADING before returning null. On cancel the persisted
				// status stays LOADING. onHandleIntent() then reports the cancel or the not-loaded result.
				if (store.hasFailed() && !store.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Age of the file in milliseconds, taken from the timestamp read by open(). Example:
			// with a limit of 86,400,000 (24 h) and a timestamp 25 h old, the age is 90,000,000,
			// which is over the limit, so the result is STALE. A timestamp in the future gives a
			// negative age and is also STALE.
			long storeTimestamp = now - store.timestamp;
			// A limit of zero or less turns the age check off, so a file of any age loads.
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
			// Java requires this subclass handler to come before the IOException one; it gives a
			// missing file its own NOT_FOUND status.
			status = PlaylistStatus.NOT_FOUND;
		} catch (final IOException e) {
			e.printStackTrace();
			playlist = null;
			status = PlaylistStatus.ERROR_LOADING;
		}
		// Both catch paths end here with a null playlist and the chosen status persisted.
		setStatus(status);
		return playlist;
	}

	/**
	 * Reads the status that setStatus last committed to the same preference file and key, so it
	 * works with any component's context, not only the service. With no entry it returns UNKNOWN.
	 * A stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = contextWrapper.getSharedPreferences(
				"com.brametia.scaryringtonestodays.Audio229155.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			final String statusstr = pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			retStatus = PlaylistStatus.valueOf(statusstr);
		}
		return retStatus;
	}

	/**
	 * Seeds the playlist that EXPAND and SAVE use without a LOAD; it sends no broadcast and leaves
	 * the status unchanged.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Save playlist to file. Used internally.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty name, fails at once with ERROR_SAVING. The error
		// broadcast carries FILENAME only when the name is non-null.
		if (playlist == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
			return;
		}

		// Persisted before the write, so isSavingOrExpanding reports true during it and onDestroy
		// leaves this loader alone.
		setStatus(PlaylistStatus.SAVING);

		// The field now refers to the save loader, so a CANCEL in onStartCommand marks this loader
		// as cancelled.
		store = new Playlist.PlaylistLoader(playlist);

		if (store == null) {
			return;
		}

		try {
			store.save(this, filename);

			// Success sends PLAYLIST_SAVED with the filename. An IOException falls through to the
			// ERROR_SAVING lines below.
			status = PlaylistStatus.SAVED;
			setStatus(status);
			final Intent broadcastIntent = new Intent();
			final String action = "com.brametia.scaryringtonestodays.Audio229155.PlaylistManager.broadcast.PLAYLIST_SAVED";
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

		status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		broadcastError(filename, null);
	}

	// Set status and persist it in shared preferences.
	private void setStatus(PlaylistStatus status) {
		// Updates the field first, then stores the name under STATUS with commit(), which writes
		// synchronously, so a readStatus right after it sees the new value.
		this.status = status;

		final SharedPreferences pref = getSharedPreferences(
				"com.brametia.scaryringtonestodays.Audio229155.PlaylistManager", Context.MODE_PRIVATE);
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
		// The STATUS extra comes from the status field, so callers set the failure status before
		// calling. The filename and playlist id extras are added only when they are non-null.
		final Intent broadcastIntent = new Intent();
		// Action strings carry this class's Audio229155 prefix, while the extra keys use the
		// shared PlaylistManager prefix.
		String action = "com.brametia.scaryringtonestodays.Audio229155.PlaylistManager.broadcast.ERROR";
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
	 * True from the moment a LOAD or EXPAND job sets its in-progress status until it sets a
	 * result.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * SAVING is set by the SAVE branch and by savePlaylist, including a save that follows an
	 * EXPAND.
	 */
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
		// A loader that is pending or running is marked cancelled unless a save is in progress, in
		// which case it is left to finish writing.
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
	 * Runs on the single worker thread. The LOAD, EXPAND and SAVE branches each set an in-progress
	 * status first and end with one outcome broadcast. An EXPAND that saves adds the save's own
	 * broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.brametia.scaryringtonestodays.Audio229155.PlaylistManager.action.LOAD"
					.equals(action)) {
				// Persisted first, so isLoadingOrExpanding is true from the start of the job.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms (24 h) when the extra is absent; pass 0 or less to
				// accept a file of any age.
				final long ageLimitMillisecs = intent
						.getLongExtra(
								"com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L); // = 24 * 3600 * 1000
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, ageLimitMillisecs);
				} else {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
					return;
				}

				// Checked after loadPlaylist returns, so a cancel overrides any status that
				// loading set, even STALE or FRESH.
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
						final String LOADED_ACTION = "com.brametia.scaryringtonestodays.Audio229155.PlaylistManager.broadcast.PLAYLIST_LOADED";
						broadcastIntent.setAction(LOADED_ACTION);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before sendBroadcast, so a receiver calling getCurrentPlaylist
						// sees the new playlist.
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
					// The STATUS extra carries whatever loadPlaylist left, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					final String NOT_LOADED_ACTION = "com.brametia.scaryringtonestodays.Audio229155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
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
			} else if ("com.brametia.scaryringtonestodays.Audio229155.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist. If it is null, the job ends with
				// ERROR_EXPANDING and an error broadcast without extras.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					// The source id is kept for the error broadcasts after expansion.
					final String saveAfterExpandingPlaylistId = sourcePlaylist.id;

					// Each of the four ids defaults to 0 and must name a string-array resource,
					// because getStringArray throws Resources.NotFoundException for an unknown id.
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
					// An empty name turns saving off. A missing FILENAME extra gives null, which
					// passes this check, and if the boolean extra is true, savePlaylist then fails
					// with ERROR_SAVING.
					boolean saveAfterExpanding = false;
					// If empty file name, will not save.
					if (!"".equals(filename))
						saveAfterExpanding = intent
								.getBooleanExtra(
										"com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);

					Playlist expandedPlaylist = null;

					// A CANCEL seen before expansion returns without touching the current
					// playlist.
					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);

						expandedPlaylist = null;
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander takes the source's id and title; the lines below copy
							// its folder, source, shuffle and repeat settings.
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

					// A cancel that arrives while expand() runs is seen here, and the built result
					// is dropped rather than made current.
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
							final String EXPANDED_ACTION = "com.brametia.scaryringtonestodays.Audio229155.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
							broadcastIntent.setAction(EXPANDED_ACTION);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Swapped in before the broadcast, so receivers read the expanded
							// playlist, whose id the broadcast carries.
							currentPlaylist = expandedPlaylist;
							broadcastIntent
									.putExtra(
											"com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// If expanded, save.
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast and sends its own PLAYLIST_SAVED
							// or ERROR broadcast, moving the status to SAVED or ERROR_SAVING.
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

			} else if ("com.brametia.scaryringtonestodays.Audio229155.PlaylistManager.action.SAVE"
					.equals(action)) {
				// savePlaylist sets SAVING again itself; a null current playlist ends with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.brametia.scaryringtonestodays.Audio229155.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
	 * CANCEL reaches the job in progress at once instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.brametia.scaryringtonestodays.Audio229155.PlaylistManager.action.CANCEL"
					.equals(action)) {

				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() asks the service to stop, which leads to onDestroy. The CANCEL intent
				// is still passed to super below, which queues it, and its onHandleIntent branch
				// does nothing.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}

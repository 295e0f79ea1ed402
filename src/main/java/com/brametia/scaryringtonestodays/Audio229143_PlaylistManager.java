/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. LOAD reads a file through a PlaylistLoader, rejects it when
 * it is older than the requested maximum age, and stores the result in the static current
 * playlist. EXPAND builds a new playlist from that current one plus four string-array resources
 * and may then save it, while SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static query methods can read
 * progress from any context. A CANCEL intent is acted on as soon as it arrives, flagging the
 * instance and cancelling the active loader and expander.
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
 * This class encapsulates basic operations performed on a Playlist.
 */
public class Audio229143_PlaylistManager extends IntentService {

	/**
	 * These volatile fields are written on the worker thread and read or written by onStartCommand
	 * and onDestroy on the main thread. The status name is copied into error and NOT_LOADED
	 * broadcasts, so it must be set before they are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader created last, for either a load or a save; onStartCommand and onDestroy
	 * cancel through it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent, and nothing in this class clears it, so after a cancel every
	 * later LOAD or EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance and is shared with package code through the
	 * getter and setter. LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Constructs an instance of the PlaylistManager.
	 */
	public Audio229143_PlaylistManager() {
		// This name is given to the worker thread on which IntentService runs onHandleIntent.
		super("Audio229143_PlaylistManager");
	}

	// ---- PRIVATE METHODS ---- //

	/**
	 * Broadcasts an error along with the current status.
	 */
	private void broadcastError(final String filePath, final String playlistId) {
		Intent bCast = new Intent();
		bCast.setAction("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.broadcast.ERROR");
		bCast.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is always added from the last setStatus call, which is why callers set the error
		// status first. Filename and playlist ID are added only when non-null.
		bCast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
		if (filePath != null) {
			bCast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filePath);
		}
		if (playlistId != null) {
			bCast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(bCast);
	}

	/**
	 * Loads a Playlist from a file so long as it is not stale given 'maxAge'.
	 * 'maxAge' is in milliseconds; a non-positive value disables the staleness check.
	 */
	private Playlist loadPlaylist(final String filePath, final long maxAge) {
		Playlist playlist = null;
		// A new loader replaces any earlier one, so a CANCEL arriving during open marks this load.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before open, so the age computed below is measured from the start of the
				// request.
				final long expectedSavedTimestamp = System.currentTimeMillis();
				storage.open(this, filePath);
				// On cancellation or failure this returns null. A cancel leaves the status unchanged
				// (the caller detects the cancel itself); a failure sets ERROR_LOADING.
				if (storage.isCancelled() || storage.hasFailed()) {
					// possible cancellation request or failure
					if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long actualSavedTimestamp = storage.timestamp;
					final long age = (expectedSavedTimestamp - actualSavedTimestamp);
					// With the default maxAge of 86,400,000 ms, a file saved 90,000,000 ms earlier
					// has that age, exceeds the limit and is STALE. A timestamp 1,000 ms in the
					// future gives an age of -1,000 and is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						// FRESH is set only after read returns, so a read that throws IOException
						// ends as ERROR_LOADING instead.
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						return playlist;
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Reached only after a cancel, a failure or an exception, each with playlist still null.
		return playlist;
	}

	/**
	 * Saves a Playlist to a file.
	 */
	private void savePlaylist(final Playlist playlist, final String filePath) {
		// A null playlist or a null or empty path fails at once, without creating a loader.
		if (playlist == null || filePath == null || "".equals(filePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Putting the saving loader in storage, with status SAVING, lets onDestroy leave this
			// write running.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filePath);
					// SAVED is stored before the broadcast, so receivers calling readStatus see
					// the final state.
					setStatus(PlaylistStatus.SAVED);
					final Intent bCast = new Intent();
					bCast.setAction("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bCast.addCategory(Intent.CATEGORY_DEFAULT);
					bCast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filePath);
					this.sendBroadcast(bCast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filePath, null);
				}
			}
		}
	}

	/**
	 * Sets the playlist status.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		// commit writes synchronously, so readStatus sees the value immediately. The preference
		// file name must match the one in readStatus.
		SharedPreferences prefs = this.getSharedPreferences("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	// ---- PACKAGE METHODS ---- //

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Checks if the playlist is currently being expanded.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Reads the persisted value rather than the field, so no service instance is needed.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist is currently loading.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the playlist is currently saving.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts here too, because an EXPAND request can finish with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the last known status of the stored playlist.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// UNKNOWN is returned when nothing is stored yet. A stored string must be a PlaylistStatus
		// constant name, or valueOf throws IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	// ---- INHERITED METHODS ---- //

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked CANCELLED unless a save is under way, so a write
		// can finish. A running or pending expander is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isRunning() || this.storage.isPending())) {
			this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the path is checked, so observers see activity even for
				// a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86,400,000 ms, which is 24 hours.
				final long maxCacheDuration = intent.getLongExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filePath == null || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				} else {
					final Playlist playlist = loadPlaylist(filePath, maxCacheDuration);
					// A cancel from any source wins even when loadPlaylist returned a playlist.
					// That playlist is then dropped, and currentPlaylist stays as it was.
					if (cancelled || (this.storage != null && storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent bCast = new Intent();
								bCast.setAction("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bCast.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sendBroadcast, so receivers can fetch the new
								// playlist with getCurrentPlaylist.
								currentPlaylist = playlist;
								bCast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filePath);
								this.sendBroadcast(bCast);
							}
						} else {
							final Intent bCast = new Intent();
							bCast.setAction("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bCast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, for example STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							bCast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
							bCast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filePath);
							this.sendBroadcast(bCast);
						}
					}
				}
			} else if ("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static field, which the expanded result replaces only on
				// success.
				final Playlist originalPlaylist = currentPlaylist;
				String originalPlaylistId = null;
				Playlist expandedPlaylist = null;
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.id;
					final int expandedPlaylistFilesId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 0);
					final int expandedPlaylistTitlesId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int expandedPlaylistDescriptionsId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int expandedPlaylistMetadataId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filePath = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a missing FILENAME still enables saving when
					// the flag is set. savePlaylist then rejects the null path with ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filePath) == false && intent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// The flag is checked before any resource work, and return also skips the save
					// step.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander keeps the original id and title and copies folder,
								// source, shuffle and repeat modes, so only the track lists come
								// from the resources.
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(expandedPlaylistFilesId);
									final String[] titles = resources.getStringArray(expandedPlaylistTitlesId);
									final String[] descriptions = resources.getStringArray(expandedPlaylistDescriptionsId);
									final String[] metadata = resources.getStringArray(expandedPlaylistMetadataId);
									expander.folder = originalPlaylist.folder;
									expander.source = originalPlaylist.source;
									expander.shuffleMode = originalPlaylist.shuffleMode;
									expander.repeatMode = originalPlaylist.repeatMode;
									expandedPlaylist = expander.expand(files, titles, descriptions, metadata).build();
								}
							}
						}
					}
					// The expander's own cancel state is checked after expand returns, so a CANCEL
					// during expansion discards the result.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, originalPlaylistId);
					} else {
						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String) null, originalPlaylistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								final Intent bCast = new Intent();
								bCast.setAction("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bCast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								bCast.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								this.sendBroadcast(bCast);
							}
							// Saving comes after the EXPANDED broadcast, so receivers get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filePath);
							}
						}
					}
				} else {
					// With no current playlist there is nothing to expand, and the error carries
					// neither filename nor ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if ("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and reports ERROR_SAVING when currentPlaylist or
				// the path is missing.
				setStatus(PlaylistStatus.SAVING);
				final String filePath = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filePath);
			} else if ("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before queued requests are handled, so a
		// cancel reaches the loader or expander of the request now running.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (this.storage != null) {
					this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Ends the service, and onDestroy then cancels whatever is still running or
				// pending.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, so onHandleIntent meets it later and
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}

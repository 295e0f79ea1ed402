/*
 * Handles load, expand and save requests for one process-wide playlist on a single background
 * worker, one intent at a time. Each request handler records its progress in the status field and
 * copies it into private shared preferences through updateStatus. Other components can poll that
 * value with readStatus and the isLoading, isSaving and isExpanding helpers. Results go out as
 * broadcasts, and errors go through broadcastError, which reads the status field, so the status
 * must be set before it is called. CANCEL is handled in onStartCommand, ahead of the queue, by
 * flagging the active loader or expander and stopping the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p />
 * Loads, expands and saves the shared playlist on request. Data is saved to and
 * loaded from files based on a filename passed as an extra in the Intent. The
 * current status is kept in the shared preferences and the results are
 * announced by broadcasts.
 */
public class Audio229131_PlaylistManager extends IntentService {
	/**
	 * Static, so every instance in the process shares one playlist: a successful LOAD or EXPAND
	 * replaces it, and SAVE writes whatever it holds.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Last value passed to updateStatus; volatile because onDestroy and onStartCommand read it on
	 * the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each loadPlaylist and savePlaylist call, so onStartCommand and onDestroy reach
	 * whichever load or save is current.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared in this class, so every later LOAD or EXPAND handled by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio229131_PlaylistManager() {
		super("Audio229131_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is pending or running is marked cancelled unless the status is SAVING, so
		// that a save can finish writing its file.
		if (this.status != PlaylistStatus.SAVING) {
			// need to cancel loading only, for all other operations (other than
			// expanding), saving must be run to completion
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// An unfinished expansion is cancelled regardless of the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
				// The default age limit is 1000*60*60*24 = 86,400,000 ms, one day; a value of 0 or
				// less turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				// if file name is blank, it is an error condition
				if (fileName == null || "".equals(fileName)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// Blocks this worker and leaves the outcome in status: FRESH with a playlist,
					// or STALE, NOT_FOUND or ERROR_LOADING with null, or still LOADING with null
					// if the loader was cancelled.
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the result, so a playlist read just before a
					// CANCEL is dropped and the shared playlist keeps its previous value.
					if (cancelled
							|| (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						/*
						 * we have a playlist, return it
						 */
						if (playlist != null) {
							Intent local = new Intent();
							local.setAction("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.broadcast.PLAYLIST_LOADED");
							local.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before broadcasting, so receivers that
							// call getPlaylist already see the new one.
							setPlaylist(playlist);
							local.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(local);
						}
					} else {
						// null playlist
						Intent newIntent = new Intent();
						newIntent.setAction("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status was updated as loadPlaylist was processing
						newIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", this.status.name());
						newIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(newIntent);
					}
				}
			} else if ("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				/*
				 * playlist must have been previously loaded or saved
				 */
				final Playlist playlist = getPlaylist();
				// A null playlist here means no earlier LOAD or EXPAND stored one; the request
				// then ends in ERROR_EXPANDING, with neither a file name nor an id in the
				// broadcast.
				if (playlist != null) {
					// Kept separately so error broadcasts can name the playlist even when
					// expansion produces nothing.
					String playlistId = playlist.id;
					String fileName = "";
					Playlist expanded = null;
					boolean userflag = false;
					// Each of these four extras must hold the id of a string-array resource; the
					// arrays are read and passed to expand in this order.
					final int filesId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
					// A save follows only when SAVE_AFTER_EXPANDING is true and FILENAME is not
					// the empty string. A null FILENAME also passes this test, and savePlaylist
					// then reports ERROR_SAVING.
					userflag = !"".equals(fileName) && intent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived earlier stops the request here, before any resource is
					// read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before expand runs, so a CANCEL arriving during
							// expansion can reach it through onStartCommand.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								// Copying these four settings makes the expanded playlist keep the
								// folder, source, shuffle mode and repeat mode of the current one.
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expanded = expander
										.expand(files,
												titles,
												descriptions,
												trackTypes)
										.build();
							}
						}
					}
					// A cancel during expand discards the result and leaves the shared playlist as
					// it was.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (expanded != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent local = new Intent();
							local.setAction("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							local.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(expanded);
							local.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(local);
						}
						// The save runs on this same worker call after the EXPANDED broadcast, so
						// PLAYLIST_EXPANDED goes out before PLAYLIST_SAVED or a save error.
						if (userflag) {
							/*
							 * user requested that we save the newly expanded
							 * playlist
							 */
							savePlaylist(expanded, fileName);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					// playlist null error condition
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if ("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever getPlaylist holds; a null playlist or a blank file name ends in
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio229131_PlaylistManager.getPlaylist(), intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME"));
			} else if ("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}

	/**
	 * Performs the actual cancellation of loaders and expanders when a CANCEL
	 * action arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, even while an earlier intent is still
		// being handled on the worker, so a running load or expansion can be interrupted here. The
		// flag is set first so onHandleIntent sees it once its blocking call returns.
		if (intent != null && "com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (store != null) {
				// Unlike onDestroy, this marks the loader cancelled even while a save is in
				// progress.
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf without a start id stops the service even with intents still queued, which
			// leads to onDestroy.
			stopSelf();
		}
		// The CANCEL intent is still queued for the worker, where onHandleIntent's CANCEL branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null until a LOAD or EXPAND succeeds or setPlaylist is called.
	 */
	static Playlist getPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been committed yet; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// read the status from applications sharedpreferences
		SharedPreferences preferences = context.getSharedPreferences("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here and in isLoading as well, so during an expansion all three helpers
		// return true.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Replaces the reference seen by every caller in the process.
	 */
	static void setPlaylist(final Playlist playlist) {
		Audio229131_PlaylistManager.sharedPlaylist = playlist;
	}

	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The clock is read before open, so the age is measured from when the request
				// began.
				final long now = System.currentTimeMillis();
				store.open(this, fileName);
				// A cancelled loader returns null and leaves the status at LOADING for the
				// caller's cancel check; a failed loader reports ERROR_LOADING.
				if (!(store.isCancelled() || store.hasFailed())) {
					final long elapsed = now - store.timestamp;
					// Example: with maxAge 86,400,000, a timestamp 90,000,000 ms old is STALE and
					// nothing is read, while one 36,000,000 ms old is read and marked FRESH. A
					// timestamp in the future makes elapsed negative, which also counts as stale.
					if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = store.read(this);
						// FRESH is set after read returns; if read returns null, LOAD broadcasts
						// PLAYLIST_NOT_LOADED with status FRESH.
						updateStatus(PlaylistStatus.FRESH);
					}
				} else if (store.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch comes before IOException, its supertype, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null playlist, or a null or empty name, fails at once with ERROR_SAVING and no file is
		// touched.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.updateStatus(PlaylistStatus.SAVING);
			// The new loader replaces the store field, so a CANCEL during the save marks this
			// saver rather than an earlier loader.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, fileName);
					// SAVED and PLAYLIST_SAVED follow only when save returns without throwing.
					updateStatus(PlaylistStatus.SAVED);
					Intent newIntent = new Intent();
					newIntent.setAction("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.broadcast.PLAYLIST_SAVED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(newIntent);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void updateStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError and the NOT_LOADED broadcast read it.
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value once this call
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Every error broadcast carries the current status name; the file name and playlist id are
	 * added only when they are non-null, so receivers must allow for missing extras.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent local = new Intent();
		local.setAction("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.broadcast.ERROR");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			local.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			local.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(local);
	}
}

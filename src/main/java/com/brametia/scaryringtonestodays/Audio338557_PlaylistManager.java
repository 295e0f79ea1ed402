/*
 * Runs playlist jobs in a background IntentService: LOAD reads a file and checks its age, EXPAND
 * rebuilds the cached playlist from string-array resources named in the intent, and SAVE writes
 * the cached playlist to a file, with outcomes reported through broadcasts. Jobs run one at a time
 * on the worker thread, while a CANCEL is acted on earlier, in onStartCommand, by flagging the
 * running loader or expander. The static cache links the jobs, so EXPAND and SAVE use whatever the
 * last load or expansion left there. Each status change goes to a field and to shared preferences,
 * so the static status queries work from any context.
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

public class Audio338557_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance: a LOAD stores into it, and later EXPAND or
     * SAVE intents, which may be handled by a new instance after the service stopped, read it. It
     * is null until a load or expansion succeeds or setCachedPlaylist is called.
     */
    private static Playlist cachedPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; status is the in-memory copy that broadcasts read,
	 * and storage and expander are the current jobs a cancel must reach.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

	public Audio338557_PlaylistManager() {
		super("Audio338557_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCachedPlaylist() { return cachedPlaylist; }

	/**
	 * Returns null unless the file reads completely and is fresh enough. The status is FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING, and it is left at LOADING when the read was cancelled.
	 */
	private Playlist loadPlaylist(String path, long maxAge) {
		Playlist retval = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				final long startTime = System.currentTimeMillis();
				storage.open(this, path);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Age of the stored file, as start time minus the loader's timestamp after
					// open. With maxAge 1000, a timestamp 400 ms before start gives 400, so the
					// file is read; 1500 ms before gives STALE, and a timestamp later than start
					// gives a negative age, also STALE. A maxAge of 0 or less skips the check.
					final long elapsed = startTime - storage.timestamp;
					if (maxAge <= 0 || (elapsed >= 0 && elapsed <= maxAge)) {
						retval = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}

	static void setCachedPlaylist(Playlist playlist) { cachedPlaylist = playlist; }

	/**
	 * The status lives in shared preferences, so any component can query it with its own context
	 * without holding this service instance; a key never written gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs = context.getSharedPreferences("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager", Context.MODE_PRIVATE);
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}

	/**
	 * The field is set first because broadcastError and the NOT_LOADED broadcast read it; commit
	 * writes synchronously, so a getStatus call right after returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", status.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * A null playlist, a null or empty path, or an IOException from save all end in ERROR_SAVING
	 * plus an error broadcast carrying the path; success sets SAVED and broadcasts PLAYLIST_SAVED
	 * with the file name.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		boolean success = false;
		if (playlist != null && path != null && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, path);
					success = true;
				}
				catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
				if (success) {
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", path);
					sendBroadcast(intent);
				}
			}
			else {
				return;
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
	 * expansion runs.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; other loader work is cancelled.
		if (status != PlaylistStatus.SAVING && storage != null) {
			// The loader is stopped by writing its state field directly, while the expander has
			// its own cancel method.
			if (storage.isPending() || storage.isRunning()) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers queued intents here one at a time on its worker thread, so a
		// LOAD, EXPAND and SAVE sent in that order run in that order and each sees the cache left
		// by the one before.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to 86400000 ms when the extra is absent; 0 or less
                // turns off the age check in loadPlaylist.
                final long timeout = intent.getLongExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				Playlist playlist = null;
				if (path != null && !"".equals(path)) {
					playlist = loadPlaylist(path, timeout);
					// Cancellation is checked before the result, so a cancel that arrived during
					// the read wins even if a playlist came back, and the status becomes
					// CANCELLED_LOADING.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					}
					else if (playlist == null) {
						final Intent intent2 = new Intent();
						intent2.setAction("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why nothing loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
						intent2.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", path);
						sendBroadcast(intent2);
					}
					else {
						if (playlist != null) {
							final Intent intent2 = new Intent();
							intent2.setAction("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced before the broadcast goes out, so a receiver
							// calling getCachedPlaylist gets the new playlist.
							cachedPlaylist = playlist;
							intent2.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", path);
							sendBroadcast(intent2);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
			}
			else if ("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist to expand is the one cached by the last load.
				Playlist playlist = null;
				Playlist cachedPlaylist = getCachedPlaylist();
                String playlistId = null;
                if (cachedPlaylist != null) {
                    playlistId = cachedPlaylist.id;
                    final int filesResId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String path = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                    // Saving needs both a non-empty path and the SAVE_AFTER_EXPANDING flag; a null
                    // path passes this emptiness check and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(path);
                    saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Resources resources = null;
                    // A cancel received before this point ends the request here, before any
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cachedPlaylist.id);
                        return;
                    }
                    else if (cachedPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(cachedPlaylist.id, cachedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the cached playlist's id and title and
                                // copies its folder, source, shuffle and repeat settings, so the
                                // built playlist keeps them.
                                expander.folder = cachedPlaylist.folder;
                                expander.source = cachedPlaylist.source;
                                expander.shuffleMode = cachedPlaylist.shuffleMode;
                                expander.repeatMode = cachedPlaylist.repeatMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Unless the expander was cancelled, the outcome depends only on whether a
                    // playlist was built: a built one leads to EXPANDED, a null one to
                    // ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                final Intent intent2 = new Intent();
                                intent2.setAction("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the cache before the broadcast,
                                // so a following SAVE intent writes the expanded version.
                                setCachedPlaylist(playlist);
                                intent2.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(intent2);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, path);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // cachedPlaylist is null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String path = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
				// Writes whatever the static cache holds; with no earlier load or expansion it is
				// null and the save ends in ERROR_SAVING.
				savePlaylist(cachedPlaylist, path);
			}
			else if ("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            final boolean cancel = "com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.action.CANCEL".equals(action);
            if (cancel) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status extra comes from the field, not a parameter, so callers set the status before
     * calling; file name and playlist id extras are added only when not null.
     */
    private void broadcastError(String path, String playlistId) {
		Intent intent2 = new Intent();
		intent2.setAction("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.broadcast.ERROR");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
		if (path != null) {
			intent2.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", path);
		}
		if (playlistId != null) {
			intent2.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent2);
	}
}

package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Loads, expands and saves playlist files off the main thread.</p>
 * <p>Calls to methods in this class should be via intents sent to this
 * class's <code>onHandleIntent()</code> method.</p>
 */
public class Audio338550_PlaylistManager extends IntentService {
	
	//
	// Private static members
	//
	
	/**
	 * <p>The global current playlist.</p>
	 * <p>A loaded or expanded playlist becomes the current playlist
	 * once it has been successfully loaded or expanded, or when
	 * <code>setCurrentPlaylist()</code> is called.</p>
	 * @see #setCurrentPlaylist(Playlist)
	 */
	private static Playlist currentPlaylist;
	
	//
	// Private members
	//
	
	/**
	 * <p>The (possibly <code>null</code>) loader object, which loads
	 * and saves contents of playlist files.</p>
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * <p>The (possibly <code>null</code>) expander object, which
	 * expands tracks loaded from a playlist into a detailed
	 * <code>Playlist</code> object.</p>
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * <p>Whether the entire service's tasks (specifically, loading,
	 * expanding, and saving) should be cancelled.</p>
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * <p>The current status of all of this class's operations.</p>
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//
	// Private methods
	//
	
	/**
	 * <p>Loads a specified <code>Playlist</code>.</p>
	 * <p><em>This method must be called only on a non-UI thread!</em></p>
	 * <p>This method expects that <code>setStatus(LOADING)</code> has
	 * already been called.</p>
	 * @param filename
	 * - The filename of the <code>Playlist</code> text file to load.
	 * @param maxAgeMillis
	 * - Loading the playlist will fail if it is positive and the
	 * playlist file is older than this time duration.
	 * @return The loaded <code>Playlist</code> or <code>null</code> if it
	 *         could not be loaded.
	 * @see #setStatus(PlaylistStatus)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stays null unless loading succeeds and the file is fresh, so every early return below
		// yields null.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Sampled before the load, so the age is measured from the start of the load
				// rather than its end.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				
				// The following will return in case of bad loading:
				if (loader.isCancelled()) {
					return playlist;
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// The following will return in case of staleness:
				long age = now - loader.timestamp;
				// A zero or negative maxAgeMillis turns off the age check. With the default of
				// 86400000 (one day), a file stamped 25 hours ago is STALE.
				if (   (maxAgeMillis > 0)
					&& ( (age < 0) || (age > maxAgeMillis) )
					) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.read(this);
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
	 * <p>Saves a specified parameter playlist to a file.</p>
	 * @param playlist
	 *            - The (possibly <code>null</code>)
	 *            <code>Playlist</code> to save.
	 * @param filename
	 *            - The (possibly <code>null</code>) filename of the
	 *            <code>Playlist</code> text file, used for saving.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is rejected before SAVING is set, so receivers get ERROR_SAVING with
		// no filename extra when the name is null.
		if (   (playlist == null)
			|| (filename == null)
			|| ("".equals(filename))
			) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING must be set before the loader is replaced, because onDestroy skips cancelling the
		// loader only while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			
			// SAVED is written before the broadcast goes out, so receivers that call getStatus see
			// the final state.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(
				"com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.broadcast.PLAYLIST_SAVED"
				);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
				"com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME"
				, filename
				);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
	
	/**
	 * <p>Sets the current status, which this class saves in its
	 * preferences as well as the <code>status</code> class member.</p>
	 * @param newStatus
	 *            - The new <code>PlaylistStatus</code> to set.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field serves onDestroy in this instance. The preference value is what the static
		// queries read from other components.
		status = newStatus;
		// Save status, if possible:
		SharedPreferences sp = getSharedPreferences(
			"com.brametia.scaryringtonestodays.Audio338550.PlaylistManager"
			, MODE_PRIVATE
			);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// The commit is synchronous, so the status is on disk before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * <p>Broadcasts that an error occurred related to loading, saving,
	 * or expanding the specified parameter filename and/or playlist
	 * id, in varying combinations.</p>
	 * @param filename
	 *            - The possibly <code>null</code> filename of the
	 *            <code>Playlist</code> text file to which the error
	 *            pertains.
	 * @param playlistId
	 *            - The possibly <code>null</code> playlist id of the
	 *            playlist to which the error pertains.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			"com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.broadcast.ERROR"
			);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS"
			, status.name()
			);
		if (filename != null) {
			broadcastIntent.putExtra(
				"com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME"
				, filename
				);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
				"com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID"
				, playlistId
				);
		}
		sendBroadcast(broadcastIntent);
	}
	
	//
	// Constructors
	//
	
	/**
	 * <p>Constructor.</p>
	 */
	public Audio338550_PlaylistManager() {
		super("Audio338550_PlaylistManager");
	}
	
	//
	// Methods
	//
	
	/**
	 * <p>Determines whether tracks in the loaded playlist are
	 * currently being expanded.</p>
	 * @param context
	 *            - The <code>Context</code> to use for this query.
	 * @return The value
	 *         <pre>
	 *         <code>getStatus(context) == PlaylistStatus.EXPANDING</code>
	 *         </pre>
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value, so a status left by an earlier run of the service still
		// counts.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * <p>Determines whether the playlist is currently being loaded or
	 * expanded.</p>
	 * @param context
	 *            - The <code>Context</code> to use for this query.
	 * @return The value
	 *         <pre>
	 *         <code>getStatus(context) == PlaylistStatus.LOADING</code>
	 *         </pre>
	 *         or
	 *         <pre>
	 *         <code>getStatus(context) == PlaylistStatus.EXPANDING</code>
	 *         </pre>
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (   (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING)
				);
	}
	
	/**
	 * <p>Determines whether the playlist is currently being saved or
	 * expanded.</p>
	 * @param context
	 *            - The <code>Context</code> to use for this query.
	 * @return The value
	 *         <pre>
	 *         <code>getStatus(context) == PlaylistStatus.SAVING</code>
	 *         </pre>
	 *         or
	 *         <pre>
	 *         <code>getStatus(context) == PlaylistStatus.EXPANDING</code>
	 *         </pre>
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (   (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING)
				);
	}
	
	/**
	 * <p>Returns the current global playlist.</p>
	 * @return The (possibly <code>null</code>) value of
	 *         <code>currentPlaylist</code>
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * <p>Returns the current status, which is saved in the preferences
	 * as well as the <code>status</code> class member.</p>
	 * @param context
	 *            - The <code>Context</code> to use for this query.
	 * @return The <code>PlaylistStatus</code> of a current task, or
	 *         <code>UNKNOWN</code> if none was saved.
	 * @see #status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
			"com.brametia.scaryringtonestodays.Audio338550.PlaylistManager"
			, MODE_PRIVATE
			);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// valueOf throws if the stored string does not name a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())
					);
			}
		}
		return status;
	}

	/**
	 * <p>Stores a specified parameter value as the current global
	 * <code>Playlist</code>.</p>
	 * @param playlist
	 *            - The (possibly <code>null</code>)
	 *            <code>Playlist</code> to set.
	 * @see #currentPlaylist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * <p>Cancels loading and expanding still in progress.</p>
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so the file is not left partly written. Loading
		// and expanding are cancelled.
		if (   (status != PlaylistStatus.SAVING)
			&& (loader != null)
			&& (loader.isPending() || loader.isRunning())
			) {
			// Setting the state field directly is how this class cancels a loader. Loading checks
			// isCancelled after load returns.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (   (expander != null)
			&& (expander.isPending() || expander.isRunning())
			) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * <p>Receives <code>Intent</code>s containing actions to handle
	 * for this class, and handles them.</p>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// LOADING is set before the filename is checked, so a later failure can overwrite it with
		// a final status.
		if ("com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(
				"com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME"
				);
			final long maxAgeMillisecs = intent.getLongExtra(
				"com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS"
				, 1000 * 60 * 60 * 24
				);
			// Do not load if there is no filename!
			if (   (filename == null) || ("".equals(filename))
				) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(
				filename
				, maxAgeMillisecs
				);
			// Do not use the playlist if load was cancelled!
			if (   (cancelRequested)
				|| ( (loader != null) && (loader.isCancelled()) )
				|| ( (expander != null) && (expander.isCancelled()) )
				) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist, and it
			// is sent with the broadcast.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
					"com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					"com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS"
					, status.name()
					);
				broadcastIntent.putExtra(
					"com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME"
					, filename
					);
				sendBroadcast(broadcastIntent);
				return;
			}
			if (playlist != null) {
				// Note that status would have already been saved as
				// FRESH at this point.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
					"com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.broadcast.PLAYLIST_LOADED"
					);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is published before the broadcast, so receivers can read it with
				// getCurrentPlaylist.
				Audio338550_PlaylistManager.setCurrentPlaylist(playlist);
				broadcastIntent.putExtra(
					"com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME"
					, filename
					);
				sendBroadcast(broadcastIntent);
			}
			return;
		} else if ("com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured so the error broadcasts below can name the playlist even when no
			// expanded playlist exists.
			String playlistId = playlist.id;
			// Missing resource ids default to 0, and getStringArray throws
			// Resources.NotFoundException for id 0.
			int filesResId = intent.getIntExtra(
				  "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID"
				, 0
				);
			int titlesResId = intent.getIntExtra(
				  "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID"
				, 0
				);
			int descriptionsResId = intent.getIntExtra(
				  "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
				, 0
				);
			int trackTypesResId = intent.getIntExtra(
				"com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID"
				, 0
				);
			String filename = intent.getStringExtra(
					  "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME"
					);
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (
				  ( ! "".equals(filename) )
				&& intent.getBooleanExtra(
					  "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
					, false
					)
				);
			Playlist expandedPlaylist = null;
			// Do not expand if load was cancelled!
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(
						playlist.id
						, playlist.title
						);
					if (expander != null) {
						String[] filenames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Copies the playlist's folder, source and modes so the expanded list keeps
						// them. Only the tracks come from the resource arrays.
						expander.folder = playlist.folder;
						expander.source = playlist.source;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Do not use the expanded playlist if expanding was cancelled!
			if (   ( (expander != null) && (expander.isCancelled()) )
				) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				// Note that status would have been saved as EXPANDING
				// at this point, so we save it as EXPANDED.
				setStatus(PlaylistStatus.EXPANDED);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						"com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the loaded playlist globally before PLAYLIST_EXPANDED is sent.
					Audio338550_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(
						"com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID"
						, expandedPlaylist.id
						);
					sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					// Saving happens after the EXPANDED broadcast, so receivers hear of expansion
					// before the save finishes.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		} else if ("com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.action.SAVE".equals(action)) {
			// SAVING is set first so that an onDestroy during this step leaves the loader running.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(
				"com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME"
				);
			savePlaylist(
				Audio338550_PlaylistManager.getCurrentPlaylist()
				, filename
				);
		} else if ("com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.action.CANCEL".equals(action)) {
			// Handled in onStartCommand()
		}
	}

	/**
	 * <p>Services requests to start or cancel this class's
	 * operations.</p>
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		final String action = intent.getAction();
		// A cancel is handled here rather than queued, because onHandleIntent runs intents one at
		// a time and would reach it only after the current task ends.
		if ("com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.action.CANCEL".equals(action)) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
			// The cancel intent is still passed on, so onHandleIntent later receives it, where it
			// does nothing.
			return super.onStartCommand(intent, flags, startId);
		} else {
			return super.onStartCommand(intent, flags, startId);
		}
	}
	
} // end public class Audio338550_PlaylistManager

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
 * An [@link IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Audio338556_PlaylistManager extends IntentService {
  /** [@link Playlist] currently managed by the service. */
  private static Playlist currentPlaylist = null;

  /** Loader used to read or write the current [@link Playlist]; kept so
   * that it can be cancelled. */
  private volatile Playlist.PlaylistLoader playlistFile;

  /** Expander used to expand the current [@link Playlist]; kept so that it
   * can be cancelled. */
  private volatile Playlist.PlaylistExpander playlistExpander;

  /** Current [@link PlaylistStatus] of the [@link Playlist] being managed. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** <code>true</code> if the task has been cancelled;
   * <code>false</code> otherwise. */
  private volatile boolean cancelled;

  /**
   * Constructor.
   */
  public Audio338556_PlaylistManager() {
    // The name passed to IntentService labels its worker thread; every intent is handled one at a
    // time on that single thread.
    super("Audio338556_PlaylistManager");
  }

  /**
   * Returns the current [@link Playlist] being managed.
   * 
   * @return  current playlist being managed
   */
  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  /**
   * Stores the status in memory and in the shared preferences.
   * 
   * @param status  the new status
   */
  private void setStatus(PlaylistStatus status) {
    // The status is kept in memory for broadcasts and also written to preferences so that the
    // static getStatus can read it without a service instance.
    this.status = status;

    SharedPreferences prefs = getSharedPreferences(
        Audio338556_PlaylistManager.SHARED_PREFERENCES_FILENAME,
        Context.MODE_PRIVATE);
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putString(Audio338556_PlaylistManager.PREF_STATUS,
            status.name());
        // commit writes synchronously on the worker thread, so a following getStatus call sees the
        // new value.
        editor.commit();
      }
    }
  }

  /**
   * Reads the last stored status from the shared preferences.
   * 
   * @param context  context used to open the shared preferences
   * @return  the stored status, or UNKNOWN if none is stored
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        Audio338556_PlaylistManager.SHARED_PREFERENCES_FILENAME,
        Context.MODE_PRIVATE);
    if ((null != prefs) && prefs.contains(Audio338556_PlaylistManager.PREF_STATUS)) {
      // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
      // constant.
      result = PlaylistStatus.valueOf(
          prefs.getString(Audio338556_PlaylistManager.PREF_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  /**
   * 
   * @param context  context used to open the shared preferences
   * @return  <code>true</code> if the stored status is EXPANDING
   */
  static boolean isExpanding(ContextWrapper context) {
    // Reads the persisted status rather than the in-memory field, so it works from any
    // ContextWrapper.
    return (Audio338556_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * 
   * @param context  context used to open the shared preferences
   * @return  <code>true</code> if the stored status is LOADING or EXPANDING
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = Audio338556_PlaylistManager.getStatus(context);

    // EXPANDING counts as loading here and also as saving in isSaving, since an expansion may end
    // in a save.
    return ((status == PlaylistStatus.LOADING) ||
        (status == PlaylistStatus.EXPANDING));
  }

  /**
   * 
   * @param context  context used to open the shared preferences
   * @return  <code>true</code> if the stored status is SAVING or EXPANDING
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = Audio338556_PlaylistManager.getStatus(context);

    return ((status == PlaylistStatus.SAVING) ||
        (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Sets the current [@link Playlist] being managed.
   * 
   * @param playlist  the playlist to manage
   */
  static void setPlaylist(Playlist playlist) {
    // The playlist is static, so it outlives any one service instance and is shared by every
    // caller in the process.
    currentPlaylist = playlist;
  }

  /**
   * Called when the service is created.
   */
  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * Saves the current [@link Playlist] to a file using the filename specified.
   * 
   * @param playlist  The [@link Playlist] to save
   * @param filename  Save the [@link Playlist] to this filename
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null or empty filename or a null playlist is reported as ERROR_SAVING at once; nothing is
    // written.
    if ((null == playlist) || (null == filename)
        || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    playlistFile = new Playlist.PlaylistLoader(playlist);
    if (null == playlistFile) {
      return;
    }

    try {
      playlistFile.save(this, filename);
      // SAVED is set only after save returns without an IOException.
      setStatus(PlaylistStatus.SAVED);

      // Tell the UI the Playlist has been saved
      Intent broadcast = new Intent();
      broadcast.setAction(Audio338556_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(Audio338556_PlaylistManager.EXTRA_FILENAME, filename);
      sendBroadcast(broadcast);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
  }

  /**
   * Loads a [@link Playlist] from a file. The [@link filename] parameter is
   * the name of the file to load.
   * 
   * @param   filename    Filename containing the playlist
   * @param   maxAgeMS    Maximum age the saved Playlist can be (in ms)
   * @return  the loaded playlist, or <code>null</code> if it could not be
   *          loaded or is too old
   */
  private Playlist loadPlaylist(String filename, long maxAgeMS) {
    Playlist result = null;

    playlistFile = new Playlist.PlaylistLoader();
    if (null != playlistFile) {
      try {
        // The start time is taken before reading, so the age is measured from when the load began.
        long start = System.currentTimeMillis();

        playlistFile.open(this, filename);
        // A cancelled or failed read returns null. A cancel leaves the status unchanged, LOADING,
        // for the caller to handle; a failure sets ERROR_LOADING.
        if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
          if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
          return result;
        }

        // For example, a file stamped 1,000 ms before start has an age of 1,000 ms; a negative age
        // means the stamp lies in the future.
        long ageMilliSecs = start - playlistFile.timestamp;
        // A maxAgeMS of zero or less turns the age check off; otherwise a future stamp or an age
        // above the limit counts as stale.
        if ((maxAgeMS > 0) && ((ageMilliSecs < 0) ||
            (ageMilliSecs > maxAgeMS))) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        result = playlistFile.read(this);
        setStatus(PlaylistStatus.FRESH);
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /**
   * Called when the service is shutting down.
   */
  @Override
  public void onDestroy() {
    /*
     * Cancel a running load, unless a save is in progress.
     */
    if ((this.status != PlaylistStatus.SAVING) &&
        (null != this.playlistFile)) {
      // The state is set straight away rather than through a method, so the loader sees it at its
      // next check.
      if (playlistFile.isRunning() || playlistFile.isPending()) {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    // The expander is cancelled whatever the status, even when a save is in progress.
    if ((null != this.playlistExpander) &&
        (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Handles cancel requests as soon as they arrive, before queued intents
   * are processed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread, so a cancel takes effect while a queued load or
    // expand is still running on the worker.
    if (null != intent) {
      String action = intent.getAction();
      if (Audio338556_PlaylistManager.ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (null != this.playlistFile) {
          this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != this.playlistExpander) {
          this.playlistExpander.cancel();
        }
        // stopSelf leads to onDestroy, which cancels again; the intent is still passed on to the
        // queue below.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Handles intents sent to [@link Audio338556_PlaylistManager] to launch this
   * component in a service. In all cases, the actual processing is done on
   * the service's worker thread.
   * 
   * @param intent An [@link Intent] object containing the needed details
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (Audio338556_PlaylistManager.ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename =
            intent.getStringExtra(Audio338556_PlaylistManager.EXTRA_FILENAME);
        // Defaults to one day
        final long maxAgeMS = intent.getLongExtra(
            Audio338556_PlaylistManager.EXTRA_MAX_AGE, 86400000L);

        if ((null == filename) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist loaded = loadPlaylist(filename, maxAgeMS);
        // Cancellation is checked after loading, so a playlist read just before a cancel is thrown
        // away.
        if (cancelled ||
            ((null != playlistFile) && playlistFile.isCancelled()) ||
            ((null != playlistExpander) && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (loaded != null) {
          if (loaded != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(Audio338556_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced only when the load succeeds; on failure the previous
            // one is kept.
            currentPlaylist = loaded;
            broadcast.putExtra(Audio338556_PlaylistManager.EXTRA_FILENAME,
                filename);
            sendBroadcast(broadcast);
          }
        }
        else {
          Intent broadcast = new Intent();
          broadcast.setAction(Audio338556_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is whichever one loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
          broadcast.putExtra(Audio338556_PlaylistManager.EXTRA_STATUS, status.name());
          broadcast.putExtra(Audio338556_PlaylistManager.EXTRA_FILENAME, filename);
          sendBroadcast(broadcast);
        }
      }
      else if (Audio338556_PlaylistManager.ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist current = currentPlaylist;
        Playlist expanded = null;

        String origPlaylistId = null;
        if (null != current) {
          origPlaylistId = current.id;
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // A missing resource id defaults to 0, and getStringArray throws
        // Resources.NotFoundException for it.
        final int filesResId = intent.getIntExtra(
            Audio338556_PlaylistManager.EXTRA_FILES_RESID, 0x0);
        final int titlesResId = intent.getIntExtra(
            Audio338556_PlaylistManager.EXTRA_TITLES_RESID, 0x0);
        final int descrResId = intent.getIntExtra(
            Audio338556_PlaylistManager.EXTRA_DESCRIPTIONS_RESID, 0x0);
        final int trackTypesResId = intent.getIntExtra(
            Audio338556_PlaylistManager.EXTRA_TRACK_TYPES_RESID, 0x0);
        final String filename =
            intent.getStringExtra(Audio338556_PlaylistManager.EXTRA_FILENAME);
        boolean persistExpandedPlaylist = false;
        // A null filename is not equal to "", so the persist flag is still read; savePlaylist then
        // rejects the null filename.
        if (!"".equals(filename)) {
          persistExpandedPlaylist = intent.getBooleanExtra(
              Audio338556_PlaylistManager.EXTRA_PERSIST, false);
        }

        // After a cancel, CANCELLED_EXPANDING is reported once and the intent ends.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
          return;
        }
        else {
          if (null != current) {
            Resources res = this.getResources();
            if (null != res) {
              playlistExpander = new Playlist.PlaylistExpander(current.id,
                  current.title);
              if (null != playlistExpander) {
                String[] filenames = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descrResId);
                String[] types = res.getStringArray(trackTypesResId);
                // These fields are copied from the current playlist so the expanded one keeps the
                // same folder, source and modes.
                playlistExpander.folder = current.folder;
                playlistExpander.source = current.source;
                playlistExpander.shuffleMode = current.shuffleMode;
                playlistExpander.repeatMode = current.repeatMode;
                expanded = playlistExpander.expand(filenames, titles, descriptions, types)
                    .build();
              }
            }
          }
        }

        if ((null != playlistExpander) && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, origPlaylistId);
          return;
        }

        if (null != expanded) {
          setStatus(PlaylistStatus.EXPANDED);
          if (null != expanded) {
            Intent broadcast = new Intent();
            broadcast.setAction(Audio338556_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes current before any save, so a failed save still leaves
            // it in memory.
            currentPlaylist = expanded;
            broadcast.putExtra(Audio338556_PlaylistManager.EXTRA_PLAYLIST_ID,
                expanded.id);
            sendBroadcast(broadcast);
          }
          if (persistExpandedPlaylist) {
            savePlaylist(expanded, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, origPlaylistId);
        }
      }
      else if (Audio338556_PlaylistManager.ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename =
            intent.getStringExtra(Audio338556_PlaylistManager.EXTRA_FILENAME);

        savePlaylist(currentPlaylist, filename);
      }
      else if (Audio338556_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Broadcasts the current status after a failed or cancelled operation.
   * 
   * @param   filename  The filename of the playlist involved.  May be null.
   * @param   playlistId    The id of the playlist involved.  May be null.
   */
  private void broadcastError(String filename, String playlistId) {
    // Tell the UI that the operation failed or was cancelled
    Intent broadcast = new Intent();
    broadcast.setAction(Audio338556_PlaylistManager.BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The extra carries the status that was set just before this call, so callers must set the
    // status first.
    broadcast.putExtra(Audio338556_PlaylistManager.EXTRA_STATUS, status.name());
    if (null != filename) {
      broadcast.putExtra(Audio338556_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (null != playlistId) {
      broadcast.putExtra(Audio338556_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcast);
  }

  /** Name of the file to hold shared preferences used by Audio338556. */
  private static final String SHARED_PREFERENCES_FILENAME =
      "com.brametia.scaryringtonestodays.Audio338556.PlaylistManager";

  /** Preference key holding the name of the last [@link PlaylistStatus]. */
  private static final String PREF_STATUS = "STATUS";

  /**
   * Broadcast to identify that a [@link Playlist] has been loaded from
   * persistent storage into memory.
   */
  public static final String BROADCAST_PLAYLIST_LOADED =
      "com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.broadcast" +
          ".PLAYLIST_LOADED";

  /**
   * Broadcast to identify that the [@link Playlist] could not be loaded
   * from persistent storage.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.broadcast" +
          ".PLAYLIST_NOT_LOADED";

  /**
   * Broadcast to fire when a [@link Playlist] has been expanded in memory.
   */
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.broadcast" +
          ".PLAYLIST_EXPANDED";

  /**
   * Broadcast to fire when an [@link Playlist] has been saved to persistent
   * storage.
   */
  public static final String BROADCAST_PLAYLIST_SAVED =
      "com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.broadcast" +
          ".PLAYLIST_SAVED";

  /**
   * Broadcast to fire when loading, expanding or saving a [@link Playlist]
   * fails or is cancelled.
   */
  public static final String BROADCAST_ERROR =
      "com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.broadcast" +
          ".ERROR";

  /** Broadcast file parameter for identifying the name of the file being
   * loaded or saved. */
  public static final String EXTRA_FILENAME =
      "com.brametia.scaryringtonestodays" +
      ".PlaylistManager.extra.FILENAME";

  /** Broadcast file parameter for identifying the maximum age of a file
   * being loaded that can go without having to be refreshed. */
  private static final String EXTRA_MAX_AGE =
      "com.brametia.scaryringtonestodays.PlaylistManager" +
          ".extra.MAX_AGE_MILLISECS";

  /** Extra broadcast parameter containing the Resource id for the string array
   * containing file names for the playlist to be expanded. */
  private static final String EXTRA_FILES_RESID =
      "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID";

  /** Extra broadcast parameter containing the Resource id for the string array
   * containing titles for the playlist to be expanded. */
  private static final String EXTRA_TITLES_RESID =
      "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID";

  /** Extra broadcast parameter containing the Resource id for the string array
   * containing descriptions for the playlist to be expanded. */
  private static final String EXTRA_DESCRIPTIONS_RESID =
      "com.brametia.scaryringtonestodays.PlaylistManager" +
          ".extra.DESCRIPTIONS_RES_ID";

  /** Extra broadcast parameter containing the Resource id for the string array
   * containing track types for the playlist to be expanded. */
  public static final String EXTRA_TRACK_TYPES_RESID =
      "com.brametia.scaryringtonestodays.PlaylistManager" +
          ".extra.TRACK_TYPES_RES_ID";

  /** Broadcast extra containing the id of the playlist. */
  public static final String EXTRA_PLAYLIST_ID =
      "com.brametia.scaryringtonestodays.PlaylistManager" +
          ".extra.PLAYLIST_ID";

  /**
   * Broadcast extra containing the name of the current [@link PlaylistStatus].
   */
  public static final String EXTRA_STATUS =
      "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";

  /**
   * Extra broadcast parameter indicating whether or not the expanded
   * playlist should be written to persistent storage.
   */
  private static final String EXTRA_PERSIST =
      "com.brametia.scaryringtonestodays.PlaylistManager" +
          ".extra.SAVE_AFTER_EXPANDING";

  /**
   * Expands the current [@link Playlist] with the tracks listed in string
   * array resources, optionally saving it afterwards.
   */
  private static final String ACTION_EXPAND =
      "com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.action.EXPAND";

  /**
   * Loads a [@link Playlist] from the file named by [@link EXTRA_FILENAME].
   */
  private static final String ACTION_LOAD =
      "com.brametia.scaryringtonestodays.Audio338556" +
      ".PlaylistManager.action.LOAD";

  /**
   * Saves the current [@link Playlist] to a file using the filename parameter.
   * Because there can be only one [@link Playlist] being managed at a time,
   * the active [@link Playlist] does not need to be passed in.
   */
  private static final String ACTION_SAVE =
      "com.brametia.scaryringtonestodays.Audio338556.PlaylistManager" +
          ".action.SAVE";

  /**
   * Cancels any in-process loading or expanding [@link Playlist] actions.
   */
  public static final String ACTION_CANCEL =
      "com.brametia.scaryringtonestodays.Audio338556.PlaylistManager" +
          ".action.CANCEL";

}

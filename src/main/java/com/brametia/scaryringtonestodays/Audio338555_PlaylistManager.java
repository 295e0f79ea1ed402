/*
 * Runs playlist loading, expanding and saving as queued background jobs on the IntentService
 * worker thread, reports each outcome by broadcast, and records a PlaylistStatus in a private
 * preferences file. onHandleIntent dispatches on the action: LOAD reads a file through a
 * PlaylistLoader and, if it is recent enough, stores it in the static currentPlaylist; EXPAND
 * builds a new playlist from that current playlist plus four string-array resources through a
 * PlaylistExpander, optionally saving it; SAVE writes the current playlist to a file. CANCEL is
 * acted on in onStartCommand on the main thread, which flips the volatile flag and loader or
 * expander state that the worker checks, and onDestroy does the same for unfinished work. EXPAND
 * and SAVE depend on an earlier LOAD or setCurrentPlaylist call having filled currentPlaylist, and
 * static helpers read the stored status so other components can tell which step was last recorded.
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

public class Audio338555_PlaylistManager extends IntentService {


  /**
   * Actions handled by onHandleIntent; ACTION_CANCEL is instead acted on in onStartCommand as soon
   * as the intent arrives.
   */
  public static final String ACTION_LOAD =
      "com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.action.LOAD";

  public static final String ACTION_SAVE =
      "com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.action.SAVE";

  public static final String ACTION_EXPAND =
      "com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.action.EXPAND";

  public static final String ACTION_CANCEL =
      "com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.action.CANCEL";

  /**
   * Sent with the FILENAME extra after a LOAD has produced a playlist and currentPlaylist has been
   * replaced with it.
   */
  public static final String BROADCAST_PLAYLIST_LOADED =
      "com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.broadcast.PLAYLIST_LOADED";

  /**
   * Defines the extra data fields for the {@link #BROADCAST_PLAYLIST_LOADED} broadcast intent when
   * a playlist file had been loaded.
   */
  public static class PlaylistLoadedExtras {

    /**
     * The playlist file name will be included as an "extra" in the broadcast intent, targeted by
     * using this key.
     */
    public static final String FILENAME =
        "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
  }

  /**
   * Sent when a LOAD ran but produced no playlist; its STATUS extra holds the name of the status
   * that loadPlaylist recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Defines the extra data fields for the {@link #BROADCAST_PLAYLIST_NOT_LOADED} broadcast intent
   * when a playlist file could not be loaded.
   */
  public static class PlaylistNotLoadedExtras {

    /**
     * The playlist status will be included as an "extra" in the broadcast intent,
     * targeted by using this key.
     */
    public static final String STATUS =
        "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";

    /**
     * The playlist file name will be included as an "extra" in the broadcast intent,
     * targeted by using this key.
     */
    public static final String FILENAME =
        "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
  }

  /**
   * Sent after EXPAND has replaced currentPlaylist with the expanded result; PLAYLIST_ID is that
   * result's id.
   */
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * Defines the extra data fields for the {@link #BROADCAST_PLAYLIST_EXPANDED} broadcast intent
   * when a playlist file had been expanded.
   */
  public static class PlaylistExpandedExtras {

    /**
     * The playlist id will be included as an "extra" in the broadcast intent, targeted by
     * using this key.
     */
    public static final String PLAYLIST_ID =
        "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID";
  }

  /**
   * Sent only from the success path of savePlaylist, after SAVED has been recorded.
   */
  public static final String BROADCAST_PLAYLIST_SAVED =
      "com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Defines the extra data fields for the {@link #BROADCAST_PLAYLIST_SAVED} broadcast intent when
   * a playlist file had been saved.
   */
  public static class PlaylistSavedExtras {

    /**
     * The playlist file name will be included as an "extra" in the broadcast intent, targeted by
     * using this key.
     */
    public static final String FILENAME =
        "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
  }

  /**
   * Sent by broadcastError, whose STATUS extra is read from the status field, so every caller
   * records the failing status with saveStatus before calling it.
   */
  public static final String BROADCAST_ERROR =
      "com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.broadcast.ERROR";

  /**
   * Defines the extra data fields for the {@link #BROADCAST_ERROR} broadcast intent when an error
   * occurred while loading, expanding or saving a playlist, or when loading or expanding was
   * cancelled.
   */
  public static class ErrorExtras {

    /**
     * The playlist status will be included as an "extra" in the broadcast intent,
     * targeted by using this key.
     */
    public static final String STATUS =
        "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";

    /**
     * The playlist file name will be included as an "extra" in the broadcast intent, targeted by
     * using this key.
     */
    public static final String FILENAME =
        "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";

    /**
     * The playlist id will be included as an "extra" in the broadcast intent, targeted by
     * using this key.
     */
    public static final String PLAYLIST_ID =
        "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID";
  }

  /**
   * Key under which the playlist status is stored in preferences.
   */
  public static final String PREF_KEY_STATUS = "STATUS";

  /**
   * Intent extra keys read by onHandleIntent. The FILENAME, STATUS and PLAYLIST_ID keys have the
   * same string values as the keys in the nested extras classes, so a value can be read back with
   * either constant.
   */
  public static final String EXTRA_FILENAME =
      "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID =
      "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Maximum playlist age for LOAD; a missing extra gives ONE_DAY_MILLISECS, and zero or a negative
   * value turns the age check off.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS =
      "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID =
      "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Read only when the file name extra is not the empty string.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Name of the private preferences file that holds the status under PREF_KEY_STATUS; saveStatus
   * writes it and readStatus reads it.
   */
  public static final String PREFS_NAME =
      "com.brametia.scaryringtonestodays.Audio338555.PlaylistManager";

  /**
   * 86,400,000 ms, which fits in an int and widens to long when used as the default for
   * EXTRA_MAX_AGE_MILLISECS.
   */
  public static final int ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

  /**
   * Static, so the playlist produced by one job is what the next EXPAND or SAVE job and callers of
   * getCurrentPlaylist see, even across service instances in the same process.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread; these fields are how a cancel reaches the running job. Each load or save
   * replaces the loader, and each expansion replaces the expander.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Set to true only in onStartCommand and never reset, so any later LOAD or EXPAND on this
   * instance that reaches its cancel check is reported as cancelled.
   */
  private volatile boolean cancelled = false;
  /**
   * In-memory copy of the last status passed to saveStatus; the broadcasts read it, and onDestroy
   * uses it to tell whether a save is under way.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


  /**
   * Returns the current playlist used by the {@link Audio338555_PlaylistManager} object.
   *
   * @return the current playlist object
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Opens the file to get its timestamp and reads the whole playlist only if that timestamp is
   * recent enough. Returns null for a stale, missing or failed file, each recording its own
   * status; if the loader reports cancelled without having failed, no status is recorded and the
   * cancel check in onHandleIntent takes over.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    loader = new Playlist.PlaylistLoader();
    Playlist result = null;
    if (loader != null) {
      try {
        // The clock is read before opening, so time spent in open is not counted in the age.
        long currentTimeMillisecs = System.currentTimeMillis();

        loader.open(this, fileName);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long playlistAgeMillisecs = currentTimeMillisecs - loader.timestamp;

          // With the default limit of 86,400,000 ms, a file stamped two days ago has an age of
          // 172,800,000 and is STALE; a stamp later than now gives a negative age and is also
          // STALE.
          if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 ||
              playlistAgeMillisecs > maxAgeMillisecs)) {
            saveStatus(PlaylistStatus.STALE);
            result = null;
          } else {
            // FRESH is recorded only after read returns; an IOException from read lands in the
            // catch below as ERROR_LOADING.
            result = loader.read(this);
            saveStatus(PlaylistStatus.FRESH);
          }
        } else if (loader.hasFailed()) {
          saveStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfEx) {
        saveStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        saveStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /**
   * Reads the stored status through any context, so it works without a running service; returns
   * UNKNOWN when nothing is stored. A stored string that names no PlaylistStatus constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences =
        contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null &&
        sharedPreferences.contains(PREF_KEY_STATUS)) {
      return PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  /**
   * Lets callers supply the playlist that a following EXPAND or SAVE intent will work on, without
   * a LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist) {

    Audio338555_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Records SAVING, writes the playlist through a new loader that wraps it, and on success records
   * SAVED and broadcasts BROADCAST_PLAYLIST_SAVED. A null playlist, a null or empty file name, or
   * an IOException from save all fall through to ERROR_SAVING and an error broadcast that carries
   * the file name, if any, and no playlist id.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      saveStatus(PlaylistStatus.SAVING);

      // Replacing the loader field means onDestroy sees this saving loader, which it leaves alone
      // while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, fileName);
          saveStatus(PlaylistStatus.SAVED);

          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(Audio338555_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(PlaylistSavedExtras.FILENAME, fileName);

          sendBroadcast(broadcastIntent);
          // Returning here skips the error path below, which every other outcome reaches.
          return;
        } catch (IOException exc) {
          exc.printStackTrace();
        }
      }
    }
    saveStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Updates the in-memory status first, then writes it with commit, which writes synchronously, so
   * a readStatus call made after this returns sees the new value.
   */
  private void saveStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;

    SharedPreferences sharedPreferences =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {

        editor.putString(PREF_KEY_STATUS, playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Adds FILENAME and PLAYLIST_ID only when they are non-null, so receivers must treat both as
   * optional; STATUS is always present.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(Audio338555_PlaylistManager.BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(ErrorExtras.STATUS, status.name());
    if (fileName != null) {
      errorIntent.putExtra(ErrorExtras.FILENAME, fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra(ErrorExtras.PLAYLIST_ID, playlistId);
    }

    sendBroadcast(errorIntent);
  }

  /**
   * These checks report the last status recorded by saveStatus, which stays stored until the next
   * status is recorded.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (PlaylistStatus.EXPANDING.equals(readStatus(contextWrapper)));
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return PlaylistStatus.LOADING.equals(status) || (PlaylistStatus.EXPANDING.equals(status));
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return PlaylistStatus.SAVING.equals(status) || (PlaylistStatus.EXPANDING.equals(status));
  }


  /**
   * IntentService uses this name for its worker thread.
   */
  public Audio338555_PlaylistManager() {
    super("Audio338555_PlaylistManager");
  }

  @Override
  public void onCreate() {

    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // When the service is destroyed, cancel any unfinished loading or expanding
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the worker thread one intent at a time in arrival order, so a LOAD queued before an
   * EXPAND fills currentPlaylist before the expansion reads it.
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Recorded before the file name is checked, so isLoadingOrExpanding reports the job from
        // its start.
        saveStatus(PlaylistStatus.LOADING);

        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

        boolean fileNameIsValid = false;
        if (fileName != null && !"".equals(fileName)) {
          fileNameIsValid = true;
        }

        if (fileNameIsValid) {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
          // The cancel check comes after loadPlaylist returns, so a cancel during loading discards
          // even a playlist that was read, records CANCELLED_LOADING and leaves currentPlaylist
          // unchanged.
          if (cancelled ||
              (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            saveStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio338555_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before broadcasting, so a receiver calling
                // getCurrentPlaylist gets this playlist; the status is already FRESH from
                // loadPlaylist.
                Audio338555_PlaylistManager.currentPlaylist = playlist;
                broadcastIntent.putExtra(PlaylistLoadedExtras.FILENAME, fileName);

                sendBroadcast(broadcastIntent);
              }

            } else {
              Intent errorIntent = new Intent();
              errorIntent.setAction(Audio338555_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra(PlaylistNotLoadedExtras.STATUS, status.name());
              errorIntent.putExtra(PlaylistNotLoadedExtras.FILENAME, fileName);

              sendBroadcast(errorIntent);
            }
          }
        } else {
          // A null or empty file name skips loading; when the name is null, the error broadcast
          // omits FILENAME.
          saveStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        // Recorded first, so isExpanding and the other checks report EXPANDING even when the job
        // fails at once below.
        saveStatus(PlaylistStatus.EXPANDING);

        // Expansion reads the static currentPlaylist; if no LOAD or setCurrentPlaylist has filled
        // it, the job ends in ERROR_EXPANDING with neither file name nor playlist id.
        final Playlist playlist = Audio338555_PlaylistManager.currentPlaylist;
        Playlist resultPlaylist = null;

        if (playlist != null) {
          final String playlistId = playlist.id;

          // Each resource id is 0 when its extra is missing; all four arrays are read and passed
          // to expand together.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String fileName = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // A null file name passes this check, so saving can be requested without a name;
          // savePlaylist then records ERROR_SAVING.
          if (!"".equals(fileName)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }

          // This check runs before any resource is read, so a cancel that has already arrived
          // skips the expansion entirely.
          if (cancelled) {
            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            if (playlist != null) {
              Resources resources = getResources();
              if (resources != null) {
                String[] fileElementArray = null, titleArray = null, descriptionArray = null,
                    trackTypeArray = null;
                // Metadata is copied from the current playlist so the expanded result keeps its
                // folder, source and repeat and shuffle modes.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                  fileElementArray = resources.getStringArray(filesResId);
                  titleArray = resources.getStringArray(titlesResId);
                  descriptionArray = resources.getStringArray(descriptionsResId);
                  trackTypeArray = resources.getStringArray(trackTypesResId);
                  expander.folder = playlist.folder;
                  expander.source = playlist.source;
                  expander.shuffleMode = playlist.shuffleMode;
                  expander.repeatMode = playlist.repeatMode;
                  resultPlaylist =
                      expander.expand(fileElementArray, titleArray, descriptionArray, trackTypeArray)
                          .build();
                }
              }
            }
          }

          // A cancel that arrives during expand is seen only here, after the work is done, and
          // discards resultPlaylist without touching currentPlaylist.
          if (expander != null && expander.isCancelled()) {
            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (resultPlaylist != null) {
            saveStatus(PlaylistStatus.EXPANDED);

            if (resultPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(Audio338555_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces currentPlaylist before the broadcast and before any
              // save, so both receivers and the save see it.
              Audio338555_PlaylistManager.currentPlaylist = resultPlaylist;
              broadcastIntent.putExtra(PlaylistExpandedExtras.PLAYLIST_ID, resultPlaylist.id);

              sendBroadcast(broadcastIntent);
            }

            // Saving runs in the same job after EXPANDED has been broadcast, moving the status on
            // to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(resultPlaylist, fileName);
            }

          } else {
            // Reached when Resources was null or expand produced no playlist.
            saveStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }

        } else {
          saveStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        // SAVE writes currentPlaylist as it stands; savePlaylist records SAVING again and treats a
        // null playlist or file name as ERROR_SAVING.
        saveStatus(PlaylistStatus.SAVING);

        final Playlist playlist = Audio338555_PlaylistManager.currentPlaylist;
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, fileName);

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
   * reaches the job running in onHandleIntent instead of waiting behind it. The cancel intent is
   * still passed to super and queued, and onHandleIntent then does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf without a start id stops the service, even if other intents are still queued.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}

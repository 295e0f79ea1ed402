/*
 * Runs playlist work on the background thread of an IntentService. A LOAD intent reads a playlist
 * file and, if the file is recent enough, makes it the shared static current playlist. EXPAND
 * rebuilds that current playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. Each step stores a PlaylistStatus in SharedPreferences, so readStatus and
 * the is* checks can see progress from any context, and each outcome goes out as a broadcast.
 * Expand and save use whatever currentPlaylist holds, so a LOAD or a setCurrentPlaylist call must
 * come first. CANCEL is caught in onStartCommand on the main thread, which sets volatile flags
 * that onHandleIntent checks after each long step.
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

public class Audio229128_PlaylistManager extends IntentService
{
  /**
   * Preferences file holding the last status under KEY_STATUS. setStatus writes it and readStatus
   * reads it, so a caller needs only a Context, not the service instance.
   */
  private static final String PREFS_NAME = "com.brametia.scaryringtonestodays.Audio229128.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  /**
   * Intent actions dispatched in onHandleIntent. ACTION_CANCEL is acted on in onStartCommand
   * instead, before the intent reaches the worker queue.
   */
  private static final String ACTION_LOAD = "com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.action.CANCEL";

  /**
   * Result broadcasts, each sent with CATEGORY_DEFAULT. ERROR carries EXTRA_STATUS, plus the
   * filename or playlist ID when known.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = "com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.broadcast.ERROR";

  /**
   * Extra keys read from incoming intents and written to outgoing broadcasts.
   */
  private static final String EXTRA_FILENAME = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static, so the playlist outlives each service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist. Here it is replaced only after a successful load or
   * expansion.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread. fileTask holds the loader of the latest load or save.
   */
  private volatile Playlist.PlaylistLoader    fileTask   = null;
  private volatile Playlist.PlaylistExpander  expandTask = null;
  private volatile PlaylistStatus    status     = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent and not cleared anywhere in this class. Every later LOAD or EXPAND
   * handled by the same instance therefore reports itself cancelled, while a new instance starts
   * with false.
   */
  private volatile boolean           cancelRequested = false;

  public Audio229128_PlaylistManager()
  {
    super("Audio229128_PlaylistManager");
  }

  /**
   * Get the playlist that is currently loaded
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * This loads a playlist from file and returns an in-memory version
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Returns null on every path except a fresh read. The status written here tells callers why:
    // NOT_FOUND, ERROR_LOADING or STALE, or unchanged when the loader was cancelled without
    // failing.
    Playlist playlist = null;

    fileTask = new Playlist.PlaylistLoader();
    if (fileTask != null)
    {
      try
      {
        long playlistAge=0;

        // The clock is read before open(), so time spent opening the file does not count toward
        // its age.
        long now=System.currentTimeMillis();

        fileTask.open(this, filename);

        if ( fileTask.isCancelled() || fileTask.hasFailed() )
        {
          //cancelled or failed: nothing to read
          if (fileTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else
        {
          playlistAge = now - fileTask.timestamp;
          // && binds tighter than ||, so a maxAgeMillis of zero or less turns the check off;
          // otherwise the age must lie in [0, maxAgeMillis]. With the default of 86,400,000 ms, a
          // file stamped two hours ago (age 7,200,000) is read and one stamped 25 hours ago is
          // STALE. A future timestamp gives a negative age and is STALE too.
          if ((maxAgeMillis <= 0) || (playlistAge >= 0) && (playlistAge <= maxAgeMillis))
          {
            playlist = fileTask.read(this);

            setStatus(PlaylistStatus.FRESH);
          }
          else
          {
            //File is older than the allowed age
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so this catch must stay above the
        // general one for NOT_FOUND to be reported instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Read current status from Shared Preferences as stored by the intent-service.
   * Status may have changed since last read.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx)
  {
    // UNKNOWN is returned when nothing has been stored yet, as before this service has handled any
    // intent.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains(KEY_STATUS) == true)
      {
        String name = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        // constant.
        status = PlaylistStatus.valueOf(name);
      }
    }

    return status;
  }

  /**
   * Sets the in-memory "current playlist" to whatever is loaded.
   */
  static void setCurrentPlaylist(Playlist loadedPlaylist)
  {
    currentPlaylist = loadedPlaylist;
  }

  /**
   * This saves a playlist out to persistent storage ("file")
   */
  private void savePlaylist(Playlist savePlaylist, String filename)
  {
    boolean error = false;

    // A null playlist or a null or empty filename skips the write and falls through to
    // ERROR_SAVING and an error broadcast.
    if ( (savePlaylist != null) && (filename != null) && ("".equals(filename) == false) )
    {
      setStatus(PlaylistStatus.SAVING);

      // The saver is kept in fileTask so onDestroy can see it. Because the status is SAVING by
      // then, onDestroy leaves it running.
      fileTask = new Playlist.PlaylistLoader(savePlaylist);

      if (fileTask == null)
      {
        return;
      }

      try
      {
        fileTask.save(this, filename);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        error = true;
      }

      // Only a save that threw no IOException reaches SAVED and the SAVED broadcast carrying the
      // filename.
      if (error == false)
      {
        setStatus(PlaylistStatus.SAVED);

        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(resultIntent);
      }
    }
    else
    {
      error = true;
    }

    if (error == true)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename, null);
    }
  }

  /**
   * Sets the current status of the intent-service, including writing it to persistent storage
   * (Shared Preferences) so any Context can read it
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    // The field is set before the write so that broadcastError, which reads the field, reports the
    // new value.
    status = newStatus;

    SharedPreferences prefs =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(KEY_STATUS, newStatus.name());
        // commit() writes synchronously, holding the worker thread until the write is done.
        editor.commit();
      }
    }
  }

  /**
   * Sends a broadcast with an "ERROR" action, for others to listen to
   */
  private void broadcastError(String filename, String playlistID)
  {
    Intent resultIntent = new Intent();
    resultIntent.setAction(BROADCAST_ERROR);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers set the status before calling, so this extra says why the error happened, for
    // example CANCELLED_LOADING or ERROR_SAVING.
    resultIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      resultIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null)
    {
      resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    sendBroadcast(resultIntent);
  }

  /**
   * Checks if intent-service is "expanding" flag set
   */
  static boolean isExpanding(ContextWrapper ctx)
  {
    return (readStatus(ctx) == PlaylistStatus.EXPANDING);
  }

  /**
   * Checks if intent-service is "loading" flag set. Expanding also shows as loading.
   */
  static boolean isLoading(ContextWrapper ctx)
  {
    PlaylistStatus s = readStatus(ctx);
    // EXPANDING counts as loading here and as saving in isSaving, so any busy check also catches
    // an expansion.
    return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
  }

  /**
   * Checks if intent-service is "saving" flag set. Expanding also shows as saving.
   */
  static boolean isSaving(ContextWrapper ctx)
  {
    PlaylistStatus s = readStatus(ctx);
    // Reads the persisted value, so SAVING or EXPANDING is still reported after the service stops
    // if no later status was written.
    return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A save is left running. A running or pending load is cancelled by setting its state
    // directly, and a running or pending expansion is cancelled through cancel().
    if (status != PlaylistStatus.SAVING)
    {
      //If saving a playlist file, don't stop it!
      if ( (fileTask != null) &&
          ((fileTask.isRunning()) || (fileTask.isPending())) )
      {
        fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if ( (expandTask != null) &&
         ( (expandTask.isRunning()) || (expandTask.isPending()) ) )
    {
      expandTask.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if ((intent != null) == false)
    {
      //nothing to do
      return;
    }

    String intentAction = intent.getAction();

    if (ACTION_LOAD.equals(intentAction))
    {
      Playlist loadedPlaylist = null;

      // LOADING is stored first so isLoading reports true while the file is read; loadPlaylist
      // then overwrites it.
      setStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra(EXTRA_FILENAME);

      // 24*60*60*1000 = 86,400,000 ms is used when the intent has no max-age extra. An explicit
      // value of zero or less disables the age check in loadPlaylist.
      final long MAX_FILE_AGE_MILLISEC = 24*60*60*1000L; //24 hours in milliseconds
      long maxAgeMillis =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_FILE_AGE_MILLISEC);

      // A null or empty filename is rejected as ERROR_LOADING without touching currentPlaylist.
      if ( (filename != null) && ("".equals(filename) == false) )
      {
        loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

        // This check runs after loading, so a cancel that arrives mid-read still discards the
        // result. A cancelled expandTask left from an earlier EXPAND intent in this instance also
        // counts here.
        if ( (cancelRequested == true) || //receiving a cancel condition?
             ((fileTask != null) && (fileTask.isCancelled())) ||   //file loading task exists and cancelled?
             ((expandTask != null) && (expandTask.isCancelled())) ) //expanding task exists and cancelled?
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);

          broadcastError(filename, null);

          return;
        }

        if (loadedPlaylist != null)
        {
          // Make the loaded playlist the current one
          if (loadedPlaylist != null)
          {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // currentPlaylist is set before the LOADED broadcast so receivers can fetch it with
            // getCurrentPlaylist. The status stays FRESH, as loadPlaylist left it.
            currentPlaylist = loadedPlaylist;

            resultIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(resultIntent);
          }
        }
        else
        {
          //Failed to load
          Intent resultIntent = new Intent();
          resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the reason stored by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING.
          resultIntent.putExtra(EXTRA_STATUS, status.name());
          resultIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(resultIntent);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_LOADING);

        broadcastError(filename, null);
      }
    }
    else if (ACTION_EXPAND.equals(intentAction))
    {
      Playlist processedPlaylist = null;
      String expansionPlaylistID = null;

      // EXPANDING is stored before any check, so isLoading, isSaving and isExpanding all report
      // true until the outcome is written.
      setStatus(PlaylistStatus.EXPANDING);

      // With no current playlist the expansion fails at once with ERROR_EXPANDING and a null
      // playlist ID.
      if (currentPlaylist != null)
      {
        expansionPlaylistID = currentPlaylist.id;

        // Each ID defaults to 0 when missing. Resources.getStringArray throws
        // Resources.NotFoundException for an ID with no array, and nothing here catches it.
        int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A save follows only when the flag is set and the filename is not empty. A missing
        // filename passes this test, and savePlaylist then reports ERROR_SAVING.
        boolean needSave =("".equals(filename) == false) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // A cancel received by this point stops the work before any resource is read.
        if (cancelRequested == true)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);

          broadcastError(null, currentPlaylist.id);
          return;
        }
        else if (currentPlaylist != null)
        {
          Resources res = getResources();
          if (res != null)
          {
            // The expander starts from the current playlist's ID and title. The four arrays read
            // below are passed to expand().
            expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
            if (expandTask != null)
            {
              String[] files = res.getStringArray(filesResID);
              String[] titles = res.getStringArray(titlesResID);
              String[] descriptions = res.getStringArray(descResID);
              String[] types = res.getStringArray(typesResID);

              if (expandTask != null)
              {
                //Since we already have the loaded playlist, copy over its folder, modes, etc.,
                //before expanding it
                expandTask.folder = currentPlaylist.folder;
                // These fields are set before expand() so the expanded playlist keeps the loaded
                // playlist's folder, source and repeat and shuffle modes.
                expandTask.source = currentPlaylist.source;
                expandTask.shuffleMode = currentPlaylist.shuffleMode;
                expandTask.repeatMode = currentPlaylist.repeatMode;
              }

              // The result of expand() is built into the new playlist, which is not yet made
              // current.
              Playlist expandedPlaylist =
                  expandTask.expand(files, titles, descriptions, types).build();

              processedPlaylist = expandedPlaylist;
            }
          }
        } //end of have a current playlist

        // Checked after expand() returns, so a cancel during expansion discards the result and
        // leaves currentPlaylist unchanged.
        if ( (expandTask != null) && (expandTask.isCancelled()) )
        {
          //Task exists and cancelled?

          setStatus(PlaylistStatus.CANCELLED_EXPANDING);

          //broadcast cancel flag
          broadcastError(null, expansionPlaylistID);

          return;
        }

        if (processedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);

          if (processedPlaylist != null)
          {
            //Create expanded event
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The broadcast carries the new playlist's ID. The error broadcasts use
            // expansionPlaylistID, taken from the playlist as it was before expansion.
            currentPlaylist = processedPlaylist;   //Make expanded playlist the current one
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, processedPlaylist.id);
            sendBroadcast(resultIntent);
          }

          // The save runs after the EXPANDED broadcast, so the status moves EXPANDED, SAVING, then
          // SAVED or ERROR_SAVING.
          if (needSave == true)
          {
            savePlaylist(processedPlaylist, filename);
          }
        }
        else
        {
          //Failed to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, expansionPlaylistID);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);

        broadcastError(null, expansionPlaylistID);
      }

    }
    else if (ACTION_SAVE.equals(intentAction))
    {
      // savePlaylist sets SAVING again on a valid request. A null current playlist or a missing
      // filename ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);

      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
    else if (ACTION_CANCEL.equals(intentAction))
    {
      //handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as each start request arrives. A cancel therefore takes effect while
    // onHandleIntent may still be busy with earlier work, instead of waiting in the queue behind
    // it.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelRequested = true;
      if (fileTask != null)
      {
        fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expandTask != null)
      {
        expandTask.cancel();
      }

      //Stop this task, because it does not do anything else
      stopSelf();
    }

    // stopSelf() above asks the system to stop the service, which leads to onDestroy. The cancel
    // intent is still handed to super, and onHandleIntent does nothing for ACTION_CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

}

/*
 * Background IntentService that loads, expands and saves one shared playlist, driven by LOAD,
 * EXPAND and SAVE intent actions and stopped by a CANCEL action. Each step records its progress as
 * a PlaylistStatus, both in a volatile field and in SharedPreferences, so other components can
 * query it through the static getStatus, isLoading, isExpanding and isSaving helpers. Results go
 * out as broadcasts: LOADED, EXPANDED and SAVED carry the file name or playlist id, and NOT_LOADED
 * and ERROR carry the status name. The playlist lives in a static field shared through getPlaylist
 * and setPlaylist, and EXPAND and SAVE work on whatever it holds, so a load or a setPlaylist call
 * must come first.
 */
package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio338544_PlaylistManager extends IntentService
{
  /**
   * Process-wide playlist. It is written by a successful load or expansion and by setPlaylist, and
   * read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
   * uses this loader on the worker thread.
   */
  private volatile Playlist.PlaylistLoader storage;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and never reset in this class. Once set, every later LOAD and EXPAND on
   * this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio338544_PlaylistManager()
  {
    super("Audio338544_PlaylistManager");
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Opens the named playlist file and checks its stored timestamp against paramLong milliseconds.
   * It reads the contents only if they are fresh enough. It returns null for stale, missing,
   * failed or cancelled loads, with status STALE, NOT_FOUND or ERROR_LOADING set to match.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.storage = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.storage != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.storage.open(this, paramString);
        if ((!this.storage.isCancelled()) && (!this.storage.hasFailed()))
        {
          // Age is now minus the stored timestamp; a negative age means a time in the
          // future and is also treated as stale.
          long l2 = l1 - this.storage.timestamp;
          // a maximum age of zero or less accepts a playlist of any age
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            // Example: with the default limit of 86400000 ms, a file stamped 25 hours ago has an
            // age of 90000000 ms and ends here as STALE without its contents being read.
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // The contents are read only after the age check passes.
          localPlaylist = this.storage.read(this);
          setStatus(PlaylistStatus.FRESH);
          return localPlaylist;
        }
        else if (this.storage.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        // A cancelled load returns null without setting a status, so the earlier status remains;
        // a failed load sets ERROR_LOADING first.
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // A missing file is reported as NOT_FOUND, kept apart from other read errors, and the
        // method then returns null.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Reads the persisted status, so any component can see the service's progress; it returns
   * UNKNOWN when nothing is stored. Enum valueOf throws IllegalArgumentException if the stored
   * text names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.brametia.scaryringtonestodays.Audio338544.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static void setPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * Saves the playlist under the given name and broadcasts PLAYLIST_SAVED. A null playlist, a null
   * or empty name, or an IOException sets ERROR_SAVING instead and broadcasts ERROR with the name.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.storage = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.storage == null)
        return;
      try
      {
        this.storage.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent2 = new Intent();
        localIntent2.setAction("com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent2.addCategory("android.intent.category.DEFAULT");
        localIntent2.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", paramString);
        sendBroadcast(localIntent2);
        // Returning here keeps the success path away from the error status below.
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Commit writes synchronously, so getStatus sees the new value before any broadcast that
   * follows.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.brametia.scaryringtonestodays.Audio338544.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Callers set the status first, because this broadcast reports the current status name so
   * receivers can tell which step failed.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    sendBroadcast(localIntent);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as busy for both isLoading and isSaving.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A running or pending loader is cancelled unless the status is SAVING, so a save in progress
    // is not interrupted. A running or pending expander is cancelled whatever the status.
    if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isRunning()) || (this.storage.isPending())))
      this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
        // Without this extra, a playlist older than 86400000 ms, which is 24 hours, counts as
        // stale.
        long l = paramIntent.getLongExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 == null) || ("".equals(str2)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str2, null);
          return;
        }
        Playlist localPlaylist2 = loadPlaylist(str2, l);
        // The cancel check runs before the null check, so a cancelled load reports
        // CANCELLED_LOADING rather than NOT_LOADED. This includes an expander left cancelled by an
        // earlier request.
        if ((this.cancelled) || ((this.storage != null) && (this.storage.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        // The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
        // ERROR_LOADING, so receivers can tell these cases apart.
        if (localPlaylist2 == null)
        {
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          localIntent2.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", this.status.name());
          localIntent2.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", str2);
          sendBroadcast(localIntent2);
          return;
        }
        if (localPlaylist2 != null)
        {
          Intent localIntent1 = new Intent();
          localIntent1.setAction("com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent1.addCategory("android.intent.category.DEFAULT");
          // The shared playlist is replaced before the broadcast, so receivers that call
          // getPlaylist get the new one.
          currentPlaylist = localPlaylist2;
          localIntent1.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", str2);
          sendBroadcast(localIntent1);
        }
        return;
      }
      if ("com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist3 = currentPlaylist;
        if (localPlaylist3 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The source id is kept so that error broadcasts can name the playlist that failed to
        // expand.
        String str3 = localPlaylist3.id;
        int i = paramIntent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str4 = paramIntent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
        boolean bool2 = false;
        // Saving afterwards needs the flag and a name that is not the empty string. A null name
        // passes this test, then savePlaylist rejects it with ERROR_SAVING.
        if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          bool2 = true;
        Playlist localPlaylist1 = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist3.id);
          return;
        }
        else if (localPlaylist3 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist3.id, localPlaylist3.title);
            if (this.expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistExpander localPlaylistExpander = this.expander;
              // Folder, source, shuffle and repeat settings are copied from the source, so the
              // expanded playlist keeps them.
              localPlaylistExpander.folder = localPlaylist3.folder;
              localPlaylistExpander.source = localPlaylist3.source;
              localPlaylistExpander.shuffleMode = localPlaylist3.shuffleMode;
              localPlaylistExpander.repeatMode = localPlaylist3.repeatMode;
              // Builds a new playlist from the four resource arrays named by the intent: files,
              // titles, descriptions and track types.
              localPlaylist1 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        // A CANCEL that arrives during expansion is caught here, after the work ends, and any
        // result is dropped.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str3);
          return;
        }
        if (localPlaylist1 != null)
        {
          // EXPANDED is set before the optional save, which then moves the status on to SAVING,
          // and then to SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          if (localPlaylist1 != null)
          {
            Intent localIntent3 = new Intent();
            localIntent3.setAction("com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent3.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist1;
            localIntent3.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
            sendBroadcast(localIntent3);
          }
          if (bool2)
            savePlaylist(localPlaylist1, str4);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str3);
        }
        return;
      }
      if ("com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; if there is none, savePlaylist ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME"));
      }
      // the cancel action is handled in onStartCommand
    }
  }

  /**
   * CANCEL is handled here because this method runs on the main thread as each intent arrives.
   * onHandleIntent handles intents one at a time and would only reach CANCEL after the current
   * work. This flags the work, cancels any loader and expander, and stops the service.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.storage != null)
        this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued, but onHandleIntent matches no action for it and ignores
    // it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}

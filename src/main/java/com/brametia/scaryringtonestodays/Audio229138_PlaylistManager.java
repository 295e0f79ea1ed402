/*
 * Handles LOAD, EXPAND, SAVE and CANCEL intents for playlists, one at a time on the IntentService
 * worker thread, using its own preferences file and its own broadcast actions. Loading reads a
 * playlist file and rejects it when it is older than an age limit. Expansion rebuilds the current
 * playlist from four string-array resources and may save the result. Every step writes a
 * PlaylistStatus to a field and to preferences, which the static query helpers read back, and
 * outcomes go out as default-category broadcasts. The static currentPlaylist is filled by LOAD,
 * EXPAND or setCurrentPlaylist and is read by EXPAND and SAVE, while CANCEL is handled in
 * onStartCommand by flagging the active loader and expander.
 */
package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio229138_PlaylistManager extends IntentService {

     /**
      * Volatile because the main thread marks this loader cancelled in onStartCommand and
      * onDestroy while the worker thread may be running it.
      */
     private volatile Playlist.PlaylistLoader store;
     private volatile Playlist.PlaylistExpander expander;
     /**
      * Last status set, which the error and not-loaded broadcasts report as their reason.
      */
     private volatile PlaylistStatus status;
     /**
      * Static: holds the playlist across service instances, since an IntentService may be
      * destroyed once its queue is empty.
      */
     private static Playlist currentPlaylist;
     /**
      * Becomes true on CANCEL and stays true for this instance, so any later LOAD or EXPAND it
      * handles ends as cancelled.
      */
     private volatile boolean cancelRequested;
     public Audio229138_PlaylistManager() {
          super("Audio229138_PlaylistManager");
          status = PlaylistStatus.UNKNOWN;
     }

     static Playlist getCurrentPlaylist() {
          return currentPlaylist;
     }

     /**
      * Returns null on cancel, loader failure, a stale file, a missing file or an I/O error; all
      * but a cancel record a status here.
      */
     private Playlist loadPlaylist(String fileName, long maxAge) {
          Playlist playlist = null;
          // Each load gets its own loader in store, so a cancel applies to the load now running.
          store = new Playlist.PlaylistLoader();
          if (store != null) {
               try {
                    final long now = System.currentTimeMillis();
                    store.open(this, fileName);
                    // A cancelled loader returns null without recording a status, which leaves
                    // onHandleIntent to report CANCELLED_LOADING.
                    if (store.isCancelled() || store.hasFailed()) {
                         if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                         return null;
                    }
                    // Example: a file saved 2 hours before now has age 7,200,000 ms, which is
                    // within the default 86,400,000 and is accepted; an age of -1 from a future
                    // timestamp is treated as STALE.
                    final long age = now - store.timestamp;
                    if (maxAge > 0) {
                         if ((age < 0) || (age > maxAge)) {
                              setStatus(PlaylistStatus.STALE);
                              return null;
                         }
                    }
                    // The file is read in full only once it has passed the cancel, failure and age
                    // checks.
                    playlist = store.read(this);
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
      * Returns UNKNOWN when no status was ever stored in this class's preferences file, otherwise
      * the stored name turned back into a constant.
      */
     static PlaylistStatus readStatus(ContextWrapper context) {
          PlaylistStatus status = PlaylistStatus.UNKNOWN;
          final SharedPreferences prefs = context.getSharedPreferences("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager",
               Context.MODE_PRIVATE);
          if (prefs != null) {
               if (prefs.contains("STATUS")) {
                    String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                    status = PlaylistStatus.valueOf(statusName);
               }
          }
          return status;
     }

     static void setCurrentPlaylist(final Playlist playlist) {
          currentPlaylist = playlist;
     }

     private void savePlaylist(final Playlist playlist, final String fileName) {
          // Rejects a null playlist or a missing file name with ERROR_SAVING before any loader is
          // made.
          if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(fileName, null);
               return;
          }
          setStatus(PlaylistStatus.SAVING);
          // The loader is put in store while status is SAVING, which makes onDestroy skip
          // cancelling it.
          store = new Playlist.PlaylistLoader(playlist);
          if (store != null) {
               try {
                    store.save(this, fileName);
                    // The status is final before PLAYLIST_SAVED goes out, so receivers that poll
                    // readStatus agree with the broadcast.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent i = new Intent();
                    i.setAction("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(i);
               } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
               }
          }

     }

     /**
      * Each change is written synchronously with commit, so pollers in other components see it as
      * soon as this method returns.
      */
     private void setStatus(PlaylistStatus status) {
          this.status = status;
          final SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager",
                                                               Context.MODE_PRIVATE);
          if (prefs != null) {
               final SharedPreferences.Editor editor = prefs.edit();
               if (editor != null) {
                    editor.putString("STATUS", status.name());
                    editor.commit();
               }
          }
     }

     /**
      * Broadcasts ERROR with whatever status was set last, adding the file-name and playlist-id
      * extras only when they are given.
      */
     private void broadcastError(final String fileName, final String playlistId) {
          final Intent i = new Intent();
          i.setAction("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.broadcast.ERROR");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
          if (fileName != null) {
               i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", fileName);
          }
          if (playlistId != null) {
               i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlistId);
          }
          sendBroadcast(i);
     }

     static boolean isExpanding(final ContextWrapper context) {
          final PlaylistStatus st = readStatus(context);
          return st == PlaylistStatus.EXPANDING;
     }

     static boolean isLoading(final ContextWrapper context) {
          final PlaylistStatus st = readStatus(context);
          // True for EXPANDING as well as LOADING; isSaving also includes EXPANDING.
          return (st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING);
     }

     static boolean isSaving(final ContextWrapper context) {
          final PlaylistStatus st = readStatus(context);
          return (st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING);
     }

     @Override
     public void onCreate() {
          super.onCreate();
     }

     @Override
     public void onDestroy() {
          // While the status is SAVING an in-progress write runs to the end; otherwise a load that
          // is still running or pending is marked cancelled.
          if (status != PlaylistStatus.SAVING) {
               if ((store != null) && (store.isRunning() || store.isPending())) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
               }
          }
          if ((expander != null) && (expander.isRunning() || expander.isPending())) {
               expander.cancel();
          }
          super.onDestroy();
     }

     @Override
     protected void onHandleIntent(Intent intent) {
          if (intent == null) {
               return;
          }
          final String action = intent.getAction();
          if ("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.action.LOAD".equals(action)) {
               setStatus(PlaylistStatus.LOADING);
               // Load playlist
               final String path = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
               // Defaults to one day when the intent sets no age limit; a value of zero or less
               // disables the age check in loadPlaylist.
               final long maxAge = intent.getLongExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                       DateUtils.DAY_IN_MILLIS);
               // A null or empty path is reported as ERROR_LOADING without touching the file
               // system.
               if ((path == null) || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                    return;
               }
               // Load playlist, as long as load hasn't been canceled
               final Playlist playlist = loadPlaylist(path, maxAge);
               // Checks for cancellation after the load returns, since the cancel arrives on
               // another thread; a cancelled load is reported as CANCELLED_LOADING even if
               // loadPlaylist had returned a playlist.
               if (cancelRequested ||
                   ((store != null) && store.isCancelled()) ||
                   ((expander != null) && expander.isCancelled()))
               {
                    // Cancelled somewhere along the road
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(path, null);
                    return;
               }
               // Reached only for a failure that is not a cancel, and the broadcast then carries
               // the reason loadPlaylist recorded.
               if (playlist == null) {
                    // Signal failure only if there was no explicit cancellation
                    final Intent i = new Intent();
                    i.setAction("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist last set, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", path);
                    sendBroadcast(i);
                    return;
               }
               // Inform client that playlist was loaded
               if (playlist != null) {
                    final Intent i = new Intent();
                    i.setAction("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The new playlist is published before PLAYLIST_LOADED, so receivers can read
                    // it straight away.
                    currentPlaylist = playlist;
                    i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", path);
                    sendBroadcast(i);
               }
          } else if ("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.action.EXPAND".equals(action)) {
               setStatus(PlaylistStatus.EXPANDING);
               // Only the current playlist is expanded
               Playlist playlist = null;
               // A local copy guards against setCurrentPlaylist swapping the playlist during
               // expansion.
               Playlist current = currentPlaylist;
               if (current != null) {
                    String pid = current.id;
                    // Expand playlist from resources
                    final int filesId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String path = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
                    // With the save flag set, a null path does not block saving here; savePlaylist
                    // then records ERROR_SAVING.
                    final boolean save = !"".equals(path) &&
                                         intent.getBooleanExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelRequested) {
                         // Playlist expansion was already cancelled
                         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         broadcastError(null, current.id);
                         return;
                    } else if (current != null) {
                         final Resources res = getResources();
                         if (res != null) {
                              // Assigned to the field before expanding so onStartCommand can
                              // cancel this expander.
                              expander = new Playlist.PlaylistExpander(current.id, current.title);
                              if (expander != null) {
                                   final String[] filenames = res.getStringArray(filesId);
                                   final String[] titles = res.getStringArray(titlesId);
                                   final String[] descriptions = res.getStringArray(descriptionsId);
                                   final String[] types = res.getStringArray(trackTypesId);
                                   // The rebuilt playlist takes its folder, source, shuffle and
                                   // repeat settings from the current one.
                                   expander.folder = current.folder;
                                   expander.source = current.source;
                                   expander.shuffleMode = current.shuffleMode;
                                   expander.repeatMode = current.repeatMode;
                                   playlist = expander.expand(filenames,
                                                         titles,
                                                         descriptions,
                                                         types).
                                              build();
                              }
                         }
                    }

                    // A cancelled expander is reported as CANCELLED_EXPANDING with the original
                    // playlist id, and currentPlaylist is not replaced.
                    if ((expander != null) && expander.isCancelled()) {
                         // Expansion cancelled somewhere along the road
                         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         broadcastError(null, pid);
                         return;
                    }
                    if (playlist != null) {
                         // After EXPANDED the expanded playlist becomes current and
                         // PLAYLIST_EXPANDED is sent before any save, so the save writes that new
                         // playlist.
                         setStatus(PlaylistStatus.EXPANDED);
                         // Inform client that playlist was expanded
                         if (playlist != null) {
                              final Intent i = new Intent();
                              i.setAction("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                              i.addCategory(Intent.CATEGORY_DEFAULT);
                              currentPlaylist = playlist;
                              i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                              sendBroadcast(i);
                         }
                         if (save) {
                              savePlaylist(playlist, path);
                         }
                    } else {
                         setStatus(PlaylistStatus.ERROR_EXPANDING);
                         broadcastError(null, pid);
                    }
               } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
               }
          } else if ("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.action.SAVE".equals(action)) {
               // The SAVE action saves whatever currentPlaylist holds, and savePlaylist reports
               // ERROR_SAVING when it is null.
               setStatus(PlaylistStatus.SAVING);
               final String path = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
               savePlaylist(currentPlaylist, path);
          } else if ("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.action.CANCEL".equals(action)) {
               // Cancellation is handled in onStartCommand
          }
     }

     @Override
     public int onStartCommand(final Intent intent, final int flags, final int startId) {
          // Handled here on the main thread, not in onHandleIntent, so a CANCEL reaches a load or
          // expansion already running on the worker; stopSelf then asks the system to stop the
          // service.
          if ((intent != null) &&
              "com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.action.CANCEL".equals(intent.getAction()))
          {
               // Cancel playlist load / expansion
               cancelRequested = true;
               if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
               }
               if (expander != null) {
                    expander.cancel();
               }
               stopSelf();
          }
          return super.onStartCommand(intent, flags, startId);
     }
}

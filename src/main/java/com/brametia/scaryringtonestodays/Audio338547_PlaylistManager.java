/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through broadcasts. A LOAD reads a stored playlist through a PlaylistLoader
 * and rejects it when it is older than a maximum age. An EXPAND builds a new playlist from the
 * shared current playlist plus four string-array resources, and can save it afterwards. A SAVE
 * writes the current playlist to a file. Each step's status is written to SharedPreferences, so
 * the static isLoading, isExpanding and isSaving checks can read it from any context, and a CANCEL
 * is acted on in onStartCommand on the main thread by flagging the loader and expander the worker
 * is using.
 */
package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio338547_PlaylistManager extends IntentService
{

   /**
    * Key under which setStatus writes and getStatus reads the status name; both use the same
    * preferences file name, which must stay identical in the two places.
    */
   private static final String STATUS_PREFS_KEY = "STATUS";

   /**
    * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand, and onHandleIntent
    * then does nothing with it.
    */
   public static final String ACTION_LOAD = "com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.action.LOAD";
   public static final String ACTION_EXPAND = "com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.action.EXPAND";
   public static final String ACTION_SAVE = "com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.action.SAVE";
   public static final String ACTION_CANCEL = "com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.action.CANCEL";

   /**
    * Request extras; FILENAME is also put on the outgoing saved, loaded, not-loaded and error
    * broadcasts.
    */
   public static final String EXTRA_FILENAME =
         "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_MAX_AGE_MS =
         "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_FILES_RES_ID =
         "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID =
         "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID =
         "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING =
         "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Broadcast actions, each sent with CATEGORY_DEFAULT, so receivers must match that category.
    */
   public static final String BROADCAST_ERROR =
         "com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.broadcast.ERROR";
   public static final String BROADCAST_PLAYLIST_LOADED =
         "com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED =
         "com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED =
         "com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED =
         "com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.broadcast.PLAYLIST_SAVED";
   /**
    * Extras on outgoing broadcasts: the status enum name and the id of the playlist concerned.
    */
   public static final String EXTRA_STATUS = "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID";

   /**
    * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
    * on the main thread to cancel work.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;

   /**
    * Holds the last value given to setStatus; broadcastError copies it into EXTRA_STATUS and
    * onDestroy reads it to avoid cancelling a save.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // gets saved to SharedPreferences
   /**
    * Set only by CANCEL and never cleared, so later LOAD and EXPAND requests handled by the same
    * instance report cancelled once they pass their input checks.
    */
   private volatile boolean cancelled = false;

   /**
    * Static, so it is shared by every caller: a successful LOAD or EXPAND replaces it, and EXPAND
    * and SAVE read it as their input.
    */
   private static Playlist currentPlaylist;

   static Playlist getCurrentPlaylist() {
      return Audio338547_PlaylistManager.currentPlaylist;
   }

   /**
    * Returns null on cancel, failure, stale or missing file; the reason is left in status, except
    * when the loader itself reports cancel, which sets no status here.
    */
   private Playlist loadPlaylist( String filename, long maxAgeMs ) {
      final Playlist result = null;

      this.loader = new Playlist.PlaylistLoader();

      if ( this.loader != null ) {
         try {

            // Taken before open, so the time spent opening the file does not count toward the
            // playlist's age.
            final long now = System.currentTimeMillis();

            this.loader.open( this, filename );

            // A failure caused by cancelling leaves status alone, so onHandleIntent's cancel check
            // can set CANCELLED_LOADING instead.
            if ( this.loader.hasFailed() && !this.loader.isCancelled() ) this.setStatus( PlaylistStatus.ERROR_LOADING );
            if ( this.loader.isCancelled() || this.loader.hasFailed() ) return result;

            final long ageOfPlaylist = now - this.loader.timestamp; // checks age of the stored playlist

            // A maxAgeMs of zero or less turns the age check off, and a negative age means the
            // stored timestamp lies after now. With maxAgeMs 86,400,000 and a playlist saved 25
            // hours ago, the age is 90,000,000 ms, so the result is STALE.
            if ( maxAgeMs > 0 && ( ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMs ) ) {
               this.setStatus( PlaylistStatus.STALE );
               return null;
            }

            // FRESH is set only after read returns; an IOException from read lands in the catch
            // below and gives ERROR_LOADING.
            final Playlist fresh = this.loader.read( this ); // now get the Playlist
            this.setStatus( PlaylistStatus.FRESH );
            return fresh;

         } catch ( final FileNotFoundException fnfe ) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // reported as NOT_FOUND.
            this.setStatus( PlaylistStatus.NOT_FOUND );
         } catch ( final IOException ioe ) {
            ioe.printStackTrace();
            this.setStatus( PlaylistStatus.ERROR_LOADING );
         }
      }

      return result;
   }

   /**
    * Returns UNKNOWN when no status has been stored yet. The stored string must be a
    * PlaylistStatus constant name, because valueOf throws IllegalArgumentException for any other
    * string.
    */
   static PlaylistStatus getStatus( ContextWrapper context ) {

      PlaylistStatus result = PlaylistStatus.UNKNOWN;

      final SharedPreferences prefs = context.getSharedPreferences( "com.brametia.scaryringtonestodays.Audio338547.PlaylistManager",
            Context.MODE_PRIVATE );
      if ( prefs != null ) {
         if ( prefs.contains( Audio338547_PlaylistManager.STATUS_PREFS_KEY ) ) {
            result = PlaylistStatus.valueOf( prefs.getString( Audio338547_PlaylistManager.STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name() ) );
         }
      }

      return result;
   }

   static void setCurrentPlaylist( Playlist currentPlaylist ) {
      Audio338547_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   /**
    * Fails straight to ERROR_SAVING and an error broadcast when there is no playlist or no file
    * name; a null filename is left out of that broadcast.
    */
   private void savePlaylist( Playlist playlist, String filename ) {

      if ( playlist == null || filename == null || "".equals( filename ) ) {
         this.setStatus( PlaylistStatus.ERROR_SAVING );
         this.broadcastError( filename, null );
         return;
      }

      // While status is SAVING, onDestroy leaves the loader running so the write is not cut short.
      this.setStatus( PlaylistStatus.SAVING );

      // Replaces the loader field, so a CANCEL arriving now targets the save loader.
      this.loader = new Playlist.PlaylistLoader( playlist );
      if ( this.loader == null ) return;

      try {
         this.loader.save( this, filename );
         this.setStatus( PlaylistStatus.SAVED );

         // Send broadcast that Playlist has been saved.
         final Intent intent = new Intent();
         intent.setAction( Audio338547_PlaylistManager.BROADCAST_PLAYLIST_SAVED );
         intent.addCategory( Intent.CATEGORY_DEFAULT );
         intent.putExtra( Audio338547_PlaylistManager.EXTRA_FILENAME, filename );
         this.sendBroadcast( intent );

         return;

      } catch ( final IOException ioe ) {
         ioe.printStackTrace();
      }

      // Reached only when save threw an IOException.
      this.setStatus( PlaylistStatus.ERROR_SAVING );
      this.broadcastError( filename, null );
   }

   /**
    * The volatile field is updated first, for broadcastError and onDestroy. commit then writes
    * synchronously on the calling thread, so a getStatus call made right afterwards sees the new
    * value.
    */
   private void setStatus( PlaylistStatus newStatus ) {
      this.status = newStatus;
      final SharedPreferences prefs = this.getSharedPreferences( "com.brametia.scaryringtonestodays.Audio338547.PlaylistManager",
            Context.MODE_PRIVATE );
      if ( prefs != null ) {
         final Editor prefsEdit = prefs.edit();
         if ( prefsEdit != null ) {
            prefsEdit.putString( Audio338547_PlaylistManager.STATUS_PREFS_KEY, newStatus.name() );
            prefsEdit.commit();
         }
      }

   }

   /**
    * EXTRA_STATUS carries the current status, so callers set the failure status before calling
    * this.
    */
   private void broadcastError( String filename, String playlistId ) {

      // Send broadcast that an error occurred.
      final Intent intent = new Intent();
      intent.setAction( Audio338547_PlaylistManager.BROADCAST_ERROR );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( Audio338547_PlaylistManager.EXTRA_STATUS, this.status.name() );
      if ( filename != null ) intent.putExtra( Audio338547_PlaylistManager.EXTRA_FILENAME, filename );
      if ( playlistId != null ) intent.putExtra( Audio338547_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );
      this.sendBroadcast( intent );
   }

   /**
    * Reads the persisted status, so it works from any context, not only this service instance.
    */
   static boolean isExpanding( ContextWrapper context ) {
      return Audio338547_PlaylistManager.getStatus( context ) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving.
    */
   static boolean isLoading( ContextWrapper context ) {
      final PlaylistStatus status = Audio338547_PlaylistManager.getStatus( context );
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving( ContextWrapper context ) {
      final PlaylistStatus status = Audio338547_PlaylistManager.getStatus( context );
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   public Audio338547_PlaylistManager() {
      // The name given to IntentService is used for its worker thread.
      super( "Audio338547_PlaylistManager" );
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // Cancelling the loader is skipped during a save; the expander is cancelled in every case.
      if ( this.status != PlaylistStatus.SAVING ) {
         if ( this.loader != null && ( this.loader.isRunning() || this.loader.isPending() ) ) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // interrupts loadPlaylist
         }
      }
      if ( this.expander != null && ( this.expander.isPending() || this.expander.isRunning() ) ) {
         this.expander.cancel(); // interrupts expanding
      }
      super.onDestroy();
   }

   /**
    * Handles the load, expand and save actions on the service's worker thread. A broadcast is sent to report the result.
    * 
    * Cancellation is requested through onStartCommand, which sets a flag that is checked here.
    */
   @Override
   protected void onHandleIntent( Intent intent ) {

      if ( intent == null ) return;

      final String action = intent.getAction();
      if ( Audio338547_PlaylistManager.ACTION_LOAD.equals( action ) ) {

         this.setStatus( PlaylistStatus.LOADING );
         final String filename = intent.getStringExtra( Audio338547_PlaylistManager.EXTRA_FILENAME );
         // The default is 24*60*60*1000 = 86,400,000 ms, which fits in an int, so the product does
         // not overflow before widening to long.
         final long maxAgeMs = intent.getLongExtra( Audio338547_PlaylistManager.EXTRA_MAX_AGE_MS, 24 * 60 * 60 * 1000 ); // default = 1 day

         if ( filename == null || "".equals( filename ) ) {
            this.setStatus( PlaylistStatus.ERROR_LOADING );
            this.broadcastError( filename, null );
            return;
         }

         final Playlist loadedPlaylist = this.loadPlaylist( filename, maxAgeMs );

         // Cancellation is checked before success, so a cancel that arrives after a playlist was
         // read still reports CANCELLED_LOADING and leaves the current playlist unchanged.
         if ( this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled() ) {
            this.setStatus( PlaylistStatus.CANCELLED_LOADING );
            this.broadcastError( filename, null );
            return;
         }

         if ( loadedPlaylist != null ) {

            // Success... Send broadcast that Playlist was loaded, and it's ready to use.
            Audio338547_PlaylistManager.setCurrentPlaylist( loadedPlaylist );

            if ( loadedPlaylist != null ) {
               final Intent loadedIntent = new Intent();
               loadedIntent.setAction( Audio338547_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
               loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
               loadedIntent.putExtra( Audio338547_PlaylistManager.EXTRA_FILENAME, filename );
               this.sendBroadcast( loadedIntent );
            }
            return;
         }

         // Send broadcast that playlist has not been loaded.
         final Intent notLoadedIntent = new Intent();
         // EXTRA_STATUS holds whatever loadPlaylist left in status, such as STALE, NOT_FOUND or
         // ERROR_LOADING.
         notLoadedIntent.setAction( Audio338547_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED );
         notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
         notLoadedIntent.putExtra( Audio338547_PlaylistManager.EXTRA_STATUS, this.status.name() );
         notLoadedIntent.putExtra( Audio338547_PlaylistManager.EXTRA_FILENAME, filename );
         this.sendBroadcast( notLoadedIntent );

      } else if ( Audio338547_PlaylistManager.ACTION_EXPAND.equals( action ) ) {

         this.setStatus( PlaylistStatus.EXPANDING );
         final Playlist currentPlaylist = Audio338547_PlaylistManager.getCurrentPlaylist();
         if ( currentPlaylist == null ) {
            this.setStatus( PlaylistStatus.ERROR_EXPANDING );
            this.broadcastError( null, null );
            return;
         }

         // The id is captured before expanding, so the error broadcasts name the playlist that was
         // being expanded.
         String playlistId = currentPlaylist.id;

         // Each id must name a string-array resource; getStringArray throws
         // Resources.NotFoundException for the default of 0.
         final int filesResourceId = intent.getIntExtra( Audio338547_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
         final int titlesResourceId = intent.getIntExtra( Audio338547_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );
         final int descriptionsResourceId = intent.getIntExtra( Audio338547_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
         final int trackTypesResourceId = intent.getIntExtra( Audio338547_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );
         final String filename = intent.getStringExtra( Audio338547_PlaylistManager.EXTRA_FILENAME );
         // An empty filename turns saving off. A null filename does not, and savePlaylist then
         // reports ERROR_SAVING after the expanded broadcast.
         final boolean savePlaylistAfter =
               "".equals( filename ) ? false : intent.getBooleanExtra( Audio338547_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false );

         Playlist expandedPlaylist = null;

         if ( this.cancelled ) {
            this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            this.broadcastError( null, currentPlaylist.id );
            return;

         } else if ( currentPlaylist != null ) {

            final Resources resources = this.getResources();
            if ( resources != null ) {

               // The expander is stored in the field before expand runs, so a CANCEL arriving
               // during expansion can reach it.
               this.expander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );
               if ( this.expander != null ) {

                  final String[] files = resources.getStringArray( filesResourceId );
                  final String[] titles = resources.getStringArray( titlesResourceId );
                  final String[] descriptions = resources.getStringArray( descriptionsResourceId );
                  final String[] trackTypes = resources.getStringArray( trackTypesResourceId );

                  // Copies these settings so the expanded playlist keeps the folder, source and
                  // play modes of the one it replaces.
                  this.expander.folder = currentPlaylist.folder;
                  this.expander.source = currentPlaylist.source;
                  this.expander.shuffleMode = currentPlaylist.shuffleMode;
                  this.expander.repeatMode = currentPlaylist.repeatMode;

                  expandedPlaylist = this.expander.expand( files, titles, descriptions, trackTypes )
                        .build();
               }
            }
         }

         // Cancellation wins over a built result, and the current playlist is then left as it was.
         if ( this.expander != null && this.expander.isCancelled() ) {
            this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            this.broadcastError( null, playlistId );
            return;

         } else {

            if ( expandedPlaylist != null ) {

               // Success... Send broadcast that Playlist was expanded, and it's ready to use.
               this.setStatus( PlaylistStatus.EXPANDED );
               // The shared playlist is replaced before the broadcast, so receivers that call
               // getCurrentPlaylist get the expanded one.
               Audio338547_PlaylistManager.setCurrentPlaylist( expandedPlaylist );

               if ( expandedPlaylist != null ) {
                  final Intent expandedIntent = new Intent();
                  expandedIntent.setAction( Audio338547_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
                  expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                  playlistId = expandedPlaylist.id;
                  expandedIntent.putExtra( Audio338547_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );
                  this.sendBroadcast( expandedIntent );
               }

               // Saving runs after the EXPANDED broadcast, so status then moves on to SAVING and
               // then SAVED or ERROR_SAVING.
               if ( savePlaylistAfter ) {
                  this.savePlaylist( expandedPlaylist, filename );
               }

            } else {
               this.setStatus( PlaylistStatus.ERROR_EXPANDING );
               this.broadcastError( null, playlistId );
            }
         }

         return;

      } else if ( Audio338547_PlaylistManager.ACTION_SAVE.equals( action ) ) {
         // With no current playlist, savePlaylist ends this in ERROR_SAVING.
         this.setStatus( PlaylistStatus.SAVING );
         final Playlist currentPlaylist = Audio338547_PlaylistManager.getCurrentPlaylist();
         final String filename = intent.getStringExtra( Audio338547_PlaylistManager.EXTRA_FILENAME );
         this.savePlaylist( currentPlaylist, filename );
         return;

      } else if ( Audio338547_PlaylistManager.ACTION_CANCEL.equals( action ) ) {
         // handled in onStartCommand
      }

   }

   @Override
   public int onStartCommand( Intent intent, int flags, int startId ) {
      // Runs on the main thread even while onHandleIntent is busy on the worker, so a cancel can
      // reach running work here. The super call still queues the intent, and onHandleIntent
      // ignores CANCEL.
      if ( intent != null ) {
         final String action = intent.getAction();
         if ( Audio338547_PlaylistManager.ACTION_CANCEL.equals( action ) ) {
            this.cancelled = true;
            if ( this.loader != null ) {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // interrupts loadPlaylist
            }
            if ( this.expander != null ) {
               this.expander.cancel(); // interrupts expanding
            }
            this.stopSelf();
         }
      }
      return super.onStartCommand( intent, flags, startId );
   }
}

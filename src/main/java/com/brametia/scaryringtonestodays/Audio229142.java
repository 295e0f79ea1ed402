/*
 * Drives a soundboard screen that lists audio tracks defined in resource arrays, plays them
 * through a bound AudioService, and lets the user set a track as ringtone, notification or alarm
 * sound through SetRingtoneService. The playlist is built in one of two ways: directly from the
 * arrays in onCreate, or, when Playlist.isExpandable says so, loaded from or expanded into a JSON
 * file by Audio229142_PlaylistManager, which answers through broadcasts handled by
 * PlaylistManagerReceiver. The service binding and three broadcast receivers are set up in onStart
 * and torn down in onStop. Playback is stopped when the user leaves, except across a rotation or
 * configuration change. Multi-step flows keep their progress in fields: pendingType and
 * pendingIndex carry a ringtone request through the write-settings screen and the storage
 * permission prompt, while pendingItem and pendingTask carry a track-info lookup from the progress
 * dialog to the info dialog.
 */
package com.brametia.scaryringtonestodays;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and updateAdapter passes it to
 * PlaylistAdapter as both the row click listener and the row context-menu listener, so row taps
 * arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio229142
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, 
PlaylistAdapter.ContextMenuListener   
{
   /**
    * Created and registered in onStart, then unregistered and nulled in onStop; the null check in
    * onStart keeps a second start from registering a second copy.
    */
   private SetRingtoneReceiver setRingtoneReceiver;
   /**
    * Looked up lazily by setStatusText and set back to null in onStop and after playTrack, so the
    * next status update finds the view again instead of keeping a stale reference.
    */
   private TextView titleText;
   /**
    * Looked up lazily by the position broadcast handler and by progressRunnable the first time
    * either needs it; both skip the time text while the lookup returns null.
    */
   private TextView timeCurrentText;
   /**
    * Position updates from the service and from progressRunnable are ignored while this is null;
    * onStop sets it to null.
    */
   private SeekBar seekBar;
   /**
    * Becomes true only in playerConnection.onServiceConnected and goes back to false on disconnect
    * or when onStop unbinds, so it reflects the real connection rather than the bind request.
    */
   private boolean serviceBound = false;
   /**
    * Set as soon as a bind is requested, before the connection callback arrives, so a second
    * onStart in between does not bind twice; onStop resets it along with serviceBound so the next
    * start binds again.
    */
   private boolean serviceStartRequested = false;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * True only when the activity is created without saved state; updateAdapter or the service
    * connection callback, whichever first sees both a playlist and a bound service, may start
    * track 0 and then clears it, so autoplay happens at most once per fresh launch.
    */
   private boolean autoPlayPending;
   /**
    * Decides in onCreateOptionsMenu whether the refresh action stays in the menu; it is saved in
    * the instance state so a recreated activity keeps the same menu while a background expand is
    * still running.
    */
   private boolean needRefreshAction;
   /**
    * True when the track resources describe a playlist that must be loaded or expanded by the
    * playlist manager instead of built directly; onStop saves the list and onRestart reloads it
    * only in that case.
    */
   private boolean playlistExpandable;
   /**
    * Records that the refresh animation was asked for before the refresh menu item existed;
    * onCreateOptionsMenu replays the request once the item is inflated, and the flag is kept in
    * the saved instance state.
    */
   private boolean startProgressPending;
   /**
    * Holds the inflated refresh action so its action view can be expanded and collapsed; it is
    * null whenever the menu has not been built or the refresh action was removed.
    */
   private MenuItem refreshItem;

 
   @Override
   public void onClick(View src)
   {
      // A null view is ignored; any view id not listed below also falls through without effect.
      if (src == null) 
      { 
         return; 
      }

      int ID = src.getId();

      if      (ID == R.id.play                ) { btnPlayClick(); }
      else if (ID == R.id.pause               ) { btnPauseClick(); }
      else if (ID == R.id.stop                ) { btnStopClick(); }
      else if (ID == R.id.prev                ) { btnPrevClick(); }
      else if (ID == R.id.next                ) { btnNextClick(); }
      else if (ID == R.id.indicator_shuffle   ) { btnShuffleClick(); }
      else if (ID == R.id.indicator_repeat    ) { btnRepeatClick(); }
   }


   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio229142_activity_title);
      
      // The list view and its layout manager are set up before either playlist path runs, because
      // updateAdapter and the scroll restore both use them.
      this.recyclerView 
         = (RecyclerView) this.findViewById
         (R.id.recycler);
      recyclerView.setHasFixedSize(true);
      this.layoutManager 
         = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // The value -1 marks the code as not yet resolved; the resolved value is later used to look
      // up the app name for share text.
      if (appCode == -1) 
      { 
         appCode = AppUtils.getAppIndex(this); 
      }

      // Becomes true when the saved state shows a track-info dialog was open or a lookup was in
      // progress, which forces the playlist reload below to use a maximum age of zero.
      boolean showingFromState = false;
      if (savedInstanceState != null) 
      {
         showingFromState 
            = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = showingFromState;
         lastBadHtml      
            = savedInstanceState.getString("LastBad7Html");
         // A restored pending item means a track-info lookup was interrupted by recreation, so it
         // counts the same as a visible info dialog.
         pendingItem 
            = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) 
            { showingFromState = true; }
         trackTitle       
            = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum       
            = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist      
            = savedInstanceState.getString("TrackInfoArtist");
         trackYear        
            = savedInstanceState.getString("TrackInfoYear");
         trackShoutcast   
            = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription 
            = savedInstanceState.getString("TrackInfoDescription");
         scrollY          
            = savedInstanceState.getInt("TrackInfoScrollY" ,0);
         statusText 
            = savedInstanceState.getString("StatusText");
         // Restored status text is pushed back into the title view right away so an error message
         // survives rotation.
         if (statusText != null) 
            { setStatusText(statusText); }
         startProgressPending 
            = savedInstanceState.getBoolean
            ( "StartProgressWhenActionReady"
            );
         needRefreshAction 
            = savedInstanceState.getBoolean
            ( "NeedRefreshAction"
            );
         playlistExpandable 
            = savedInstanceState.getBoolean
            ( "PlaylistIsExpandable"
            );
      }

      // Autoplay is armed only for a fresh launch; a recreation after rotation must not restart
      // playback.
      this.autoPlayPending 
        = savedInstanceState == null;

      // When the playlist manager is already loading or expanding, its result broadcast will
      // supply the playlist, so nothing is built here; otherwise this call decides which path
      // builds it.
      if (!Audio229142_PlaylistManager.isLoadingOrExpanding(this)) 
      {
         this.playlistExpandable 
            = Playlist.isExpandable
            ( this
            , R.array.Audio229142_track_types
            , R.array.Audio229142_track_files 
            );

         if (playlistExpandable)
         {
            this.needRefreshAction = true;
            // The age limit is handed to the manager with the load request: 0 when a dialog state
            // was restored, otherwise 86400000 ms, which is 24 hours. For a first launch with no
            // dialog open the limit is therefore 86400000.
            long maxAgeMillis 
               = showingTrackInfo || showingFromState 
               ? 0L 
               : 86400000L;
            loadPlaylistFile(maxAgeMillis);
         }
         else
         {
            // Non-expandable playlists are built synchronously from the four track resource arrays
            // under the asset folder named here, then shown at once through updateAdapter.
            Playlist.PlaylistExpander expander 
               = new Playlist.PlaylistExpander(this);

            expander.folder    
               = "Audio229142/playlist_711100_617121_229142";
            expander = expander.withResources
               ( this
               , R.array.Audio229142_track_files
               , R.array.Audio229142_track_titles
               , R.array.Audio229142_track_descriptions
               , R.array.Audio229142_track_types
               );

            expander.source    
               = Playlist.PlaylistSource.MANUAL;
            // getShuffleMode and getRepeatMode read the stored preferences, so the new list starts
            // with the modes the user chose earlier.
            expander.shuffleMode      
               = getShuffleMode();
            expander.repeatMode      
               = getRepeatMode();
            expander.className      
               = this.getClass().getName();
            playlist = expander.build();
            updateAdapter();
         }
      }
      else
      {
         // With the manager busy and no saved state, both flags are recomputed by a chained
         // assignment; after a recreation they already came from the bundle.
         if (savedInstanceState == null) 
         { 
            this.needRefreshAction 
               = this.playlistExpandable 
               = Playlist.isExpandable
               ( this
               , R.array.Audio229142_track_types
               , R.array.Audio229142_track_files 
               ); 
         }
         // Restarts the refresh spinner for an expand that outlived the previous activity
         // instance; if the menu is not built yet the request is remembered in
         // startProgressPending.
         if (Audio229142_PlaylistManager.isExpanding(this)) 
            { startRefreshAnimation(); }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner
         ( this
         , (LinearLayout) findViewById
         (R.id.contentAdLayout)
         );

      // The rotation at creation is remembered so onPause can tell a rotation from the user
      // actually leaving.
      Display display 
         = ((WindowManager) getSystemService(Context.WINDOW_SERVICE) )
         .getDefaultDisplay();
      if (display != null) 
         { lastRotation = display.getRotation(); }
   }

   /**
    * Hands the current playlist to the service and asks it to play the playlist's current index,
    * or index 0 when no playlist exists yet; nothing happens until the service is bound.
    */
   private void btnPlayClick()
   {
      if (audioService == null) 
      { 
         return; 
      }

      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      // Service actions are sent as start commands addressed to the service's own class, using the
      // action string the service reports for play.
      Intent intent 
         = new Intent
         ( audioService.getPlayAction()
         , null
         , this
         , audioService.getClass()
         );
      int indexToPlay
        = playlist != null 
        ? playlist.getCurrentIndex() 
        : 0;
      intent.putExtra
         ( "com.brametia.scaryringtonestodays.extra.TRACK_INDEX"
         , indexToPlay
         );
      intent.putExtra
         ( "com.brametia.scaryringtonestodays.extra.PLAYER_TYPE"
         , 1
         );
      startService(intent);

      getEventName();
      getActivityTitleForAnalytics();   
   }

   /**
    * Sends the service's pause action as a start command; does nothing while the service is
    * unbound.
    */
   private void btnPauseClick()
   {
      if (audioService == null) 
      { 
         return; 
      }

      Intent intent 
         = new Intent
         ( audioService.getPauseAction()
         , null
         , this
         , audioService.getClass()
         );
      startService(intent);
   }

   /**
    * Sends the service's stop action as a start command; it is also reused by the stop menu item
    * and by the lifecycle methods that stop playback.
    */
   private void btnStopClick()
   {
      if (audioService == null) 
      { 
         return; 
      }

      Intent intent 
         = new Intent
         ( audioService.getStopAction()
         , null
         , this
         , audioService.getClass()
         );
      startService(intent);
   }

   /**
    * Three cases: if the service is playing this playlist, the service moves back a track;
    * otherwise only the local current index moves and the list redraws, without starting playback;
    * with no playlist a toast reports the error.
    */
   private void btnPrevClick()
   {
      if (isPlaylistPlaying())
      {
         Intent intent 
            = new Intent
            ( audioService.getPrevAction()
            , null
            , this
            , audioService.getClass()
            );
         startService(intent);
      }
      else if (playlist != null)
      {
         playlist.previous();
         RecyclerView.Adapter adapter 
            = recyclerView.getAdapter();
         if (adapter != null) 
            { adapter.notifyDataSetChanged(); }
      }
      else
      {
         Toast.makeText
            ( this
            , R.string.error_no_playlist
            , Toast.LENGTH_LONG
            )
            .show();
      }
   }

   /**
    * Mirrors btnPrevClick, but the local fallback advances with AdvanceMode.MANUAL.
    */
   private void btnNextClick()
   {
      if (isPlaylistPlaying())
      {
         Intent intent 
            = new Intent
            ( audioService.getNextAction()
            , null
            , this
            , audioService.getClass()
            );
         startService(intent);
      }
      else if (playlist != null)
      {
         playlist.advance(Playlist.AdvanceMode.MANUAL);
         RecyclerView.Adapter adapter 
            = recyclerView.getAdapter();
         if (adapter != null) 
            { adapter.notifyDataSetChanged(); }
      }
      else
      {
         Toast.makeText
            ( this
            , R.string.error_no_playlist
            , Toast.LENGTH_LONG
            )
            .show();
      }
   }

   private void btnShuffleClick()
   {
      // Picks the opposite of the stored shuffle mode. getShuffleMode returns SEQUENTIAL, so the
      // value chosen here is SHUFFLE, with the matching message.
      Playlist.ShuffleMode shuffleMode
         = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL 
           ? Playlist.ShuffleMode.SHUFFLE 
           : Playlist.ShuffleMode.SEQUENTIAL;

      String msg = shuffleMode == Playlist.ShuffleMode.SHUFFLE 
                 ? getString(R.string.audio_shuffle_is_on ) 
                 : getString(R.string.audio_shuffle_is_off);
   }

   /**
    * Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
    * new state. For example, a stored ONE_TRACK becomes ALL_TRACKS and shows the repeating-all
    * message; any other value leaves the mode unchanged.
    */
   private void btnRepeatClick()
   {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      String msg = null;
      
      switch (repeatMode)
      {
         case OFF:
         {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            msg = getString(R.string.repeating_current_song);
            break;
         }
         case ONE_TRACK:
         {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            msg = getString(R.string.repeating_all_songs);
            break;
         }
         case ALL_TRACKS:
         {
            repeatMode = Playlist.RepeatMode.OFF;
            msg = getString(R.string.repeat_is_off);
            break;
         }
         default: { return; }
      }

      setRepeatMode(repeatMode, msg);
   }


    /**
       Checks if playlist is currently playing.
       The service may be playing a different playlist.
    */
   private boolean isPlaylistPlaying()
   {
      // False whenever the service is unbound or no playlist exists; otherwise the service's
      // playlist is compared with isSameAs rather than by reference.
      boolean isPlaying
         = audioService != null
         && playlist != null
         && playlist.isSameAs(audioService.getPlaylist());
      return isPlaying;
   }


   /**
    * Before Android 6.0 (API level M) the write-settings permission is granted at install time, so
    * the answer is true; from M on it is asked of Settings.System.canWrite.
    */
   private boolean canWriteSettings()
   {
      boolean canWriteSettings = true;
      if (Build.VERSION.SDK_INT 
         >= Build.VERSION_CODES.M
         )
      { 
         canWriteSettings 
            = Settings.System.canWrite(this);
      }
      return canWriteSettings;
   }


   /**
    * A missing TelephonyManager is treated as having phone service; only a device reporting
    * PHONE_TYPE_NONE returns false, and that hides the ringtone menu entry and blocks setting a
    * ringtone.
    */
   private boolean hasPhoneService()
   {
      TelephonyManager telephonyManager 
         = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null 
         || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }


   /**
    * The type and index are kept in fields so onActivityResult can resume the request after the
    * system settings screen returns. Only the positive button leaves them set; the negative
    * button, any other button or cancelling resets both to -1.
    */
   private void requestWriteSettingsPermission
   ( int type
   , int index
   )
   {
      this.pendingType  = type;
      this.pendingIndex = index;
      
      String prompt = getString
      (R.string.write_settings_permission_request);
      DialogInterface.OnClickListener okListener 
         = new DialogInterface.OnClickListener() 
      {
         @Override
         public void onClick(DialogInterface dialog, int which) 
         {
            switch (which) 
            {
               case DialogInterface.BUTTON_POSITIVE: 
               {
                  // Opens the system screen where the user grants this package permission to
                  // modify system settings; the result returns to onActivityResult under the
                  // request code matched there.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                  startActivityForResult
                     (intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                  break;
               }
               // This branch is reachable because showConfirmDialog attaches this same listener to
               // both the OK and Cancel buttons.
               case DialogInterface.BUTTON_NEGATIVE: 
               {
                  Audio229142.this.pendingType  = -1;
                  Audio229142.this.pendingIndex = -1;
                  break;
               }
               default: 
               {
                  Audio229142.this.pendingType  = -1;
                  Audio229142.this.pendingIndex = -1;
                  break;
               }
            }
         }
      };
      
      DialogInterface.OnCancelListener cancelListener 
         = new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface arg0) 
         {
            Audio229142.this.pendingType  = -1;
            Audio229142.this.pendingIndex = -1;
         }
      };

      showConfirmDialog
         ( prompt
         , okListener
         , cancelListener
         );   
   }


   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // On return from the write-settings screen the permission is checked again rather than
      // trusting the result code. If it is now granted and a request is still pending, the flow
      // continues to the storage permission step; otherwise the pending request is dropped.
      if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
      {
         if (canWriteSettings())
         {
            if (pendingType != -1 && pendingIndex != -1)
            {
               requestSaveWithPermission(pendingType, pendingIndex);
            }
         }
         else
         {
            pendingType  = -1;
            pendingIndex = -1;
         }
      }
      // The parent still receives every result, including the write-settings one handled above.
      super.onActivityResult(requestCode, resultCode, data);
   }


   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }


   /**
    * Request codes 1, 2 and 3 are the ringtone kinds that requestSaveWithPermission passes as
    * request codes: ringtone, notification and alarm. For example, code 2 granted sets
    * pendingIndex as the notification sound; a denial sets nothing.
    */
   @Override
   public void onRequestPermissionsResult
   ( int requestCode
   , String[] permissions
   , int[] grantResults
   )
   {
      switch (requestCode)
      {
         case 1:
         {
            if (grantResults.length > 0 
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               { startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE); }
            break;
         }
         case 2:
         {
            if (grantResults.length > 0 
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               { startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION); }
            break;
         }
         case 3:
         {
            if (grantResults.length > 0 
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               { startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM); }
            break;
         }
         default:
         {
            // Request codes other than 1 to 3 belong to the parent activity.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      // The pending request is cleared after any result, granted or not, so a later result cannot
      // reuse a stale index.
      pendingType  = -1;
      pendingIndex = -1;
   }


   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      // Loads the banner into the same container that onCreate fills once the parent signals a
      // delayed ad load.
      AdManager.loadBanner
         ( this
         , (LinearLayout) findViewById
         (R.id.contentAdLayout)
         );
   }


   /* O N   R E S U M E */

   @Override
   protected void onResume()
   { 
      super.onResume(); 
   }


   /* O N   P A U S E */

   @Override
   protected void onPause()
   {
      super.onPause();

      // Playback is stopped when the activity pauses with the same display rotation it had at
      // creation, since that means the user is leaving rather than rotating. For example, created
      // at rotation 0 and paused at rotation 1, playback continues.
      if (audioService != null 
         && audioService.isPlaying())
      {
         Display display 
            = ((WindowManager) 
            getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
         if (display != null)
         {
            int rotation = display.getRotation();
            if (this.lastRotation == rotation)
            {
               Intent intent 
                  = new Intent
                  ( audioService.getStopAction()
                  , null
                  , this
                  , audioService.getClass()
                  );
               startService(intent);
            }
         }
      }

      // The first visible row is saved on every pause so updateAdapter can scroll back to it.
      saveScrollPosition();
      // Reset here; during a configuration change onRetainCustomNonConfigurationInstance sets it
      // again after the pause, so onDestroy still sees it as true.
      this.configChanging = false;
   }


   /* O N   S T A R T */

   @Override
   protected void onStart()
   {
      super.onStart();

      this.playerType 
         = PodcastPreferences.getPlayerType(this);
      // The player service is bound once per start. serviceStartRequested blocks a second bind
      // before the connection callback has set serviceBound.
      if (!this.serviceBound
         && !this.serviceStartRequested
         )
      {
         this.serviceStartRequested = true;
         // The bind intent carries the soundboard start action and player type 1; BIND_AUTO_CREATE
         // creates the service if needed, and audioService is filled in only when playerConnection
         // reports the connection.
         Intent intent 
            = new Intent
            ( "com.brametia.scaryringtonestodays.soundboard.action.START"
            , null      
            , this      
            , SoundboardService.class
            );

         intent.putExtra
            ( "com.brametia.scaryringtonestodays.extra.PLAYER_TYPE"
            , 1
            );
         bindService
            ( intent
            , playerConnection
            , Context.BIND_AUTO_CREATE
            );
      }

      // Each receiver is registered only if its field is null, and onStop unregisters and nulls
      // it, so registrations stay balanced across start and stop.
      if (this.audioServiceReceiver == null)
      {
         // Covers the five audio service broadcasts that AudioServiceReceiver distinguishes:
         // state, now-playing text, position, track change and error.
         IntentFilter filter 
            = new IntentFilter
            ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
         filter.addAction
            ( "com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
         filter.addAction
            ( "com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED"
            );
         filter.addAction
            ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
         filter.addAction
            ("com.brametia.scaryringtonestodays.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null)
         {
            registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (this.setRingtoneReceiver == null)
      {
         // Listens for the ringtone service's success and error broadcasts for as long as the
         // activity is started.
         IntentFilter filter 
            = new IntentFilter
            ("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
         filter.addAction
            ("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null)
         {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (this.playlistManagerReceiver == null)
      {
         // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
         // broadcasts, which finish the asynchronous playlist work started in onCreate, onRestart
         // and by the refresh action.
         IntentFilter filter 
            = new IntentFilter
            ("com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction
            ("com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction
            ("com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction
            ("com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction
            ("com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null)
         {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }
   }


   /* O N   S T O P */

   @Override
   protected void onStop()
   {
      super.onStop();

      // An expandable playlist is written to its file on every stop unless the manager is already
      // saving or expanding, which would overlap with this write.
      if (playlistExpandable 
         && !Audio229142_PlaylistManager.isSavingOrExpanding(this)
         )
      {
         savePlaylistFile();
      }

      if (this.cacheSyncTask != null)
      {
         // A running cache synchronisation is cancelled with interruption, because it reads fields
         // of this activity from its background thread.
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // After unbinding, the audioService reference is still held; only onDestroy clears it.
      if (this.serviceBound)
      {
         unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceStartRequested = false;
      }

      if (this.audioServiceReceiver != null)
      {
         unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null)
      {
         unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null)
      {
         unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // View references are dropped so they are looked up again after the next start.
      this.titleText = null;
      this.seekBar = null;

      // Collapses the refresh action and clears startProgressPending, so the spinner does not
      // remain in a stopped activity.
      stopRefreshAnimation();
   }


   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // Playback stops when the activity is destroyed for good; during a configuration change
      // configChanging is true and the service keeps playing.
      if (audioService != null 
         && !configChanging 
         && audioService.isPlaying())
      {
         Intent intent 
            = new Intent
            ( audioService.getStopAction()
            , null
            , this
            , audioService.getClass()
            );
         startService(intent);
      }

      // An unfinished track-info lookup is cancelled so its callback does not act on a destroyed
      // activity.
      if (pendingTask != null)
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
   }


   /**
    * Called when the user leaves by choice, for example with the home button; it uses the same
    * stop rule as onDestroy.
    */
   @Override
   protected void onUserLeaveHint()
   {
      if (audioService != null 
         && !configChanging 
         && audioService.isPlaying())
      {
         Intent intent 
            = new Intent
            ( audioService.getStopAction()
            , null
            , this
            , audioService.getClass()
            );
         startService(intent);
      }
   }


   @Override
   protected void onRestart() 
   {
      super.onRestart();
      
      // Only expandable playlists are refreshed on restart. The manager's last status decides the
      // work: EXPANDED triggers a new expand, SAVED triggers a load that accepts a file up to
      // 86400000 ms (24 hours) old, and any other status does nothing.
      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status 
            = Audio229142_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) 
         { 
            expandPlaylist(); 
         }
         else if 
         (  status 
            == PlaylistStatus.SAVED
         )
         { 
            loadPlaylistFile
               (86400000L); 
         }
      }
   }


   @Override
   public void onSaveInstanceState
   ( Bundle outState
   ) 
   {
      super.onSaveInstanceState(outState);

      // Every key written here matches a key read back in onCreate; renaming one side alone loses
      // that value on rotation.
      if (pendingItem != null) 
      { 
         outState.putParcelable
            ( "GettingTrackInfo"
            , pendingItem
            ); 
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The description scroll offset is read from the live dialog view, so the restored dialog
      // can scroll back to the same place.
      if (showingTrackInfo 
         && infoView != null
         )
      {
         View scrollView = infoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            this.scrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", scrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackTitle);
      outState.putString("TrackInfoAlbum", trackAlbum);
      outState.putString("TrackInfoArtist", trackArtist);
      outState.putString("TrackInfoYear", trackYear);
      outState.putString("TrackInfoShoutcast", trackShoutcast);
      outState.putString("TrackInfoDescription", trackDescription);

      outState.putBoolean
         ( "StartProgressWhenActionReady"
         , startProgressPending
         );
      outState.putBoolean
         ( "NeedRefreshAction"
         , needRefreshAction
         );
      outState.putBoolean
         ( "PlaylistIsExpandable"
         , playlistExpandable
         );
      outState.putString
         ( "StatusText"
         , this.statusText
         );
   } 


   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // The framework calls this only when the activity is being recreated for a configuration
      // change, so the flag tells onDestroy and onUserLeaveHint not to stop playback.
      this.configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }


   @Override
   public boolean onCreateOptionsMenu(Menu menu) 
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.soundboard_list_options_menu, menu);

      // The share action is removed unless shareOption is set; it defaults to false.
      if (shareOption)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if (item != null)
         {
           item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
           item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else 
      { 
         menu.removeItem(R.id.share); 
      }

      // The refresh action is kept only while needRefreshAction is set, and a spinner requested
      // before the menu existed is started now.
      if (needRefreshAction) 
      {
         this.refreshItem = (MenuItem) menu.findItem
            (com.brametia.scaryringtonestodays.R.id.refresh);
         if (startProgressPending) 
            { startRefreshAnimation(); }
      }
      else
      {
         this.refreshItem = null;
         menu.removeItem
            (com.brametia.scaryringtonestodays.R.id.refresh);
      }
      
      // Finishes through the parent's three-argument variant, which receives the inflater and menu
      // built here.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }


   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Checks the repeat submenu entry that matches the stored mode: ONE_TRACK checks single,
      // ALL_TRACKS checks all, and OFF or any other value checks off.
      MenuItem item 
         = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null)
         {
            int checkedItemID = R.id.repeat_mode_off;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
               case ONE_TRACK: 
                  { checkedItemID = R.id.repeat_mode_single; break; }
               case ALL_TRACKS: 
                  { checkedItemID = R.id.repeat_mode_all; break; }
               default: 
                  { break; }
            }

            MenuItem checkedItem 
               = submenu.findItem(checkedItemID);
            if (checkedItem != null) 
               { checkedItem.setChecked(true); }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }


   @Override
   public boolean onOptionsItemSelected(MenuItem item) 
   {
      // Items handled here return true; unhandled ones, including both shuffle choices and repeat
      // choices made while there is no playlist, go to the parent, and false is returned if the
      // parent does not handle them either.
      boolean handled = true;
      switch (item.getItemId()) 
      {
         case R.id.goto_current_track:
         {
            // This entry only ever shows the no-current-track toast.
            String msg 
               = getString(R.string.no_current_track);
            
            Toast.makeText
               ( this
               , msg
               , Toast.LENGTH_LONG
               )
               .show();
            break;
         }
         case R.id.repeat_mode_single:
         {
            // Repeat choices need a loaded playlist; without one the item is passed to the parent.
            if (playlist == null)
            {
               handled = false;
               break;
            }
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            break; 
         }
         case R.id.repeat_mode_all:
         {
            if (playlist == null)
            {
               handled = false;
               break;
            }
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            break;
         }
         case R.id.repeat_mode_off:
         {
            if (playlist == null)
            {
               handled = false;
               break;
            }
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            break; 
         }
         case R.id.shuffle_mode_on:
         {
            Playlist.ShuffleMode shuffleMode 
               = Playlist.ShuffleMode.SHUFFLE;

            handled = false;
            break;
         }
         case R.id.shuffle_mode_off:
         {
            Playlist.ShuffleMode shuffleMode 
               = Playlist.ShuffleMode.SEQUENTIAL;

            handled = false;
            break;
         }
         case R.id.stop:
         {
            btnStopClick();
            break;
         }
         case R.id.refresh:
         {
            // The scroll position is saved before expanding, so the reloaded list can return to
            // the same row.
            saveScrollPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;
         }
         case R.id.share:
         {
            // get the track (if any) that is playing or was last playing
            // or the current playlist item

            String nowPlayingText = "";

            // Share text comes first from the service's now-playing text, then from the playlist's
            // current item, and finally falls back to "listening to" with the app name.
            if (audioService != null 
               && audioService.hasTrack())
            {
               String s = audioService.getNowPlayingText();
               // An empty now-playing text, or the placeholder no-track string, leaves the share
               // text empty here so a later fallback can fill it.
               if (   (    s == null 
                      || s.length() == 0
                      ) 
                  || s.equals
                     (getString(R.string.no_track))
                  )
               {
               }
               else 
               { 
                  nowPlayingText 
                     = getString
                     (R.string.listening_to, s); 
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if (   currentItem != null 
                  && currentItem.isRemote()
                  )
               {
                  if (nowPlayingText.length() > 0)
                     { nowPlayingText += " "; }

                  // For a remote item the URI is appended after a space, so the shared text lets
                  // the recipient open the stream.
                  nowPlayingText += currentItem.uri;
               }
            }
            else if (   playlist != null 
                    && playlist.getCurrentIndex() != -1
                    )
            {
               nowPlayingText 
                  = buildNowPlayingText
                  ( playlist.getCurrentItem()
                  );
            }

            if (nowPlayingText.length() == 0)
            {
               nowPlayingText 
                  = getString
                  ( R.string.listening_to
                  , AppUtils.getAppName
                    ( this
                    , appCode
                    )
                  );
            }

            // A plain-text ACTION_SEND intent lets the user pick any app that accepts shared text.
            Intent sendIntent = new Intent()
               .setAction(Intent.ACTION_SEND)
               .setType("text/plain")
               .putExtra
               ( Intent.EXTRA_TEXT
               , nowPlayingText
               )
               ;
            startActivity(sendIntent);
            break;
         }
         default: { handled = false; }
      }

      // The parent decides for anything not handled here; false is returned only when it declines
      // too.
      if (!handled)
      {
         handled = super.onOptionsItemSelected(item);
         if (!handled) { return false; }
      }

      return true;
   }


   @Override
   public final void onCreateItemContextMenu
   ( ContextMenu menu
   , int position 
   )
   {
      // A missing playlist or an out-of-range position leaves the menu empty.
      if (playlist == null
         || !playlist.isValidIndex(position)
         )
      {
         return;
      }

      AudioItem item 
         = playlist.getItem(position);
      if (item != null)
         { menu.setHeaderTitle(item.title); }
      else
         { menu.setHeaderTitle(R.string.audio_context_menu_title); }

      // Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share) and
      // its item id carries the row position; onContextItemSelected reads both back. The ringtone
      // entry also needs phone service.
      if (ringtoneMenu 
         && hasPhoneService()
         )
      {
         String title 
            = getString
            ( R.string.audio_context_menu_ringtone
            );
         menu.add(1, position, 0, title);
      }

      if (notificationMenu)
      {
         String title 
            = getString
            ( R.string.audio_context_menu_notification_sound
            );
         menu.add(2, position, 0, title);
      }

      if (alarmMenu)
      {
         String title 
            = getString
            ( R.string.audio_context_menu_alarm_sound
            );
         menu.add(3, position, 0, title);
      }

      if (shareMenu)
      {
         String title 
            = getString
            ( R.string.audio_context_menu_share
            );
         menu.add(4, position, 0, title);
      }
   }


   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id is the playlist position stored when the menu was built; -1 goes to the
      // parent.
      int itemID = item.getItemId();
      if (itemID == -1) 
      { 
         return super.onContextItemSelected(item); 
      }

      int type = item.getGroupId();

      // The menu built above adds groups 1 to 4; the other group numbers are handled here as well
      // and act on the same position.
      switch (type)
      {
         // Track info only records the item and shows the progress dialog; onPrepareDialog starts
         // the actual lookup when that dialog is prepared.
         case 6:
         {
            if (playlist == null) { break; }
            AudioItem targetItem = playlist.getItem(itemID);
            if (targetItem == null) { break; }
            targetItem.type.isLive();
            pendingItem = targetItem;
            showDialog(DIALOG_PROGRESS_MODAL);
            break;
         }
         case 1:
         {
            // The menu flag is checked again here. When system settings are writable the flow goes
            // straight to the storage permission step; otherwise the user is sent to the
            // write-settings screen first and the flow resumes in onActivityResult.
            if (ringtoneMenu)
            {
               if (canWriteSettings()) { requestSaveWithPermission(1, itemID); }
               else                    { requestWriteSettingsPermission(1, itemID); }
            }
            break;
         }
         case 2:
         {
            if (notificationMenu)
            {
               if (canWriteSettings()) { requestSaveWithPermission(2, itemID); }
               else                    { requestWriteSettingsPermission(2, itemID); }
            }
            break;
         }
         case 3:
         {
            if (alarmMenu)
            {
               if (canWriteSettings()) { requestSaveWithPermission(3, itemID); }
               else                    { requestWriteSettingsPermission(3, itemID); }
            }
            break;
         }
         case 4:
         {
            // Share builds its text with buildNowPlayingText and falls back to the app name when
            // the text is empty; a missing item or playlist shows a toast instead.
            if (!shareMenu) { break; }

            Intent sendIntent = null;
            if (playlist != null)
            {
               AudioItem selectedAudioItem 
                  = playlist.getItem(itemID);
               if (selectedAudioItem != null)
               {
                  String text = buildNowPlayingText(selectedAudioItem);
                  if (text.length() == 0)
                  {
                     text = getString
                        ( R.string.listening_to
                        , AppUtils.getAppName(this, appCode)
                        );
                  }
                  sendIntent = new Intent(Intent.ACTION_SEND);
                  sendIntent.setType("text/plain");
                  sendIntent.putExtra(Intent.EXTRA_TEXT, text);
               }
               else
               {
                  Toast.makeText
                     ( this
                     , R.string.error_could_not_get_selected_item
                     , Toast.LENGTH_LONG
                     ).show();
               }
            }
            else
            {
               Toast.makeText
                  ( this
                  , R.string.error_no_playlist
                  , Toast.LENGTH_LONG
                  ).show();
            }
            if (sendIntent != null)
            {
               startActivity(sendIntent);
            }
            break;
         }
         // Downloads the item with autoplay. A bound cache service is called directly; otherwise a
         // DOWNLOAD intent carrying the URI and autoplay flag is sent to AudioCacheService. Items
         // that are not downloadable, or are live streams, are skipped.
         case 11:
         {
            if (playlist == null) { break; }
            AudioItem selectedAudioItem 
               = playlist.getItem(itemID);
            if (   selectedAudioItem == null
               || !selectedAudioItem.isDownloadable()
               || selectedAudioItem.type.isLive()
               )
            {
               break;
            }
            if (audioCacheService != null)
            {
               audioCacheService.startDownload
                  ( selectedAudioItem.uri
                  , false
                  , true
                  );
            }
            else
            {
               Intent serviceIntent 
                  = new Intent
                  ( "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD"
                  , null
                  , getApplicationContext()
                  , AudioCacheService.class
                  );
               serviceIntent.putExtra
                  ( "com.brametia.scaryringtonestodays.extra.FROM_URI"
                  , selectedAudioItem.uri
                  );
               serviceIntent.putExtra
                  ( "com.brametia.scaryringtonestodays.extra.AUTOPLAY"
                  , true
                  );
               startService(serviceIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            break;
         }
         case 12:
         {
            if (playlist == null) { break; }
            AudioItem selectedAudioItem 
               = playlist.getItem(itemID);
            if (   selectedAudioItem == null
               || !selectedAudioItem.isDownloadable()
               || selectedAudioItem.type.isLive()
               )
            {
               break;
            }
            // Same as the previous group, but the download does not start playback when it
            // finishes.
            boolean autoPlay = false;
            if (audioCacheService != null)
            {
               audioCacheService.startDownload
                  ( selectedAudioItem.uri
                  , false
                  , autoPlay
                  );
            }
            else
            {
               Intent serviceIntent 
                  = new Intent
                  ( "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD"
                  , null
                  , getApplicationContext()
                  , AudioCacheService.class
                  );
               serviceIntent.putExtra
                  ( "com.brametia.scaryringtonestodays.extra.FROM_URI"
                  , selectedAudioItem.uri
                  );
               serviceIntent.putExtra
                  ( "com.brametia.scaryringtonestodays.extra.AUTOPLAY"
                  , autoPlay
                  );
               startService(serviceIntent);
            }
            break;
         }
         case 13:
         {
            // Cancelling needs a bound cache service; there is no intent fallback.
            if (playlist == null || audioCacheService == null) { break; }
            AudioItem selectedAudioItem 
               = playlist.getItem(itemID);
            if (selectedAudioItem != null)
            {
               audioCacheService.cancelDownload(selectedAudioItem.uri);
            }
            break;
         }
         // Groups 14 and 15 both play the item at the given position.
         case 14:
         case 15:
         {
            playTrack(itemID); 
            getEventName();
            getActivityTitleForAnalytics();
            break;
         }
         case 16:
         {
            // Pause applies only when the service holds this playlist and this position is its
            // current track; autoplay is switched off first.
            if (audioService != null 
               && playlist != null
               && playlist.isSameAs(audioService.getPlaylist())
               && playlist.isCurrentIndex(itemID)
               )
            {
               audioService.playerType = 1;
               audioService.setAutoPlay(false);

               Intent intent 
                  = new Intent
                  ( audioService.getPauseAction()
                  , null
                  , this
                  , audioService.getClass()
                  );
               startService(intent);
            }
            break;
         }
         case 17:
         {
            // Stop uses the same current-track test as pause.
            if (audioService != null 
               && playlist != null
               && playlist.isSameAs(audioService.getPlaylist())
               && playlist.isCurrentIndex(itemID)
               )
            {
               audioService.playerType = 1;
               audioService.setAutoPlay(false);

               Intent intent 
                  = new Intent
                  ( audioService.getStopAction()
                  , null
                  , this
                  , audioService.getClass()
                  );
               startService(intent);
            }
            break;
         }
         case 18:
         {
            if (audioService == null || playlist == null) { break; }

            boolean refresh = false;

            // For the current track the service rewinds to 0 and the cached size is reset; for any
            // other track only the cached size is reset, and only when the cache service is bound.
            // The list redraws only if something changed.
            boolean isCurrentTrack
               = playlist.isSameAs
               ( audioService.getPlaylist()
               )
               && playlist.isCurrentIndex(itemID);

            if (isCurrentTrack)
            {
               audioService.playerType = 1;
               audioService.setAutoPlay(false);
               audioService.seekTo(0);

               if (audioCacheService != null)
               {
                  audioCacheService.setSize
                     ( playlist.getUri(itemID)
                     , 0
                     );
               }

               refresh = true;
            }
            else
            {
               if (audioCacheService != null)
               {
                  audioCacheService.setSize
                     ( playlist.getUri(itemID)
                     , 0
                     );
                  refresh = true;
               }
            }

            if (refresh)
            {
               RecyclerView.Adapter adapter 
                  = recyclerView.getAdapter();
               if (adapter != null) 
               { 
                  adapter.notifyDataSetChanged();
               }
            }
            break;
         }
         // Deletes the cached copy of the item, directly through a bound cache service or
         // otherwise by sending a DELETE intent with the item URI.
         case 19:
         {
            if (playlist == null) { break; }
            AudioItem selectedAudioItem 
               = playlist.getItem(itemID);
            if (selectedAudioItem == null) { break; }

            if (audioCacheService != null)
            {
               audioCacheService.deleteItem
                  ( selectedAudioItem.uri
                  );
            }
            else
            {
               Intent intent 
                  = new Intent
                  ( "com.brametia.scaryringtonestodays.AudioCache.action.DELETE"
                  , null
                  , getApplicationContext()
                  , AudioCacheService.class
                  );
               intent.putExtra
                  ( "com.brametia.scaryringtonestodays.extra.FROM_URI"
                  , selectedAudioItem.uri
                  );
               startService(intent);
            }
            break;
         }
         default:
         {
            return super.onContextItemSelected(item);
         }
      } // endswitch-group

      return true;
   }


   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position < 0) { return; }

      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Produces "soundboard_event": the literal lowercased plus a fixed suffix.
    */
   private static String getEventName()
   { 
      return "Soundboard".toLowerCase() + "_event"; 
   }


   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio229142_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Soundboard";
   }


   /**
    * Stays -1 until onCreate resolves it with AppUtils.getAppIndex; the share fallbacks pass it to
    * AppUtils.getAppName.
    */
   int appCode = -1;
   /**
    * Vertical scroll offset of the track-info description; it is saved with the instance state and
    * applied after layout in onPrepareDialog.
    */
   int scrollY;
   /**
    * One Toast is reused by setRepeatMode, so fast repeat changes replace the visible text instead
    * of queueing several toasts.
    */
   private Toast toast 
      = null;
   private static AndromoActivity.ParentChecker parentChecker 
      = new AndromoActivity.ParentChecker();
   private static boolean enabled 
      = true;

   /**
    * Request code for the write-settings screen, matched in onActivityResult; it is separate from
    * the runtime permission codes 1 to 3.
    */
   private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE 
      = 50;
   /**
    * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
    * onPrepareDialog.
    */
   private static final int DIALOG_TRACK_INFO 
      = 2;
   private static final int DIALOG_PROGRESS_MODAL 
      = 3;

   /**
    * -1 means no ringtone request is pending; 1, 2 and 3 mean ringtone, notification and alarm,
    * and the same number is used as the runtime permission request code.
    */
   private int pendingType  = -1;
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * The item whose info is being fetched while the progress dialog is up; it is restored from the
    * saved state and cleared when the lookup ends or is cancelled.
    */
   AudioItem pendingItem;
   /**
    * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
    * cancel it.
    */
   TrackInfoTask pendingTask;
   boolean showingTrackInfo;
   /**
    * Set from the metadata error callback and read by differsFromLastBad; volatile makes the write
    * visible if that callback runs on another thread.
    */
   volatile String lastBadHtml;
   /**
    * Position of the pending ringtone request; -1 when none.
    */
   private int pendingIndex = -1;
   /**
    * Set from the toolbar's vibrant color when onToolbarSwatchReady reports one other than -1.
    */
   private int swatchColor;
   private String statusText;
   private Playlist playlist;
   private PlaylistLoader playlistLoader;
   private PlayerType playerType = PlayerType.STREAM;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private int defaultFlags = -536870913;
   private int defaultMask  = -536870913;
   /**
    * -1 until onCreate reads the display; onPause compares against it to tell rotation from
    * leaving.
    */
   private int lastRotation = -1;
   /**
    * Root view of the track-info dialog, inflated in onCreateDialog and filled in onPrepareDialog;
    * onSaveInstanceState reads its scroll view.
    */
   private View infoView;

   // turn context menus on/off
   private boolean ringtoneMenu = true;
   /**
    * Together with ringtoneMenu, these flags decide which context-menu entries are built and are
    * checked again when an entry is chosen; sharing is off by default.
    */
   private boolean notificationMenu = true;
   private boolean alarmMenu = true;
   private boolean shareMenu = false;

   // if true, show the share action in the toolbar
   private boolean shareOption = false;


   /**
    * Completes the asynchronous playlist work of Audio229142_PlaylistManager. A loaded or expanded
    * list replaces the current one, keeps the stored repeat and shuffle modes, and is synced to
    * the service; a failed load falls back to expanding from resources; an expand error only stops
    * the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive
      ( Context context
      , Intent intent
      )
      {
         String action = intent.getAction();
         
         if ("com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.broadcast.PLAYLIST_LOADED"
            .equals(action)
            )
         {
            // Computed before the playlist field is replaced, since it compares the service's list
            // with the old one: true when the service has no list or holds the same playlist.
            boolean wasPlaying 
               = audioService != null
               && (  audioService.getPlaylist() == null
                     || audioService.getPlaylist().isSameAs(playlist)
                  );
            Playlist.RepeatMode repeatMode
               = getRepeatMode();
            Playlist.ShuffleMode shuffleMode
               = getShuffleMode();

            Playlist loadedPlaylist 
               = Audio229142_PlaylistManager.getCurrentPlaylist();

            // The manager hands the result over through a static getter; a null result leaves the
            // current list in place.
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               updateAdapter();
               // The freshly loaded list is written back right away through the save action.
               savePlaylistFile();
               // When the service was on this playlist, the new list is set on the service again,
               // because syncServicePlaylist returns without handing it over when the service list
               // is a different playlist.
               if (wasPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
               }
            }
         }
         else if ("com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                 .equals(action)
                 )
         {
            // No usable saved file, so the list is rebuilt from resources instead.
            expandPlaylist();
         }
         else if ("com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                 .equals(action)
                 )
         {
            boolean wasPlaying 
               = audioService != null
               && (  audioService.getPlaylist() == null
                     || audioService.getPlaylist().isSameAs(playlist)
                  );
            Playlist.RepeatMode repeatMode
               = getRepeatMode();
            Playlist.ShuffleMode shuffleMode
               = getShuffleMode();

            Playlist expandedPlaylist 
               = Audio229142_PlaylistManager.getCurrentPlaylist();

            if (expandedPlaylist != null)
            {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               updateAdapter();
               if (wasPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
               }
            }

            // The spinner stops after an expand whether or not a playlist came back.
            stopRefreshAnimation();
         }
         else if ("com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.broadcast.PLAYLIST_SAVED"
                 .equals(action)
                 )
         {
         }
         else if ("com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.broadcast.ERROR"
                 .equals(action)
                 )
         {
            String s 
               = intent.getStringExtra
               ( "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS"
               );
            if (s != null)
            {
               // The status extra must be the name of a PlaylistStatus constant, since valueOf
               // throws IllegalArgumentException otherwise. Only ERROR_EXPANDING has an effect: it
               // stops the refresh spinner.
               PlaylistStatus status
                  = PlaylistStatus.valueOf(s);
               switch (status)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                  {
                     break;
                  }
                  case ERROR_EXPANDING:
                  {
                     stopRefreshAnimation();
                     break;
                  }
                  default: break;
               }
            }
         }
      }
   }


   // hand the new playlist to the service, carrying over its current track
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Does nothing without a bound service or a new list.
      if (audioService == null || newPlaylist == null) { return; }

      Playlist oldPlaylist 
         = audioService.getPlaylist();
      if (oldPlaylist != null)
      {
         Playlist.prepare();
         // If the service's playlist is not equal to this one but is the same playlist, its current
         // track is carried over to the new list. It is matched first by item and then by URI; with
         // no match the index stays unset.
         if (!oldPlaylist.equals(playlist))
         {
            // A different service playlist is left alone, and the new list is not handed over.
            if (!oldPlaylist.isSameAs(newPlaylist)) { return; }

            // The old current index is trusted only if the item at that index is still the
            // service's current item; otherwise the service's item is searched for in the new
            // list, first as an item and then by URI. For example, with a stale index 3 and the
            // service's track found at 5 in the new list, index 5 is carried over.
            int savedTrackIndex = oldPlaylist.getCurrentIndex();
            if (   savedTrackIndex == -1
               || !AudioItem.areSame
                  ( oldPlaylist.getItem(savedTrackIndex)
                  , audioService.getCurrentItem()
                  )
               )
            {
               AudioItem trackIfAny 
                  = audioService.getCurrentItem();
               if (trackIfAny != null)
               {
                  savedTrackIndex = newPlaylist.indexOf(trackIfAny);
                  if (savedTrackIndex == -1)
                  {
                     savedTrackIndex = newPlaylist.indexOfUri
                        (trackIfAny.uri);
                  }
               }
               else
               {
                  savedTrackIndex = -1;
               }
            }
            // An index of -1 or any other invalid index leaves the new list's current index
            // unchanged.
            if (newPlaylist.isValidIndex(savedTrackIndex)) 
            { newPlaylist.setCurrentIndex(savedTrackIndex); }
         }

         // Playback state is copied from the service whenever it already had a playlist, so
         // the playing or paused status survives the swap.
         newPlaylist.playbackState 
            = audioService.getState();
      }

      // Also reached when the service had no playlist; in that case the new list is handed over
      // without a carried-over index or playback state.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 1;
   }


   /* S E T   R I N G T O N E   R E C E I V E R */

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      /**
       * Registered in onStart, so the ringtone service's success and error broadcasts reach the
       * activity while it is started; neither branch changes anything on screen.
       */
      @Override
      public void onReceive
      ( Context context
      , Intent intent
      )
      {
         String action = intent.getAction();
         if ("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET"
            .equals(action)
            )
         {
         }
         else if ("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR"
                 .equals(action)
                 )
         {
         }
      }
   }

 
   /* A U D I O   S E R V I C E   R E C E I V E R */

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive
      ( Context context
      , Intent intent
      )
      {
         String action = intent.getAction();

         // Broadcasts are ignored unless the service is playing this activity's playlist, so
         // another screen's playback cannot move this seek bar.
         if (!isPlaylistPlaying()) return;

         if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action))
         {
            intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
            intent.getIntExtra
               ( "com.brametia.scaryringtonestodays.extra.PLAYER_TYPE"
               , 0
               );
            // A state change redraws every row, so the rows showing play state refresh.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) { adapter.notifyDataSetChanged(); }
         }
         else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar == null) { return; }
            // The position extra defaults to 0; it drives the seek bar and the formatted
            // elapsed-time text.
            int seekPosition
               = intent.getIntExtra
               ( "com.brametia.scaryringtonestodays.extra.SEEK_POSITION"
               , 0
               );
            seekBar.setProgress(seekPosition);

            if (timeCurrentText == null)
            {
               timeCurrentText 
                  = (TextView) findViewById
                  (R.id.time_current);
            }
            if (timeCurrentText != null)
               { timeCurrentText.setText(TimeFormatter.format(seekPosition)); }
         }
         else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
         }
         else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action))
         {
            String msg
               = intent.getStringExtra
               ( "com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE"
               );
            // Service errors replace the title text through setStatusText, so they are also kept
            // in the saved instance state.
            if (msg != null) { setStatusText(msg); }
         }
      }
   }


   /**
    * Created when the activity is constructed on the main thread, so runnables posted from lookup
    * callbacks run on the UI thread.
    */
   private final Handler handler = new Handler();

   /**
    * Updates the seek bar from the service position and schedules itself again one second (1000
    * ms) later while the service is playing, so it stops on its own when playback stops or the
    * seek bar is gone. A position of -1 sets that progress and shows "0:00".
    */
   private Runnable progressRunnable = new Runnable() 
   {
      @Override
      public void run() 
      {
         if (audioService == null) { return; }

         if (seekBar != null)
         {
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1)
            {
               seekBar.setProgress(seekPosition);
               if (timeCurrentText == null)
               {
                  timeCurrentText 
                     = (TextView) findViewById
                     (R.id.time_current);
               }
               if (timeCurrentText != null)
               {
                  timeCurrentText.setText(TimeFormatter.format(seekPosition));
               }
            }
            else
            {
               seekBar.setProgress(seekPosition);
               if (timeCurrentText == null)
               {
                  timeCurrentText 
                     = (TextView) findViewById
                     (R.id.time_current);
               }
               if (timeCurrentText != null)
               {
                  timeCurrentText.setText("0:00");
               }
            }

            if (audioService.isPlaying())
               { seekBar.postDelayed(progressRunnable, 1000L); }
         }
      }
   };


   private void saveScrollPosition()
   {
      if (this.layoutManager != null)
      {
         // Saves the first fully visible row, or 0 when none is fully visible, under "listIndex"
         // in the activity's private preferences; updateAdapter scrolls back to it.
         int first = this.layoutManager
            .findFirstCompletelyVisibleItemPosition();

         if (first == RecyclerView.NO_POSITION) 
         { 
            first = 0;
         }

         SharedPreferences preferences 
            = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null)
         {
            SharedPreferences.Editor editor 
               = preferences.edit();
            if (editor != null)
            {
               editor.putInt
                  ( "listIndex"
                  , first
                  );
               // commit writes synchronously, so the value is stored before a following stop or
               // recreation.
               editor.commit();
            }
         }
      }
   }


   /**
    * Applies the mode to the service and the playlist, whichever exist, then stores its enum name,
    * for example "ONE_TRACK", in the preferences that getRepeatMode reads, so the choice holds
    * even before a playlist loads. A non-empty message is shown through the shared toast.
    */
   private void setRepeatMode
   ( Playlist.RepeatMode repeatMode
   , String msg
   )
   {
      if (audioService != null) 
         { audioService.setRepeatMode(repeatMode); }
      if (playlist != null) 
         { playlist.repeatMode = repeatMode; }     
      
      // save the upcoming repeat mode to preferences 
      // so it can be used if playlist hasn't been loaded yet

      SharedPreferences preferences 
         = getSharedPreferences
         ( "com.brametia.scaryringtonestodays.SoundBoardActivity"
         , Context.MODE_PRIVATE
         );
      if (preferences != null)
      {
         SharedPreferences.Editor editor 
            = preferences.edit();
         if (editor != null)
         {
            editor.putString
               ( "REPEAT_MODE"
               , repeatMode.name()
               );
            editor.commit();
         }
      }

      if (   msg != null
         && msg.length() > 0
         )
      {
         if (msg != null) 
         { 
            if (toast == null)
            {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
               toast.setText(msg);
               toast.show();
            }
         }
      }
   }


   /**
    * Builds "title (album, artist, year)" with only the parts that are non-empty; for example
    * title "Howl", album "Night", no artist and year "1999" give "Howl (Night, 1999)". A remote
    * item also gets its URI after a space. With no title the URI alone is used, and with neither
    * the text stays empty; the result is always wrapped in the listening-to string.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      String nowPlayingText = "";

      if (   item != null
         && item.title != null
         && item.title.length() > 0
         )
      {
         nowPlayingText = item.title;

         String album  = item.album;
         String artist = item.artist;
         String year   = item.year;

         boolean haveAlbum  
            = album  != null && album.length()  > 0;
         boolean haveArtist 
            = artist != null && artist.length() > 0;
         boolean haveYear   
            = year   != null && year.length()   > 0;

         if (haveAlbum || haveArtist || haveYear)
         {
            nowPlayingText += " (";

            if (haveAlbum)
            {
               nowPlayingText += album;
               if (haveArtist)
               {
                  nowPlayingText += ", ";
                  nowPlayingText += artist;
                  if (haveYear)
                  {
                     nowPlayingText += ", ";
                     nowPlayingText += year;
                  }
               }
               else if (haveYear)
               {
                  nowPlayingText += ", ";
                  nowPlayingText += year;
               }
            }
            else if (haveArtist)
            {
               nowPlayingText += artist;
               if (haveYear)
               {
                  nowPlayingText += ", ";
                  nowPlayingText += year;
               }
            }
            else if (haveYear)
            {
               nowPlayingText += year;
            }
            nowPlayingText += ")";
         }

         if (item.isRemote())
         {
            if (nowPlayingText.length() > 0)
               { nowPlayingText += " "; }

            nowPlayingText += item.uri;
         }
      }
      else if (   item != null 
              && item.uri != null 
              && item.uri.length() > 0
              )
      {
         nowPlayingText = item.uri;
      }

      nowPlayingText 
         = getString
         ( R.string.listening_to
         , nowPlayingText
         );
      return nowPlayingText;
   }


   private void setStatusText(String msg)
   {
      // The text is kept in a field so onSaveInstanceState can restore it after recreation.
      this.statusText = msg;

      if (titleText == null)
      {
         titleText 
            = (TextView) findViewById
            (R.id.track_title);
      }
      if (titleText != null)
      {
         titleText.setText(msg);
      }
   }
   

   private void startSetRingtone
   ( int index
   , int type
   )
   {
      // Checks are made in a fixed order: mounted external storage, a playlist, a valid index, a
      // non-live item, and phone service for the ringtone type. The first failure shows a toast
      // naming the sound type and stops.
      String status
         = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(status))
      {
         String msg
            = getRingtoneTypeName(type);
         msg = getString
            ( R.string.unable_to_set_no_external_storage
            , msg
            );
         Toast.makeText
            (this, msg, Toast.LENGTH_LONG)
            .show();
         return;   
      }

      if (playlist == null)
      {
         Toast.makeText
            ( this
            , R.string.error_no_playlist
            , Toast.LENGTH_LONG
            )
            .show();
         return;
      }

      AudioItem itemToSet = null;
      if (playlist.isValidIndex(index))
      {
         itemToSet = playlist.getItem(index);
      }
      if (itemToSet == null)
      {
         Toast.makeText
            ( this
            , R.string.error_could_not_get_selected_item
            , Toast.LENGTH_LONG
            )
            .show();
         return;
      }

      // A live stream cannot become a ringtone, notification or alarm sound.
      if (itemToSet.type.isLive())
      {
         String msg 
            = getRingtoneTypeName
            (type);
         msg = getString
            ( R.string.unable_to_set_live_stream
            , msg
            );
         Toast.makeText
            ( this
            , msg
            , Toast.LENGTH_LONG
            ).show();
         return;
      }

      else if 
        (  !hasPhoneService()
        && type == RingtoneManager.TYPE_RINGTONE
        )
      {
         Toast.makeText
            ( this
            , R.string.unable_to_set_ringtone_on_wifi
            , Toast.LENGTH_LONG
            ).show();
         return;
      }

      // SetRingtoneService receives the item, the playlist's asset folder and the RingtoneManager
      // type; its outcome comes back as a broadcast to SetRingtoneReceiver.
      Intent intent 
         = new Intent
         ( this
         , SetRingtoneService.class
         );

      intent.putExtra
         ( "com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM"
         , itemToSet
         );
      intent.putExtra
         ( "com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER"
         , playlist.folder
         );
      intent.putExtra
         ( "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE"
         , type
         );
      startService(intent);
   }


   private void savePlaylistFile()
   {
      Intent intent 
         = new Intent
         ( "com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.action.SAVE"
         , null
         , this
         , Audio229142_PlaylistManager.class
         );

      intent.putExtra
         ( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME"
         , "Audio229142_playlist.json"
         );

      // The intent carries only the file name, so the playlist to save is handed over through the
      // static setter; it must be set before startService.
      Audio229142_PlaylistManager.setCurrentPlaylist
         (playlist);
      startService(intent);
   }


   private void loadPlaylistFile
   ( long maxAgeMillisecs 
   ) 
   {
      // The manager answers with PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
      // which starts an expand from resources.
      Intent intent 
         = new Intent
         ( "com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.action.LOAD"
         , null
         , this
         , Audio229142_PlaylistManager.class
         );
      intent.putExtra
         ( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME"
         , "Audio229142_playlist.json"
         );
      intent.putExtra
         ( "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS"
         , maxAgeMillisecs
         );
      startService(intent);
   }


   private void expandPlaylist()
   {
      // Uses the application context so the intent does not depend on this activity instance.
      Intent intent 
         = new Intent
         ( "com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.action.EXPAND"
         , null      
         , getApplicationContext()
         , Audio229142_PlaylistManager.class
         );

      // The template playlist carries folder, source, modes and class name but no tracks; the
      // track resource ids travel as extras and the manager builds the items from them.
      Playlist.PlaylistExpander expander 
         = new Playlist.PlaylistExpander(this);
      expander.folder    
         = "Audio229142/playlist_711100_617121_229142";
      expander.source    
         = Playlist.PlaylistSource.MANUAL;
      expander.shuffleMode      
         = getShuffleMode();
      expander.repeatMode      
         = getRepeatMode();
      expander.className      
         = this.getClass().getName();
      Audio229142_PlaylistManager.setCurrentPlaylist
         (expander.build());

      intent.putExtra
         ( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID"
         , R.array.Audio229142_track_files
         );
      intent.putExtra
         ( "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID"
         , R.array.Audio229142_track_titles
         );
      intent.putExtra
         ( "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
         , R.array.Audio229142_track_descriptions
         );
      intent.putExtra
         ( "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID"
         , R.array.Audio229142_track_types
         );
      intent.putExtra
         ( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME"
         , "Audio229142_playlist.json"
         );
      // Asks the manager to write the expanded list to the JSON file, which is why the expanded
      // handler does not save again.
      intent.putExtra
         ( "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
         , true
         );
      startService(intent);
      // The spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING,
      // stops it.
      startRefreshAnimation();
   }


   /**
    * Expands the refresh action view if the menu item exists; otherwise it records the request for
    * onCreateOptionsMenu.
    */
   private void startRefreshAnimation()
   {
      boolean pending;
      if (refreshItem != null)
      {
         MenuItemCompat.expandActionView(refreshItem);
         pending = false;
      }
      else
      {
         // the refresh action isn't in the menu yet; start once it is
         pending = true;
      }
      startProgressPending = pending;
   }


   private void stopRefreshAnimation()
   {
      // Collapses the refresh action if present and clears any pending start request.
      if (refreshItem != null)
      {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      startProgressPending = false;
   }


   private void updateAdapter()
   {
      if (recyclerView == null) { return; }
      // The first call creates the adapter with this activity as both listeners; later calls only
      // swap in the new playlist.
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter
         ( new PlaylistAdapter
           ( this
           , this    // ItemClickListener
           , this    // ContextMenuListener
           , playlist
           , R.layout.audio_list_row_audio229142
           )
         );
      }
      else 
      {
         PlaylistAdapter adapter 
            = (PlaylistAdapter) recyclerView
            .getAdapter();
         if (adapter != null)
            { adapter.setPlaylist(playlist); }
      }

      SharedPreferences preferences 
         = getPreferences
         (Context.MODE_PRIVATE); 
      if (preferences != null)
      {
         // Scrolls back to the row saved by saveScrollPosition, defaulting to row 0.
         int first = preferences.getInt
            ( "listIndex"
            , 0
            );
         if (this.layoutManager != null)
         {
            this.layoutManager.scrollToPosition(first);
         }
      }
      
      // On a fresh launch, once both playlist and service exist, track 0 starts if the service is
      // stopped, or paused on a different playlist. For example, a service paused on this same
      // playlist is left paused, and the flag is cleared either way.
      if (this.autoPlayPending
         && playlist != null
         && audioService != null
         )
      {
         boolean isRelatedPlaylist 
            = playlist.isSameAs(audioService.getPlaylist());
         if (   audioService.isStopped()
            || (  audioService.isPaused()
               && !isRelatedPlaylist
               )
            )
         {
            playTrack(0);
         }
         this.autoPlayPending = false;
      }
   }


   /**
    * Reads the stored enum name with "OFF" as the default; the stored value must be a RepeatMode
    * name, or valueOf throws. The playlist, service and OFF fallbacks apply only when no
    * preferences object is returned.
    */
   Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;

      SharedPreferences preferences 
         = getSharedPreferences
         ( "com.brametia.scaryringtonestodays.SoundBoardActivity"
         , Context.MODE_PRIVATE
         );
      if (preferences != null)
      {
         String value 
            = preferences.getString
            ( "REPEAT_MODE"
            , Playlist.RepeatMode.OFF.name()
            );
         repeatMode 
            = Playlist.RepeatMode.valueOf(value);
      }

      if (repeatMode == null)
      {
         if (playlist != null)
         {
            repeatMode 
               = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            repeatMode 
               = audioService.getRepeatMode();
         }
         else
         {
            repeatMode 
               = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }


   /**
    * The mode starts as SEQUENTIAL, so the null branch is not entered and callers receive
    * SEQUENTIAL.
    */
   Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            shuffleMode 
               = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            shuffleMode 
               = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode 
               = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }


   private void playTrack
   ( int index
   )
   {
      // The playlist's current index is set even when playback cannot start, so the list still
      // highlights the chosen row.
      if (playlist != null) { playlist.setCurrentIndex(index); }

      PlaylistAdapter adapter 
         = (PlaylistAdapter) recyclerView.getAdapter();
      // The item is taken from the adapter; a missing adapter, missing item or unbound service
      // stops here.
      AudioItem trackToPlay 
         =  adapter != null 
         ? (AudioItem) adapter.getItem(index) 
         : null;

      if (trackToPlay == null || audioService == null) { return; }

      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      
      // Autoplay is switched off before the play command, so only the requested index is played.
      audioService.setAutoPlay(false);

      Intent intent 
         = new Intent
         ( audioService.getPlayAction()
         , null
         , this
         , audioService.getClass()
         );
      intent.putExtra
         ( "com.brametia.scaryringtonestodays.extra.TRACK_INDEX"
         , index
         );
      startService(intent);

      this.titleText = null;

      // If the service is not bound yet, the same play intent is used to bind, and
      // playerConnection fills in audioService when the connection arrives.
      if (!this.serviceBound)
      {
         this.serviceStartRequested = true;
         bindService
            ( intent
            , playerConnection
            , Context.BIND_AUTO_CREATE
            );
      }
   }

 
   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray
      (R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable()
   {
      // Uses the shared static checker with the "material" key to decide whether the parent screen
      // can be reached.
      return parentChecker.isReachable
      ( this
      , "material"
      );
   }


   @Override
   protected boolean isToolbarEnabled() 
   { 
      return true; 
   }

   @Override
   protected boolean getHandleCustomWindowColor() 
   { 
      return false; 
   }

   @Override
   protected void onToolbarSwatchReady
   ( int vibrantColor
   , int vibrantDarkColor
   )
   {
      // A value of -1 means no vibrant color was found, and the stored color is kept.
      if (vibrantColor != -1) 
      { 
         this.swatchColor = vibrantColor; 
      }
   }


   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }


   /**
    * Maps a RingtoneManager type to its display name for messages; any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName
   ( int ringtoneType
   )
   {
      String seeTypeName
         = null;

      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            seeTypeName 
               = getString(R.string.ringtone);
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION:
         {
            seeTypeName 
               = getString(R.string.notification_sound);
            break;
         }
         case RingtoneManager.TYPE_ALARM:
         {
            seeTypeName 
               = getString(R.string.alarm_sound);
            break;
         }
         default: throw new IllegalArgumentException("Invalid type: " 
                                                    + ringtoneType);
      }
      return seeTypeName;
   }


   /**
    * Casts the binder to ServiceBinder and takes the cache service from its serviceRef, then asks
    * it to load the cache file named here. Disconnection clears the bound flag and the playlist
    * loader.
    */
   private ServiceConnection cacheConnection 
      = new ServiceConnection()
   {
      @Override
      public void onServiceConnected
      ( ComponentName componentName
      , IBinder binder
      )
      {
         ServiceBinder serviceBinder 
            = (ServiceBinder) binder;
         audioCacheService 
            = (AudioCacheService) serviceBinder.serviceRef.get();
         cacheBound = true;

         // once connected, ask the cache service to load its cache file
         audioCacheService.requestLoad("Audio229142_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName)
      {
         cacheBound = false;
         playlistLoader = null;
      }
   };

   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private CacheSyncTask cacheSyncTask;

   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean configChanging;
   /**
    * Casts the binder to ServiceBinder and stores the player service before setting serviceBound.
    */
   private ServiceConnection playerConnection 
      = new ServiceConnection()
   {
      @Override
      public void onServiceConnected
      ( ComponentName componentName
      , IBinder binder
      )
      {
         ServiceBinder serviceBinder 
            = (ServiceBinder) binder;
         audioService 
            = (AudioService) serviceBinder.serviceRef.get();
         serviceBound = true;

         // With no playlist yet, the service is only stored; the playlist path picks it up later
         // through updateAdapter.
         if (playlist == null || audioService == null) { return; }

         Playlist servicePlaylist 
            = audioService.getPlaylist();
         // An empty service gets this playlist. A service already holding the same playlist is
         // adopted instead, so its current track and state win, and the adapter is pointed at it.
         // A service on a different non-empty playlist is left alone.
         if (   servicePlaylist == null
            || servicePlaylist.size() == 0
            )
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;

            audioService.setAutoPlay(false);
         }
         else
         {
            if (playlist.isSameAs(servicePlaylist))
            {
               playlist = servicePlaylist;
               audioService.playerType = 1;

               audioService.setAutoPlay(false);
               PlaylistAdapter adapter 
                  = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) 
                  { adapter.setPlaylist(servicePlaylist); }
            }
         }

         // Same autoplay rule as updateAdapter, for the case where the service connects after the
         // playlist is ready.
         if (Audio229142.this.autoPlayPending)
         {
            boolean isRelatedPlaylist 
               = playlist.isSameAs(audioService.getPlaylist());
            if (   audioService.isStopped()
               || (  audioService.isPaused()
                  && !isRelatedPlaylist
                  )
               )
            {
               playTrack(0);
            }
            Audio229142.this.autoPlayPending = false;
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName)
      {
         serviceBound = false;
      }
   };


   /**
    * True for non-null text that differs from the text last stored by a metadata error with
    * response code -3 or -1; null counts as not differing.
    */
   private boolean differsFromLastBad(String html)
   {
      boolean differs 
         =  html != null 
         && !html.equals(lastBadHtml);
      return differs;
   }


   /**
    * Needs a bound cache service and a non-empty URL; the file path comes from the cache service
    * and the file must exist on disk.
    */
   private boolean cachedFileExists(String url)
   {
      return audioCacheService != null
         && url != null
         && url.length() > 0
         && new File(audioCacheService.getFilePath(url)).exists();
   }


   @Override
   protected Dialog onCreateDialog(int dialogID)
   {
      switch (dialogID)
      {
         case DIALOG_TRACK_INFO:
         {
            // A fresh info view is inflated each time the dialog is created; onPrepareDialog fills
            // it.
            infoView 
               = LayoutInflater.from(this)
               .inflate
               ( R.layout.audio_track_info
               , null
               );
            return new AlertDialog.Builder(this)
               .setTitle(R.string.Audio229142_activity_title)
               .setView(infoView)
               .setPositiveButton
               ( R.string.confirm_done_button, new DialogInterface.OnClickListener() 
                 {
                    @Override
                    public void onClick
                    ( DialogInterface dialog
                    , int which
                    )
                    {
                       // Closing the dialog by the button or by cancelling clears
                       // showingTrackInfo, so a later recreation does not reopen it.
                       showingTrackInfo = false;
                    }
                 }
               )
               .setOnCancelListener
               ( new DialogInterface.OnCancelListener() 
                 {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                       showingTrackInfo = false;
                    }
                 }
               )
               .create();
         }
         case DIALOG_PROGRESS_MODAL:
         {
            ProgressDialog progressDialog 
               = new ProgressDialog(this);
            String message 
               = getString
               (R.string.getting_track_info)
               ;
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            // Cancelling drops the running lookup and its item and removes the dialog, so the next
            // showDialog builds it again through onCreateDialog.
            progressDialog.setOnCancelListener
               ( new DialogInterface.OnCancelListener() 
                 {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                       if (pendingTask != null)
                       {
                          pendingTask.cancel(true);
                          pendingTask = null;
                          pendingItem = null;
                          removeDialog
                            (DIALOG_PROGRESS_MODAL);
                       }
                    }
                 }
               );
            return progressDialog;
         }
         default:
         {
            return super.onCreateDialog(dialogID);
         }
      } //endswitch
   } //enddialog


   @Override
   protected void onPrepareDialog
   ( int dialogID
   , Dialog dialog
   )
   {
      // Preparing the info dialog fills its views; preparing the progress dialog is the point
      // where the track-info lookup actually starts.
      super.onPrepareDialog(dialogID, dialog);

      switch (dialogID)
      {
         case DIALOG_TRACK_INFO:
         {
            if (showingTrackInfo 
               && infoView != null
               )
            {
               TextView textView 
                  = (TextView) infoView
                  .findViewById
                  (R.id.title_text);
               if (textView != null)
               {
                  // An empty or missing title is shown as the no-title string.
                  String text = trackTitle;
                  if (   text == null 
                     || text.length() == 0
                     )
                     { text = getString(R.string.track_has_no_title); }
                  textView.setText(text);
               }

               View heading;
               View line;

               // Each section's heading, divider line and text are shown together when its value
               // is non-empty and hidden together otherwise; artist, album, year, stream status
               // and description all follow this pattern.
               heading 
                  = infoView
                  .findViewById
                  ( R.id.artist_heading
                  );
               line 
                  = infoView
                  .findViewById
                  ( R.id.artist_line
                  );
               textView 
                  = (TextView) infoView
                  .findViewById
                  ( R.id.artist_text
                  );

               if (   trackArtist != null 
                  && trackArtist.length() > 0
                  )
               {
                  if (heading != null)
                     { heading.setVisibility(View.VISIBLE); }
                  if (line != null) 
                     { line.setVisibility(View.VISIBLE); }
                  if (textView != null)
                  {
                     textView.setText
                        ( trackArtist
                        );
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     { heading.setVisibility(View.GONE); }
                  if (line != null) 
                     { line.setVisibility(View.GONE); }
                  if (textView != null) 
                     { textView.setVisibility(View.GONE); }
               }

               heading 
                  = infoView
                  .findViewById(R.id.album_heading);
               line 
                  = infoView
                  .findViewById(R.id.album_line);
               textView 
                  = (TextView) infoView
                  .findViewById(R.id.album_text);
               if (   trackAlbum != null 
                  && trackAlbum.length() > 0
                  )
               {
                  if (heading != null)
                     { heading.setVisibility(View.VISIBLE); }
                  if (line != null) 
                     { line.setVisibility(View.VISIBLE); }
                  if (textView != null)
                  {
                     textView.setText
                        ( trackAlbum
                        );
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     { heading.setVisibility(View.GONE); }
                  if (line    != null) 
                     { line.setVisibility(View.GONE); }
                  if (textView != null)
                     { textView.setVisibility(View.GONE); }
               }

               heading 
                  = infoView
                  .findViewById
                  (R.id.year_heading);
               line 
                  = infoView
                  .findViewById
                  (R.id.year_line);
               textView 
                  = (TextView) infoView
                  .findViewById
                  (R.id.year_text);
               if (   trackYear != null 
                  && trackYear.length() > 0
                  )
               {
                  if (heading != null)
                     { heading.setVisibility(View.VISIBLE); }
                  if (line != null) 
                     { line.setVisibility(View.VISIBLE); }
                  if (textView != null)
                  {
                     textView.setText
                        ( trackYear
                        );
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     { heading.setVisibility(View.GONE); }
                  if (line != null) 
                     { line.setVisibility(View.GONE); }
                  if (textView != null)
                     { textView.setVisibility(View.GONE); }
               }

               heading 
                  = infoView
                  .findViewById
                  (R.id.shoutcast_heading);
               line 
                  = infoView
                  .findViewById
                  ( R.id.shoutcast_line
                  );
               textView 
                  = (TextView) infoView
                  .findViewById
                  (R.id.shoutcast_text);
               if (   trackShoutcast != null 
                  && trackShoutcast.length() > 0
                  )
               {
                  if (heading != null)
                     { heading.setVisibility(View.VISIBLE); }
                  if (line != null) 
                     { line.setVisibility(View.VISIBLE); }
                  if (textView != null)
                  {
                     textView.setText
                        ( trackShoutcast
                        );
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                     { heading.setVisibility(View.GONE); }
                  if (line != null) 
                     { line.setVisibility(View.GONE); }
                  if (textView != null)
                     { textView.setVisibility(View.GONE); }
               }

               heading 
                  = infoView
                  .findViewById
                  ( R.id.description_heading
                  );
               line 
                  = infoView
                  .findViewById
                  ( R.id.description_line
                  );
               textView 
                  = (TextView) infoView
                  .findViewById
                  ( R.id.description_text
                  );
               if (   trackDescription != null 
                  && trackDescription.length() > 0
                  )
               {
                  if (heading != null)
                     { heading.setVisibility(View.VISIBLE); }
                  if (line != null) 
                     { line.setVisibility(View.VISIBLE); }
                  if (textView != null)
                  {
                     textView.setText
                        ( trackDescription
                        );
                     textView.setVisibility(View.VISIBLE);

                     ScrollView scrollView 
                        = (ScrollView) infoView
                        .findViewById
                        ( R.id.scrollview
                        );
                     if (scrollView != null)
                     {
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known; scrollY holds the restored offset or 0 for a new
                        // lookup.
                        final ScrollView scrollViewFinal 
                           = scrollView;
                        scrollView.post
                           ( new Runnable() 
                             {
                                @Override
                                public void run() 
                                {
                                   scrollViewFinal.scrollTo
                                      ( 0
                                      , scrollY
                                      );
                                }
                             }
                           );
                     }
                  }
               }
               else
               {
                  if (heading != null)
                     { heading.setVisibility(View.GONE); }
                  if (line != null) 
                     { line.setVisibility(View.GONE); }
                  if (textView != null)
                     { textView.setVisibility(View.GONE); }
               }
            }
            break;
         }
         case DIALOG_PROGRESS_MODAL:
         {
            final AudioItem itemFinal 
               = pendingItem;
            // With no pending item the dialog is removed and an error toast shown, posted so it
            // runs after the current show has finished.
            if (itemFinal == null)
            {
               if (handler != null)
               {
                  handler.post
                     ( new Runnable() 
                       {
                          @Override
                          public void run() 
                          {
                             removeDialog(DIALOG_PROGRESS_MODAL);
                             Toast.makeText
                                ( Audio229142.this
                                , R.string.unable_to_get_track_info
                                , Toast.LENGTH_LONG
                                ).show();
                          }
                       }
                     );
               }
               break;
            }

            if (itemFinal.type.isLive())
            {
               // Live streams are queried with MetadataTask, unless the URI matches the last bad
               // response, in which case empty metadata is shown at once without a new request.
               if (differsFromLastBad
                  (itemFinal.uri)
                  )
               {
                  pendingItem = itemFinal;

                  MetadataTask.MetadataCallback callback 
                     = new MetadataTask.MetadataCallback()
                  {
                     @Override
                     public void onMetadata
                     ( TrackMetadata metadata
                     )
                     {
                        showTrackInfo
                           ( itemFinal
                           , metadata
                           );
                     }
                     @Override
                     public void onError
                     ( String html
                     , int responseCode
                     )
                     {
                        // Only response codes -3 and -1 store the response text as the last bad
                        // one; every error still shows the dialog with empty metadata.
                        if (   responseCode == -3 
                           || responseCode == -1
                           )
                        {
                           lastBadHtml = html;
                        }
                        showTrackInfo
                           ( itemFinal
                           , TrackMetadata.empty()
                           );
                     }
                  }; //endcallback

                  MetadataTask metadataTask 
                     = new MetadataTask(callback);
                  // The task is kept so the progress dialog's cancel listener and onDestroy can
                  // cancel it.
                  pendingTask 
                     = metadataTask;

                  metadataTask.execute
                     ( itemFinal.uri
                     );
               }
               else
               {
                  showTrackInfo
                     ( itemFinal
                     , TrackMetadata.empty()
                     );
               }
            }

            else // media is not live stream
            {
               pendingItem = itemFinal;

               TrackInfoCallback callback 
                  = new TrackInfoCallback()
               {
                  @Override
                  public void onTrackInfo
                  ( TrackInfo info
                  )
                  {
                     removeDialog
                        (DIALOG_PROGRESS_MODAL);
                     pendingItem = null;
                     // The title always comes from the item; a null info result blanks artist,
                     // album and year. The description comes from the item and the scroll resets
                     // to the top.
                     trackTitle  = itemFinal.title;

                     if (info != null)
                     {
                        trackArtist 
                           = info.artist;
                        trackAlbum  
                           = info.album;
                        trackYear   
                           = info.year;
                     }
                     else
                     {
                        trackArtist = "";
                        trackAlbum  = "";
                        trackYear   = "";
                     }
                     trackShoutcast   = "";
                     trackDescription 
                        = itemFinal.description;
                     scrollY          = 0;
                     showingTrackInfo = true;

                     pendingTask = null;
                     showDialog
                        (DIALOG_TRACK_INFO);
                  }
               }; //endCallback

               // Bundled assets are read through an AssetFileDescriptor; anything else is fetched
               // by URI with RemoteInfoTask.
               if (itemFinal.isAsset())
               {
                  AssetInfoTask assetInfoTask 
                     = new AssetInfoTask(callback);
                  pendingTask 
                     = assetInfoTask;

                  try
                  {
                     String fileName 
                        = itemFinal.uri;
                     String folder 
                        = playlist != null ? playlist.folder : null;
                     // A non-empty playlist folder is prefixed, so a URI "x.mp3" in folder "f"
                     // opens asset "f/x.mp3".
                     if (   folder != null
                        && !folder.equals("")
                        ) 
                        { fileName = folder + "/" + fileName; }

                     AssetFileDescriptor assetFileDescriptor 
                        = getAssets().openFd(fileName);

                     assetInfoTask.execute
                        ( assetFileDescriptor
                        );
                  }
                  catch (IOException ex)
                  {
                     // When the asset cannot be opened, the info dialog still appears with only
                     // the title and description filled in.
                     ex.printStackTrace();
                     pendingTask = null;
                     pendingItem = null;

                     if (handler != null)
                     {
                        handler.post
                           ( new Runnable() 
                             {
                                @Override
                                public void run() 
                                {
                                   removeDialog
                                     (DIALOG_PROGRESS_MODAL);
                                   pendingItem = null;
                                   pendingTask = null;
                                   trackTitle  = itemFinal.title;
                                   trackArtist      
                                      = "";
                                   trackAlbum       
                                      = "";
                                   trackYear        
                                      = "";
                                   trackShoutcast   
                                      = "";
                                   trackDescription 
                                      = itemFinal.description;
                                   scrollY          
                                      = 0;
                                   showingTrackInfo 
                                      = true;
                                   showDialog
                                      (DIALOG_TRACK_INFO);
                                }
                             }
                           );
                     }
                  }
               } // endif-isAsset

               else // media is not an asset
               {
                  RemoteInfoTask remoteInfoTask 
                     = new RemoteInfoTask(callback);
                  pendingTask 
                     = remoteInfoTask;

                  remoteInfoTask.execute
                     ( itemFinal.uri
                     );
               }
            }

            break;
         } // endcase-progress-modal
      } //endswitch-on-dialogID
   } // endonPrepareDialog


   private void showTrackInfo
   ( final AudioItem item
   , final TrackMetadata metadata
   )
   {
      // Pending state is cleared first, and the UI work is posted to the handler because metadata
      // callbacks may arrive off the UI thread.
      pendingTask = null;
      pendingItem = null;

      if (handler != null)
      {
         handler.post
            ( new Runnable() 
              {
                 @Override
                 public void run() 
                 {
                    removeDialog
                      (DIALOG_PROGRESS_MODAL);

                    String shoutcast = "";
                    // Metadata that is the same object as TrackMetadata.empty() is treated as no
                    // data, leaving only the item title and an empty status section.
                    if (   metadata != null 
                       && metadata != TrackMetadata.empty()
                       )
                    {
                       String delim 
                          = System.getProperty
                          ("line.separator")
                          ;
                       // With a song title, the title reads as the item title, a blank line,
                       // then the song title.
                       if (metadata.getSongTitle().length() > 0)
                       {
                          // With a song title, the title reads as the item title, two line
                          // separators, then the song title.
                          trackTitle
                             = item.title
                             + delim
                             + delim
                             + metadata.getSongTitle()
                             ;
                       }
                       else
                       {
                          trackTitle = item.title;
                       }
                       // A non-zero status shows the online text, zero the offline text; then
                       // listener counts, peak, maximum and bitrate follow, each on its own line.
                       int statusResId 
                          = metadata.status != 0 
                          ? R.string.metadata_status_online 
                          : R.string.metadata_status_offline;
                       shoutcast 
                          = getString(statusResId);
                       shoutcast += delim;
                       shoutcast += getString
                          ( R.string.metadata_current_listeners
                          , metadata.currentListeners
                          , metadata.uniqueListeners
                          );
                       shoutcast += delim;
                       shoutcast += getString
                          ( R.string.metadata_peak_listeners
                          , metadata.peakListeners
                          );
                       shoutcast += delim;
                       shoutcast += getString
                          ( R.string.metadata_max_listeners
                          , metadata.maxListeners
                          );
                       shoutcast += delim;
                       shoutcast += getString
                          ( R.string.metadata_bitrate
                          , metadata.bitrate
                          );
                    }
                    else
                    {
                       trackTitle = item.title;
                    }

                    trackShoutcast   = shoutcast;
                    trackArtist      = "";
                    trackAlbum       = "";
                    trackYear        = "";
                    trackDescription = item.description;
                    scrollY          = 0;
                    showingTrackInfo = true;

                    showDialog
                      (DIALOG_TRACK_INFO);
                    differsFromLastBad
                       (item.uri);
                 }
              }
            );
      }
   }


   /**
    * The same click listener is attached to both the OK and Cancel buttons and tells them apart by
    * BUTTON_POSITIVE and BUTTON_NEGATIVE; the cancel listener covers the back key and outside
    * taps.
    */
   private void showConfirmDialog
   ( String prompt
   , DialogInterface.OnClickListener yesListener
   , DialogInterface.OnCancelListener cancelListener
   )
   {
      new AlertDialog.Builder(this)
         .setMessage
         (prompt)
         .setPositiveButton
         (R.string.confirm_ok_button, yesListener)
         .setNegativeButton
         (R.string.confirm_cancel_button, yesListener)
         .setOnCancelListener
         (cancelListener)
         .create()
         .show();
   }

   /**
    * Records the request, then needs WRITE_EXTERNAL_STORAGE before handing off to
    * startSetRingtone. Without it, the method either explains and then asks, or asks directly, and
    * the answer arrives in onRequestPermissionsResult keyed by the type.
    */
   private void requestSaveWithPermission
   ( int type
   , int index
   )
   {
      pendingType  = type;
      pendingIndex = index;
      
      int permission 
         = ContextCompat
         .checkSelfPermission
         ( this
         , Manifest.permission.WRITE_EXTERNAL_STORAGE
         );
      if (permission != PackageManager.PERMISSION_GRANTED)
      {
         // When the system suggests an explanation, a confirm dialog shows it first; only OK
         // continues to the permission request.
         if (ActivityCompat.shouldShowRequestPermissionRationale
            ( this
            , Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            )
         {
            String prompt 
               = getString
               (R.string.file_save_permission_request);

            DialogInterface.OnClickListener yesListener 
               = new DialogInterface.OnClickListener() 
            {
               @Override
               public void onClick(DialogInterface dialog, int which) 
               {
                  switch (which) 
                  {
                     case DialogInterface.BUTTON_POSITIVE: 
                     {
                        // pendingType is used as the request code so onRequestPermissionsResult
                        // can tell ringtone, notification and alarm apart.
                        ActivityCompat.requestPermissions
                           ( Audio229142.this
                           , new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}
                           , pendingType
                           );
                        break;
                     }
                     case DialogInterface.BUTTON_NEGATIVE: 
                     {
                        Audio229142.this.pendingType  = -1;
                        Audio229142.this.pendingIndex = -1;
                        break;
                     }
                     default: 
                     {
                        Audio229142.this.pendingType  = -1;
                        Audio229142.this.pendingIndex = -1;
                        break;
                     }
                  }
               }
            };

            DialogInterface.OnCancelListener cancelListener 
               = new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface arg0) 
               {
                  Audio229142.this.pendingType  = -1;
                  Audio229142.this.pendingIndex = -1;
               }
            };

            showConfirmDialog
               ( prompt
               , yesListener
               , cancelListener
               );
         } // endif-should-show-request-permission-rationale
         else
         {
            ActivityCompat.requestPermissions
               ( this
               , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
               , type
               );
         }
         // The ringtone work continues only from onRequestPermissionsResult once the user answers.
         return;
      } // endif-if-permission-not-granted

      // With the permission already granted, type 1, 2 or 3 maps to the ringtone, notification or
      // alarm type; for example, type 3 sets the item as the alarm sound.
      switch (type)
      {
         case 1: 
            { startSetRingtone(index, RingtoneManager.TYPE_RINGTONE); break; }
         case 2: 
            { startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break; }
         case 3: 
            { startSetRingtone(index, RingtoneManager.TYPE_ALARM); break; }
      }
      // The request is complete, so the pending fields go back to -1.
      pendingType  = -1;
      pendingIndex = -1;
   }


   @Override
   protected void onRestoreInstanceState
   ( Bundle savedInstanceState
   ) 
   { 
      super.onRestoreInstanceState(savedInstanceState); 
   }


   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive
      ( Context context
      , Intent intent
      )
      {
      }
   }


   /**
    * Each tick flips the elapsed-time text between visible and invisible. titleBlinkOn starts
    * false, so the first tick hides the text, the second shows it, and so on; nothing happens
    * while the view is null.
    */
   private BlinkTimer blinkTimer  
      = new BlinkTimer
      ( new Runnable() 
          {
              @Override
              public void run() 
              {
                 if (timeCurrentText != null) 
                 {
                    timeCurrentText.setVisibility
                      ( titleBlinkOn 
                      ? View.VISIBLE 
                      : View.INVISIBLE
                      );
                    titleBlinkOn = !titleBlinkOn;
                 }
              }
          }
      );

   private boolean titleBlinkOn  = false;


   // task to synch playlist items with cached items

   final class CacheSyncTask extends AsyncTask
   {
       /**
        * Must be assigned before the task executes, since doInBackground reads the activity's
        * playlist and services through it.
        */
       Audio229142 activity;

       @Override
       protected final Object doInBackground
       ( Object[] params
       )
       {
          // Without a playlist or a bound cache service there is nothing to sync, and the result
          // is false.
          Playlist playlist = activity.playlist;
          if (   playlist == null
              || activity.audioCacheService == null
              )
          {
                   if (activity.playlist != null)
                   {
                      AudioCacheService cacheService 
                         = activity.audioCacheService;
                   }

                   return new Boolean(false);
          }

          // The network and auto-download flags are read once, so every item in this pass uses the
          // same values.
          boolean networkIsAvailable 
             = NetworkState.isCacheAvailable();
          boolean autoCacheMode 
              = NetworkState.isDownloadAllowed();

            boolean gotUpdates = false;
            if (activity.audioService != null)
            {
                // Items are compared with the service's current item only when the service holds
                // this playlist; otherwise they are compared with an empty item.
                boolean isCurrentPlaylist 
                   = activity.playlist.isSameAs
                   ( activity.audioService.getPlaylist()
                   );
                AudioItem currentAudioItem 
                   = isCurrentPlaylist
                   ? activity.audioService.getCurrentItem()
                   : AudioItem.empty()
                   ;
                int numItems 
                   = activity.playlist.size();
                for (int i = 0; i < numItems; i++)
                {
                   // Cancellation from onStop is checked before each item so the loop ends
                   // promptly.
                   if (isCancelled()) 
                      { break; }

                   AudioItem item 
                      = activity.playlist.getItem(i);
                   if (item == null) continue;

                   String url 
                       = item.uri;
                   boolean mayBeCurrentAudioItem
                       = item.isSameAs(currentAudioItem);

                   if (activity.audioCacheService.hasItem(url))
                   {
                      CacheItem cacheItem 
                          = activity.audioCacheService.getItem(url);
                      // A downloaded cache entry counts as present only if the network check
                      // passes and the file exists; otherwise it is marked as not downloaded. When
                      // NetworkState.isCacheAvailable is false, every downloaded entry is marked
                      // not downloaded.
                      boolean cachedFileExists
                          = cacheItem.downloaded
                          && networkIsAvailable 
                          && activity.cachedFileExists(url);

                      if (   cacheItem.downloaded
                          && !cachedFileExists
                          )
                      {
                         activity.audioCacheService.setDownloaded
                             ( url, false );
                         gotUpdates = true;
                      }

                      CacheItem.CacheState cacheState 
                          = cacheItem.state;
                      // In auto-download mode, queued items start downloading without autoplay if
                      // they are downloadable and not live.
                      if (autoCacheMode 
                         && cacheState == CacheItem.CacheState.QUEUED
                         )
                      {
                         if (   item.isDownloadable()
                             && !item.type.isLive()
                             )
                         {
                            activity.audioCacheService.startDownload
                                ( item.uri
                                , false
                                , false
                                );
                         }
                      }
                      else if (  (  cacheState == CacheItem.CacheState.PLAYING  
                                 || cacheState == CacheItem.CacheState.STREAMING
                                 )
                              && (   !isCurrentPlaylist 
                                 || !mayBeCurrentAudioItem
                                 )
                              )
                      {
                         activity.audioCacheService.setStatus
                             ( url, CacheItem.CacheState.STOPPED );
                         gotUpdates = true;
                      }
                   }

                   // Only the service's current track on this playlist gets its live status copied
                   // below.
                   if (   !isCurrentPlaylist
                       || !mayBeCurrentAudioItem
                       )
                   {
                      continue;
                   }

                   // The current track is marked STREAMING or PLAYING while playing, or PAUSED
                   // while paused; any other state leaves it unchanged.
                   if (activity.audioService.isPlaying())
                   {
                      CacheItem.CacheState state 
                          = activity.audioService.isStreaming()
                          ? CacheItem.CacheState.STREAMING
                          : CacheItem.CacheState.PLAYING;
                      activity.audioCacheService.setStatus
                          ( url, state );
                      gotUpdates = true;
                   }
                   else if (activity.audioService.isPaused())
                   {
                      CacheItem.CacheState state 
                          = CacheItem.CacheState.PAUSED;
                      activity.audioCacheService.setStatus
                          ( url, state );
                      gotUpdates = true;
                   }
                } //endfor
            } //endif
            else // we haven't bound to audio (stream) service
            {
                // Without the player service, only the downloaded-file check runs for each item.
                int numItems 
                   = activity.playlist.size();
                for (int i = 0; i < numItems; i++)
                {
                   // stop the loop if the task has been cancelled

                   if (isCancelled()) 
                      { break; }

                   AudioItem item 
                      = activity.playlist.getItem(i);
                   if (item == null) continue;

                   String url 
                      = item.uri;

                   // if the track is in our cache
                   // then check if the cached file exists

                   if (   activity.audioCacheService.hasItem(url)
                      && activity.audioCacheService.getItem(url).downloaded
                      && !(networkIsAvailable && activity.cachedFileExists(url))
                      )
                   {
                      activity.audioCacheService.setDownloaded
                         ( url
                         , false
                         );
                      gotUpdates = true;
                   }
                }
            } //endelse

            return new Boolean(gotUpdates);
       } //enddoInBackground


       @Override
       protected final void onCancelled() // called from UI thread after cancel() is invoked
       {
       }


       /**
        * Redraws the list when the pass changed any cache entry, unless the task was cancelled or
        * the list view is gone.
        */
       @Override
       protected final void onPostExecute(Object result) // called from UI thread after task completes
       {
          Boolean gotUpdates = (Boolean) result;
          if (   !isCancelled() 
              && gotUpdates 
              && activity.recyclerView != null
              )
          {
             RecyclerView.Adapter adapter 
                = activity.recyclerView.getAdapter();
             if (adapter != null) 
              { adapter.notifyDataSetChanged(); }
          }
       } //endonPostExecute
   } //endclass CacheSyncTask

}

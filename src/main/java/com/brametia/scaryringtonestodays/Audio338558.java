/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, binds to AudioService for
 * playback and mirrors its state in the seek bar, the time labels, the play/pause buttons and the
 * shuffle and repeat icons. The playlist is either built at once from resource arrays or loaded
 * and expanded by Audio338558_PlaylistManager. Those results arrive through
 * PlaylistManagerReceiver and are then pushed into the service. The binding and the receivers are
 * set up in onStart and released in onStop, so callbacks treat the service and views as possibly
 * null. Per-track context actions set sounds after permission steps, share text or fetch track
 * info behind a progress dialog.
 */
package com.brametia.scaryringtonestodays;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio338558 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean sAutoStart = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * can be reached under the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Stays -1 until onCreate replaces it with AppUtils.getAppIndex; the share paths then pass it to
   * AppUtils.getAppName to build the fallback "listening to" text.
   */
  int accentColor = -1;
  /**
   * Set only by onToolbarSwatchReady when it receives a swatch other than -1, and then used as the
   * background of the music controls bar.
   */
  int toolbarColor;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved in
   * the instance state, and it is compared with the no_track string to decide whether a stopped
   * player blanks the title.
   */
  private String statusText;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshList starts track 0 and clears the flag;
   * onCreate resets it to false.
   */
  private boolean refreshPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
   * and survives recreation through the saved state.
   */
  private boolean refreshAction;
  private boolean retainingConfig;
  private MenuItem refreshMenuItem;
  /**
   * Remembers that refresh progress should be shown while the menu item does not exist yet;
   * onCreateOptionsMenu replays it through showRefreshMenu.
   */
  private boolean progressWanted;
  /**
   * The list shown in the RecyclerView. It may be null until a build or a manager broadcast
   * supplies it, and the receivers replace it whole.
   */
  private Playlist playlist;
  private PlaylistLoader cachePending;
  /**
   * Each receiver field is created and registered in onStart only when null, and unregistered and
   * nulled in onStop, so the pair runs once per visible period.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;
  /**
   * Request code 1, 2 or 3 (ringtone, notification or alarm) parked while a dialog, the system
   * settings screen or a permission prompt is open; -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist row index that goes with pendingRequestCode; it is cleared to -1 together with it on
   * every completion or cancel path.
   */
  private int pendingRequestIndex = -1;
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * Starts at STREAM but is overwritten in onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * True from onServiceConnected until onStop unbinds. audioService itself is kept after unbinding
   * and is only nulled in onDestroy.
   */
  private boolean serviceBound = false;
  /**
   * Set while a bindService call is outstanding, so onStart and playTrack do not bind twice;
   * onStop clears it together with serviceBound.
   */
  private boolean serviceStarting = false;
  private boolean cacheBound;
  /**
   * One Toast is created lazily and reused, so a new message replaces the text of the one on
   * screen instead of queueing another.
   */
  private Toast toast = null;
  /**
   * primaryColor colours the main controls and iconTint colours the inactive shuffle and repeat
   * icons; both are recomputed by applyToolbarColors.
   */
  private int primaryColor = -536870913;
  private int iconTint = -536870913;
  View trackInfoView;
  /**
   * True while the track info dialog (id 2) should be on screen; the dialog's Done and cancel
   * handlers clear it, and it is saved across recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  /**
   * Text for the track info dialog. fillTrackInfo writes these fields, onPrepareDialog reads them,
   * and onSaveInstanceState and onCreate carry them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched for the progress dialog (id 3). A non-null value restored in
   * onCreate counts as an open info request.
   */
  AudioItem pendingItem;
  /**
   * Background task fetching track info; it is cancelled when the progress dialog is cancelled and
   * in onDestroy.
   */
  TrackInfoTask currentTask;
  /**
   * URI compared by isNewHtml; a live item with this URI is shown with empty metadata instead of
   * starting a metadata fetch.
   */
  volatile String lastBadHtml;
  /**
   * Feature switches that gate the context menu entries and the share action item; all start true
   * here.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped on every blink tick, so the label alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created during construction, so it posts to the thread that built the activity; showTrackInfo
   * and the info-task paths use it to run dialog work there.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Receives the AudioService binding started in onStart or playTrack and reconciles the service's
   * playlist with the one on screen.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // The binder must be a ServiceBinder; any other binder type makes this cast throw
      // ClassCastException.
      Audio338558.this.audioService = ((AudioService)((ServiceBinder)paramIBinder).serviceRef.get());
      Audio338558.this.serviceBound = true;
      Audio338558.this.bindSeekBar();
      // A service that is already paused when the binding arrives gets the blinking time label, as
      // the Paused broadcast would give it.
      if (Audio338558.this.audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (Audio338558.this.blinkTask != null)
          Audio338558.this.blinkTask.start();
      }
      if ((Audio338558.this.playlist != null) && (Audio338558.this.audioService != null))
      {
        Playlist localPlaylist = Audio338558.this.audioService.getPlaylist();
        // When the service already holds a non-empty list, it is adopted only if isSameAs matches,
        // so the activity and service then share that one object with its current index. An
        // unrelated non-empty list in the service is left untouched.
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (Audio338558.this.playlist.isSameAs(localPlaylist))
          {
            Audio338558.this.playlist = localPlaylist;
            // Player type 0 (audio player), and auto-play false keeps the service from starting
            // a track just because it was handed a playlist.
            Audio338558.this.audioService.playerType = 0;
            Audio338558.this.audioService.setAutoPlay(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Audio338558.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null)
              localPlaylistAdapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          // An empty or missing service list is simply replaced by the activity's list.
          Audio338558.this.audioService.setPlaylist(Audio338558.this.playlist);
          Audio338558.this.audioService.playerType = 0;
          Audio338558.this.audioService.setAutoPlay(false);
        }
        if (Audio338558.this.refreshPending)
        {
          Audio338558.this.playTrack(0);
          Audio338558.this.refreshPending = false;
        }
      }
      // The icons are read from the stored modes, not from either playlist.
      Audio338558.this.setShuffleIcon(Audio338558.this.getShuffleMode());
      Audio338558.this.setRepeatIcon(Audio338558.this.getRepeatMode());
    }

    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio338558.this.serviceBound = false;
    }
  };
  /**
   * Cache service binding; on connect it asks the service to load the "Audio338558_cache.dat"
   * file, and on disconnect it drops cachePending.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      Audio338558.this.cacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).serviceRef.get());
      Audio338558.this.cacheBound = true;
      Audio338558.this.cacheService.requestLoad("Audio338558_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio338558.this.cacheBound = false;
      Audio338558.this.cachePending = null;
    }
  };
  // Makes the current-time label blink
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
  {
    // Each tick shows the label if blinkVisible is set and hides it otherwise, then flips the
    // flag. Visibility 4 is INVISIBLE, so the label keeps its space and the layout does not jump.
    public final void run()
    {
      if (Audio338558.this.currentTimeView != null)
      {
        if (Audio338558.this.blinkVisible)
          Audio338558.this.currentTimeView.setVisibility(0);
        else
          Audio338558.this.currentTimeView.setVisibility(4);
        Audio338558.this.blinkVisible = (!Audio338558.this.blinkVisible);
      }
    }
  });
  /**
   * Refreshes the seek bar and current time once, then reposts itself after 1000 ms only while the
   * service reports playing, so the loop ends by itself on pause or stop.
   */
  private Runnable seekUpdater = new Runnable()
  {
    public final void run()
    {
      if (Audio338558.this.audioService != null)
      {
        if (Audio338558.this.seekBar != null)
        {
          int i = Audio338558.this.audioService.getPosition();
          // -1 means the service has no position; SeekBar clamps the -1 progress to its minimum
          // and the label shows "0:00".
          if (i != -1)
          {
            Audio338558.this.seekBar.setProgress(i);
            Audio338558.this.setCurrentTime(TimeFormatter.format(i));
          }
          else
          {
            Audio338558.this.seekBar.setProgress(i);
            Audio338558.this.setCurrentTime("0:00");
          }
          if (Audio338558.this.audioService.isPlaying())
            Audio338558.this.seekBar.postDelayed(Audio338558.this.seekUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds share text for an item. A title with extras gets them in brackets, in the order album,
   * artist, year: title "Howl", album "Night", year "2001" gives "Howl (Night, 2001)", and artist
   * "Ann" alone gives "Howl (Ann)". A remote item has its URI appended after a space. With no
   * title the URI is used, and a null item leaves an empty argument, all wrapped in the
   * listening_to string.
   */
  private String buildTrackSummary(AudioItem paramAudioItem)
  {
    String str1 = "";
    if (paramAudioItem != null)
    {
      String str2 = paramAudioItem.title;
      if ((str2 != null) && (str2.length() > 0))
      {
        String str3 = paramAudioItem.album;
        String str4 = paramAudioItem.artist;
        String str5 = paramAudioItem.year;
        boolean bool1 = (str3 != null) && (str3.length() > 0);
        boolean bool2 = (str4 != null) && (str4.length() > 0);
        boolean bool3 = (str5 != null) && (str5.length() > 0);
        if ((bool1) || (bool2) || (bool3))
        {
          String str6 = str2 + " (";
          if (bool1)
          {
            str6 = str6 + str3;
            if (bool2)
              str6 = str6 + ", " + str4;
            if (bool3)
              str6 = str6 + ", " + str5;
          }
          else if (!bool2)
          {
            if (bool3)
              str6 = str6 + str5;
          }
          else
          {
            str6 = str6 + str4;
            if (bool3)
              str6 = str6 + ", " + str5;
          }
          str2 = str6 + ")";
        }
        if (paramAudioItem.isRemote())
          str1 = (str2.length() > 0 ? str2 + " " : str2) + paramAudioItem.uri;
        else
          str1 = str2;
      }
      else
      {
        String str7 = paramAudioItem.uri;
        if ((str7 != null) && (str7.length() > 0))
          str1 = paramAudioItem.uri;
      }
    }
    return getString(R.string.listening_to, new Object[] { str1 });
  }

  /**
   * Second step of setting a sound: parks the request, then either asks for storage write
   * permission or, if it is already granted (checkSelfPermission returns 0), sets the sound at
   * once. A permission request is answered in onRequestPermissionsResult, which reads the parked
   * index.
   */
  private void handleSetPermission(int paramInt1, int paramInt2)
  {
    this.pendingRequestCode = paramInt1;
    this.pendingRequestIndex = paramInt2;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When Android says a rationale should be shown, the request waits behind a confirm dialog,
      // and only the positive button (-1) goes on to the system prompt. Negative or cancel forget
      // the parked request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            switch (paramInt)
            {
            case -1:
              ActivityCompat.requestPermissions(Audio338558.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio338558.this.pendingRequestCode);
              return;
            case -2:
            default:
              Audio338558.this.pendingRequestCode = -1;
              Audio338558.this.pendingRequestIndex = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            Audio338558.this.pendingRequestCode = -1;
            Audio338558.this.pendingRequestIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }
    // Request codes map to sound types for setAudioAs: 1 gives type 1, 2 gives type 2 and 3 gives
    // type 4, matching the labels in ringtoneTypeLabel.
    switch (paramInt1)
    {
    case 1:
      setAudioAs(paramInt2, 1);
      break;
    case 2:
      setAudioAs(paramInt2, 2);
      break;
    case 3:
      setAudioAs(paramInt2, 4);
      break;
    default:
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingRequestIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the age limit as
   * MAX_AGE_MILLISECS. onCreate and onRestart pass one day (86400000 ms), and onCreate passes 0
   * when restoring an open info dialog. LOADED and NOT_LOADED broadcasts are handled by
   * PlaylistManagerReceiver.
   */
  private void startPlaylistLoad(long paramLong)
  {
    Intent localIntent = new Intent("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.action.LOAD", null, this, Audio338558_PlaylistManager.class);
    localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338558_playlist.json");
    localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * Fills the info dialog fields from an item and optional stream metadata. Artist, album and year
   * are always cleared here, so only title, status block and description can show. The metadata is
   * compared to TrackMetadata.empty() by identity, so only that instance counts as "no metadata".
   */
  private void fillTrackInfo(AudioItem paramAudioItem, TrackMetadata paramTrackMetadata)
  {
    String str2;
    if ((paramTrackMetadata != null) && (paramTrackMetadata != TrackMetadata.empty()))
    {
      String str1 = System.getProperty("line.separator");
      // The stream's song title goes under the title, separated by one blank line.
      if (paramTrackMetadata.getSongTitle().length() > 0)
        this.trackInfoTitle = (paramAudioItem.title + str1 + str1 + paramTrackMetadata.getSongTitle());
      else
        this.trackInfoTitle = paramAudioItem.title;
      // A non-zero status value selects the online status text.
      int i = paramTrackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
      // Five lines joined by the line separator: online or offline, current and unique listeners,
      // peak listeners, maximum listeners and bitrate, each formatted from a string resource.
      str2 = getString(i) + str1 + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramTrackMetadata.currentListeners), Integer.valueOf(paramTrackMetadata.uniqueListeners) }) + str1 + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramTrackMetadata.peakListeners) }) + str1 + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramTrackMetadata.maxListeners) }) + str1 + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramTrackMetadata.bitrate) });
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      str2 = "";
    }
    this.trackInfoShoutcast = str2;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }

  /**
   * Ends an info fetch: task and pending item are cleared at once, while the dialog swap is posted
   * to the handler, which runs it on the activity's thread even when this is called from
   * elsewhere. The progress dialog is removed so the next fetch builds a fresh one, and the info
   * dialog opens scrolled to the top.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final TrackMetadata paramTrackMetadata)
  {
    this.currentTask = null;
    this.pendingItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        public final void run()
        {
          Audio338558.this.removeDialog(3);
          Audio338558.this.fillTrackInfo(paramAudioItem, paramTrackMetadata);
          Audio338558.this.trackInfoScrollY = 0;
          Audio338558.this.showingTrackInfo = true;
          Audio338558.this.showDialog(2);
          Audio338558.this.isNewHtml(paramAudioItem.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL draws the shuffle icon in the inactive tint, and SHUFFLE only recolours it with
   * primaryColor, keeping its drawable. The method returns quietly when the controls layout has no
   * shuffle button.
   */
  private void setShuffleIcon(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton == null)
      return;
    int i;
    switch (paramShuffleMode)
    {
    case SEQUENTIAL:
      localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      i = this.iconTint;
      break;
    case SHUFFLE:
      i = this.primaryColor;
      break;
    default:
      localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      localImageButton.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
      return;
    }
    localImageButton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Applies a shuffle mode to the activity's list and the service's list, stores it under
   * PLAYLIST_MODE in getPrefs, updates the icon and shows the optional message. commit writes
   * synchronously, so getShuffleMode reads the new value right after.
   */
  private void applyShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
    {
      // Switching to SHUFFLE reshuffles the activity's list; switching back to SEQUENTIAL only
      // changes the mode field here.
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist localPlaylist = null;
    if (this.audioService != null)
      localPlaylist = this.audioService.getPlaylist();
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      // The service's list is reshuffled only when its shuffle order differs from the activity's
      // list, so the same order is not shuffled twice.
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !localPlaylist.hasSameOrder(this.playlist) : true))
        localPlaylist.shuffle();
    }
    setShuffleIcon(paramShuffleMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in
   * primaryColor, and ALL_TRACKS the plain icon in primaryColor. The method returns quietly when
   * the repeat indicator is absent.
   */
  private void setRepeatIcon(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView == null)
      return;
    int i;
    switch (paramRepeatMode)
    {
    case OFF:
      localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      i = this.iconTint;
      break;
    case ONE_TRACK:
      localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
      i = this.primaryColor;
      break;
    case ALL_TRACKS:
      localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
      i = this.primaryColor;
      break;
    default:
      localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      localImageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
      return;
    }
    localImageView.setColorFilter(i, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Pushes the repeat mode to the service and the activity's list, updates the icon, persists it
   * under REPEAT_MODE and shows the optional message.
   */
  private void applyRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = paramRepeatMode;
    setRepeatIcon(paramRepeatMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * The same click listener serves both buttons; it tells them apart by the button argument, -1
   * for positive and -2 for negative.
   */
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(R.string.confirm_ok_button, paramOnClickListener).setNegativeButton(R.string.confirm_cancel_button, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * Pause is shown only when the given flag is true and the service plays this screen's list;
   * otherwise play is shown. Visibility 8 is GONE, so exactly one of the two takes the slot.
   * Buttons are looked up lazily and either may be missing.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    boolean bool = (paramBoolean) && (isPlayingThisList());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (bool)
        this.playButton.setVisibility(8);
      else
        this.playButton.setVisibility(0);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (bool)
      {
        this.pauseButton.setVisibility(0);
        return;
      }
      this.pauseButton.setVisibility(8);
    }
  }

  /**
   * True only when the cache service is bound, the URI is non-empty and the file at the service's
   * path for it exists on disk.
   */
  private boolean isCacheFilePresent(String paramString)
  {
    return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.cacheService.getFilePath(paramString)).exists());
  }

  /**
   * True for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to choose
   * between fetching live metadata and showing none.
   */
  private boolean isNewHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }

  /**
   * First step of setting a sound on devices that restrict system settings. After confirmation it
   * opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
   * onActivityResult resumes the parked request from there.
   */
  private void handleWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    this.pendingRequestCode = paramInt1;
    this.pendingRequestIndex = paramInt2;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        switch (paramInt)
        {
        case -1:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
          Audio338558.this.startActivityForResult(localIntent, 50);
          return;
        case -2:
        default:
          Audio338558.this.pendingRequestCode = -1;
          Audio338558.this.pendingRequestIndex = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        Audio338558.this.pendingRequestCode = -1;
        Audio338558.this.pendingRequestIndex = -1;
      }
    });
  }

  // Keeps the service's playlist in step with a newly loaded or expanded one
  private void syncPlaylistWithService(Playlist paramPlaylist)
  {
    // Nothing happens without a bound service or a new list.
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.prepare();
        // When the service's list is another object, the service's current track is carried into
        // the new list only if isSameAs says both lists match. The service's own index is used
        // first, provided it still points at the item it plays. Otherwise the playing item is
        // looked up by item, then by URI. For example, index 3 holding a different item with the
        // playing item found at 5 sets the new list's index to 5.
        if (!localPlaylist.equals((Object)this.playlist))
        {
          // The service holds an unrelated list, so it keeps it and the new list is not handed
          // over.
          if (!localPlaylist.isSameAs(paramPlaylist))
            return;
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1)
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
            }
            else
            {
              i = -1;
            }
          }
          // An index of -1 or one out of range leaves the new list's current index as it was.
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }
        // The service's playback state is copied so rows render as playing, paused or stopped
        // before the next broadcast.
        paramPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.playerType = 0;
    }
  }

  /**
   * Null or empty messages show nothing; otherwise the shared Toast (length 0, short) gets the new
   * text.
   */
  private void showToast(String paramString)
  {
    if ((paramString == null) || (paramString.length() <= 0))
      return;
    if (this.toast == null)
      this.toast = Toast.makeText(this, "", 0);
    if (this.toast != null)
    {
      this.toast.setText(paramString);
      this.toast.show();
    }
  }

  /**
   * Colours the controls: -1 means take primaryColor from the text colour of the toolbar theme,
   * leaving it unchanged if that theme attribute does not resolve. iconTint starts equal to
   * primaryColor and becomes the theme's inactive variant of it when the theme resolves. Play,
   * pause, previous, next and both time labels use primaryColor; shuffle and repeat use iconTint.
   */
  private void applyToolbarColors(int paramInt)
  {
    if (paramInt == -1)
    {
      int j = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (j != 0)
      {
        paramInt = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, j));
        this.primaryColor = paramInt;
      }
    }
    else
    {
      this.primaryColor = paramInt;
    }
    this.iconTint = this.primaryColor;
    int i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (i != 0)
      this.iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, i), this.primaryColor);
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null)
      localImageView1.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null)
      localImageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null)
      localTextView1.setTextColor(this.primaryColor);
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null)
      localTextView2.setTextColor(this.primaryColor);
    ImageView localImageView3 = (ImageView)findViewById(R.id.prev);
    if (localImageView3 != null)
      localImageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView4 = (ImageView)findViewById(R.id.next);
    if (localImageView4 != null)
      localImageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView5 = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null)
      localImageView5.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
    ImageView localImageView6 = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView6 != null)
      localImageView6.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
    TextView localTextView3 = (TextView)findViewById(R.id.time_total);
    if (localTextView3 != null)
      localTextView3.setTextColor(this.primaryColor);
  }

  /**
   * Validates and hands a track to SetRingtoneService. The checks run in order: storage mounted,
   * list present, valid index, not a live stream, and, for type 1 only, isPhoneIdle. Each failure
   * shows a long toast and returns. The service receives the item, the playlist's asset folder and
   * the type code.
   */
  private void setAudioAs(int paramInt1, int paramInt2)
  {
    if (!"mounted".equals(Environment.getExternalStorageState()))
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { ringtoneTypeLabel(paramInt2) }), 1).show();
      return;
    }
    if (this.playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    AudioItem localAudioItem = null;
    if (this.playlist.isValidIndex(paramInt1))
      localAudioItem = this.playlist.getItem(paramInt1);
    if (localAudioItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
      return;
    }
    if (localAudioItem.type.isLive())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { ringtoneTypeLabel(paramInt2) }), 1).show();
      return;
    }
    if ((!isPhoneIdle()) && (paramInt2 == 1))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
      return;
    }
    Intent localIntent = new Intent(this, SetRingtoneService.class);
    localIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", localAudioItem);
    localIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    localIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", paramInt2);
    startService(localIntent);
  }

  private void setTotalTime(String paramString)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(paramString);
  }

  /**
   * Starts a track. The list's index is set first, so the list handed to the service already
   * points at the row. The item comes from the adapter, and nothing starts when the adapter or the
   * service is missing. trackTitleView is nulled so the following bindSeekBar refetches the
   * now-playing text. Without a binding it binds with flag 1 (BIND_AUTO_CREATE) and lets
   * onServiceConnected call bindSeekBar.
   */
  private void playTrack(int paramInt)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(paramInt);
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem = localPlaylistAdapter != null ? (AudioItem)localPlaylistAdapter.getItem(paramInt) : null;
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 0;
      this.audioService.setAutoPlay(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceStarting = true;
        bindService(localIntent, this.audioConnection, 1);
        return;
      }
      bindSeekBar();
    }
  }

  private void setCurrentTime(String paramString)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(paramString);
  }

  /**
   * Returns "audio_event".
   */
  private static String buildEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Labels the sound types used by setAudioAs: 1 ringtone, 2 notification sound, 4 alarm sound.
   * Any other value throws IllegalArgumentException.
   */
  private String ringtoneTypeLabel(int paramInt)
  {
    int i;
    if (paramInt != 4)
    {
      switch (paramInt)
      {
      case 1:
        i = R.string.ringtone;
        break;
      case 2:
        i = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + paramInt);
      }
    }
    else
    {
      i = R.string.alarm_sound;
    }
    return getString(i);
  }

  /**
   * Stores the text before touching the view, so statusText holds it even when the title view is
   * absent; the view is looked up once and cached until onStop or playTrack clears it.
   */
  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(paramString);
  }

  /**
   * Starts a full rebuild. An empty list carrying folder, stored modes and this class name is put
   * into the manager's static slot, then the manager expands it from the four resource arrays and
   * saves it as JSON. Refresh progress shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING
   * broadcast hides it.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio338558_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.folder = "Audio338558/playlist_711100_617121_338558";
    localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getShuffleMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.className = getClass().getName();
    Audio338558_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio338558_track_files);
    localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio338558_track_titles);
    localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio338558_track_descriptions);
    localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio338558_track_types);
    localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338558_playlist.json");
    localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshMenu();
  }

  /**
   * Installs the current list into the RecyclerView, creating the adapter on the first call and
   * swapping the list afterwards. It then scrolls to the row saved by savePosition. That row comes
   * from the per-activity preferences of getPreferences, not the getPrefs file that holds the
   * modes.
   */
  private void refreshList()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio338558));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
        localPlaylistAdapter.setPlaylist(this.playlist);
    }
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(i);
    }
    // A pending refresh plays track 0 only when the service exists and the list is present; the
    // flag is cleared in either case once those hold.
    if ((this.refreshPending) && (this.playlist != null) && (this.audioService != null))
    {
      boolean bool = this.playlist.isSameAs(this.audioService.getPlaylist());
      // A pending refresh starts the first track only when the service is stopped, or paused on a
      // different list.
      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool)))
        playTrack(0);
      this.refreshPending = false;
    }
  }

  /**
   * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, shared by every activity that
   * opens the same name.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.brametia.scaryringtonestodays.AudioActivity", 0);
  }

  /**
   * Reads the stored repeat mode, defaulting to OFF. valueOf never returns null, so the list and
   * service fallbacks run only when getPrefs returns null, and a stored name that is not a
   * RepeatMode makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.RepeatMode localRepeatMode;
    if (localSharedPreferences != null)
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      localRepeatMode = null;
    if (localRepeatMode == null)
    {
      if (this.playlist != null)
        return this.playlist.repeatMode;
      if (this.audioService != null)
        return this.audioService.getRepeatMode();
      localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }

  /**
   * Same lookup as getRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.ShuffleMode localShuffleMode;
    if (localSharedPreferences != null)
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      localShuffleMode = null;
    if (localShuffleMode == null)
    {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getShuffleMode();
      localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  /**
   * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, together with
   * the list's playback state and current index. refreshList reads the row back.
   */
  private void savePosition()
  {
    if (this.layoutManager == null)
      return;
    int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (i == -1)
      i = 0;
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putInt("listIndex", i);
        if (this.playlist != null)
        {
          localEditor.putString("playerState", this.playlist.playbackState.name());
          localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        localEditor.commit();
      }
    }
  }

  private boolean isPlayingThisList()
  {
    // True only when the service holds a list that isSameAs treats as the one shown here; most
    // player controls and broadcasts are gated on this.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * From API 23 changing system sounds needs the WRITE_SETTINGS grant; earlier versions need no
   * extra grant, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * True when there is no TelephonyManager or its phone type is not 0 (PHONE_TYPE_NONE). It gates
   * the ringtone context entry and type 1 in setAudioAs.
   */
  private boolean isPhoneIdle()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  /**
   * Shows refresh progress by expanding the refresh item's action view. When the menu has not been
   * built yet, progressWanted records the request for onCreateOptionsMenu instead.
   */
  private void showRefreshMenu()
  {
    boolean bool;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      bool = false;
    }
    else
    {
      bool = true;
    }
    this.progressWanted = bool;
  }

  private void hideRefreshMenu()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.progressWanted = false;
  }

  /**
   * Re-finds the seek bar on every call, because onStop drops it. It is enabled only when the
   * service plays this list. With a track loaded, its max is set to the duration, title and times
   * are filled and the one-second updater starts if playing. A user drag seeks the service and
   * updates the current time label.
   */
  private void bindSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar == null)
      return;
    if ((this.audioService != null) && (isPlayingThisList()))
    {
      this.seekBar.setEnabled(true);
      if (this.audioService.hasTrack())
      {
        this.seekBar.setMax(this.audioService.getDuration());
        if (this.trackTitleView == null)
          setTrackTitle(this.audioService.getNowPlayingText());
        int i = this.audioService.getPosition();
        String str;
        if (i != -1)
        {
          this.seekBar.setProgress(i);
          str = TimeFormatter.format(i);
        }
        else
        {
          this.seekBar.setProgress(0);
          str = "0:00";
        }
        setCurrentTime(str);
        int j = this.audioService.getDuration();
        setTotalTime(j != -1 ? TimeFormatter.format(j) : "0:00");
        if (this.audioService.isPlaying())
          this.seekBar.postDelayed(this.seekUpdater, 1000L);
      }
      else
      {
        this.seekBar.setProgress(0);
      }
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
        {
          // Programmatic progress updates come with the flag false and are ignored, so only drags
          // seek.
          if ((paramBoolean) && (Audio338558.this.audioService != null))
          {
            if (Audio338558.this.isPlayingThisList())
              Audio338558.this.audioService.seekTo(paramInt);
            Audio338558.this.setCurrentTime(TimeFormatter.format(paramInt));
          }
        }

        public final void onStartTrackingTouch(SeekBar paramSeekBar)
        {
        }

        public final void onStopTrackingTouch(SeekBar paramSeekBar)
        {
        }
      });
      updatePlayPauseButtons(this.audioService.isPlaying());
      return;
    }
    this.seekBar.setEnabled(false);
  }

  /**
   * Passes the current list through the manager's static slot and asks the manager to save it to
   * the playlist JSON file; a PLAYLIST_SAVED broadcast follows.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.action.SAVE", null, this, Audio338558_PlaylistManager.class);
    localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338558_playlist.json");
    Audio338558_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  @Override
  public final void onItemClick(int paramInt)
  {
    // Negative positions, such as RecyclerView's -1 for a detached row, are ignored.
    if (paramInt < 0)
      return;
    playTrack(paramInt);
    buildEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds a row's context menu. The item id is the row index and the group id names the action
   * that onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
   * Invalid rows get no entries.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(paramInt)))
      return;
    AudioItem localAudioItem = this.playlist.getItem(paramInt);
    if (localAudioItem != null)
    {
      paramContextMenu.setHeaderTitle(localAudioItem.title);
      paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((this.ringtoneEnabled) && (isPhoneIdle()))
      paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
    if (this.notificationEnabled)
      paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
    if (this.alarmEnabled)
      paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
    if (this.shareEnabled)
      paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
  }

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio338558_activity_title);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean isParentReachable()
  {
    // Checks through the shared parentChecker whether the parent screen can be reached for the
    // "material" key.
    return parentChecker.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request 50 returns from the system write-settings screen. If the grant now holds, a
   * still-parked request continues to the storage permission step; otherwise it is forgotten.
   */
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    if (paramInt1 == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingRequestIndex != -1))
          handleSetPermission(this.pendingRequestCode, this.pendingRequestIndex);
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the control bar. Play hands the whole list to the service with the list's current
   * index (0 with no list). Previous and next go through the service only when it plays this list;
   * otherwise they move the list's own cursor and redraw the rows. Shuffle toggles, and repeat
   * cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
   */
  public void onClick(View paramView)
  {
    if (paramView == null)
      return;
    int i = paramView.getId();
    if (i == R.id.play)
    {
      if (this.audioService != null)
      {
        // Play replaces the service's list with this one even when it held another, unlike the
        // reconciling paths.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 0;
        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        localIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        localIntent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
        startService(localIntent);
        buildEventName();
        getActivityTitleForAnalytics();
      }
      return;
    }
    if (i == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      return;
    }
    if (i == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      return;
    }
    if (i == R.id.prev)
    {
      if (isPlayingThisList())
      {
        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter localAdapter2 = this.recyclerView.getAdapter();
        if (localAdapter2 != null)
          localAdapter2.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    if (i == R.id.next)
    {
      if (isPlayingThisList())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();
        if (localAdapter1 != null)
          localAdapter1.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    if (i == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      return;
    }
    if (i == R.id.indicator_repeat)
    {
      Playlist.RepeatMode localRepeatMode = getRepeatMode();
      switch (localRepeatMode)
      {
      case OFF:
        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        return;
      case ALL_TRACKS:
        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        return;
      default:
        return;
      }
    }
  }

  /**
   * Routes context menu picks by group id, with the row index as item id; id -1 goes to the
   * superclass. Groups 1 to 3 pass through the write-settings step and then the storage step.
   * Group 4 shares. Groups 11 to 19 are cache and playback commands. Group 6, in the else branch,
   * opens the info progress dialog.
   */
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    if (i == -1)
      return super.onContextItemSelected(paramMenuItem);
    int j = paramMenuItem.getGroupId();
    if (j != 6)
    {
      Intent localIntent = null;
      boolean bool = false;
      groups: switch (j)
      {
      case 1:
        if (this.ringtoneEnabled)
        {
          // With the settings grant already held the storage step runs directly; otherwise the
          // write-settings screen comes first and onActivityResult resumes from there.
          if (canWriteSettings())
          {
            handleSetPermission(1, i);
            return true;
          }
          handleWriteSettingsPermission(1, i);
          return true;
        }
        break;
      case 2:
        if (this.notificationEnabled)
        {
          if (canWriteSettings())
          {
            handleSetPermission(2, i);
            return true;
          }
          handleWriteSettingsPermission(2, i);
          return true;
        }
        break;
      case 3:
        if (this.alarmEnabled)
        {
          if (canWriteSettings())
          {
            handleSetPermission(3, i);
            return true;
          }
          handleWriteSettingsPermission(3, i);
          return true;
        }
        break;
      case 4:
        if (this.shareEnabled)
        {
          if (this.playlist != null)
          {
            AudioItem localAudioItem1 = this.playlist.getItem(i);
            if (localAudioItem1 != null)
            {
              String str1 = buildTrackSummary(localAudioItem1);
              // An empty summary falls back to "listening to" with the app's name.
              String str2 = str1.length() == 0 ? getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.accentColor) }) : str1;
              localIntent = new Intent("android.intent.action.SEND");
              localIntent.setType("text/plain");
              localIntent.putExtra("android.intent.extra.TEXT", str2);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
          if (localIntent != null)
          {
            startActivity(localIntent);
            return true;
          }
        }
        break;
      default:
        switch (j)
        {
        // 11 downloads with autoplay and 12 without; the bound cache service is called directly,
        // else the AudioCacheService is started with a DOWNLOAD intent carrying the URI and
        // autoplay flag. 13 cancels, which needs the bound service, and 19 deletes by service call
        // or DELETE intent.
        case 11:
          if (this.playlist != null)
          {
            AudioItem localAudioItem2 = this.playlist.getItem(i);
            // Only remote (downloadable), non-live items can be downloaded.
            if ((localAudioItem2 != null) && (localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLive()))
            {
              if (this.cacheService != null)
              {
                this.cacheService.startDownload(localAudioItem2.uri, false, true);
                break;
              }
              Intent localIntent2 = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent2.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", localAudioItem2.uri);
              localIntent2.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
              startService(localIntent2);
              break;
            }
          }
          // A labelled break leaves both switches and reaches the final return true without the
          // analytics calls; a plain break inside the inner switch runs them.
          break groups;
        case 12:
          if (this.playlist != null)
          {
            AudioItem localAudioItem3 = this.playlist.getItem(i);
            if ((localAudioItem3 != null) && (localAudioItem3.isDownloadable()) && (!localAudioItem3.type.isLive()))
            {
              if (this.cacheService != null)
              {
                this.cacheService.startDownload(localAudioItem3.uri, false, false);
                return true;
              }
              Intent localIntent3 = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent3.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", localAudioItem3.uri);
              localIntent3.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
              startService(localIntent3);
              return true;
            }
          }
          break groups;
        case 13:
          if ((this.playlist != null) && (this.cacheService != null))
          {
            AudioItem localAudioItem4 = this.playlist.getItem(i);
            if (localAudioItem4 != null)
            {
              this.cacheService.cancelDownload(localAudioItem4.uri);
              return true;
            }
          }
          break groups;
        case 14:
        // 14 and 15 both play the row.
        case 15:
          playTrack(i);
          break;
        case 16:
          // Pause and stop apply only when the service plays this list and the row is the current track.
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
          {
            this.audioService.playerType = 0;
            this.audioService.setAutoPlay(false);
            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return true;
          }
          break groups;
        case 17:
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
          {
            this.audioService.playerType = 0;
            this.audioService.setAutoPlay(false);
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return true;
          }
          break groups;
        // Rewinds the current track to 0 when the service plays this list, and in either case
        // resets the row's cached size to 0 when the cache service is bound. The rows are redrawn
        // only if one of these happened.
        case 18:
          if ((this.audioService != null) && (this.playlist != null))
          {
            if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
            {
              this.audioService.playerType = 0;
              this.audioService.setAutoPlay(false);
              this.audioService.seekTo(0);
              if (this.cacheService != null)
                this.cacheService.setSize(this.playlist.getUri(i), 0);
              bool = true;
            }
            else if (this.cacheService != null)
            {
              this.cacheService.setSize(this.playlist.getUri(i), 0);
              bool = true;
            }
            if (bool)
            {
              RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
              if (localAdapter != null)
              {
                localAdapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break groups;
        case 19:
          if (this.playlist != null)
          {
            AudioItem localAudioItem5 = this.playlist.getItem(i);
            if (localAudioItem5 != null)
            {
              if (this.cacheService != null)
              {
                this.cacheService.deleteItem(localAudioItem5.uri);
                return true;
              }
              Intent localIntent4 = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              localIntent4.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", localAudioItem5.uri);
              startService(localIntent4);
              return true;
            }
          }
          break groups;
        default:
          return super.onContextItemSelected(paramMenuItem);
        }
        buildEventName();
        getActivityTitleForAnalytics();
        return true;
      }
    }
    else if (this.playlist != null)
    {
      AudioItem localAudioItem6 = this.playlist.getItem(i);
      if (localAudioItem6 != null)
      {
        // Live and file items both wait as pendingItem; onPrepareDialog for id 3 chooses how to
        // fetch their info.
        localAudioItem6.type.isLive();
        this.pendingItem = localAudioItem6;
        showDialog(3);
      }
    }
    return true;
  }

  /**
   * Inflates the controls stub, wires the buttons, sets up the list, restores dialog and title
   * state, and obtains the playlist. setInflatedId(-1) is NO_ID, so the inflated controls keep the
   * id from their own layout. The service binding waits for onStart.
   */
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setToolbarTitle(R.string.Audio338558_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(8);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);
    if (localImageButton1 != null)
      localImageButton1.setOnClickListener(this);
    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);
    if (localImageButton2 != null)
      localImageButton2.setOnClickListener(this);
    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null)
      localImageButton3.setOnClickListener(this);
    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null)
      localImageButton4.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.accentColor == -1)
      this.accentColor = AppUtils.getAppIndex(this);
    boolean bool1;
    // bool1 becomes true when the info dialog was showing or an info fetch was pending before
    // recreation.
    if (paramBundle != null)
    {
      bool1 = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = bool1;
      // The key "LastBad7Html" must match the one written in onSaveInstanceState.
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null)
        bool1 = true;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.progressWanted = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.refreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool1 = false;
    }
    this.refreshPending = false;
    // Unless the manager is loading or expanding, an expandable list is loaded by the service and arrives by
    // broadcast; a fixed list is built from resources at once.
    if (!Audio338558_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio338558_track_types, R.array.Audio338558_track_files);
      if (this.playlistExpandable)
      {
        this.refreshAction = true;
        // The load age limit is one day, unless track info was on screen or being fetched, in
        // which case 0 is passed.
        startPlaylistLoad((!this.showingTrackInfo) && (!bool1) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.folder = "Audio338558/playlist_711100_617121_338558";
        Playlist.PlaylistExpander localPlaylistExpander1 = localPlaylistExpander.withResources(this, R.array.Audio338558_track_files, R.array.Audio338558_track_titles, R.array.Audio338558_track_descriptions, R.array.Audio338558_track_types);
        localPlaylistExpander1.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistExpander1.shuffleMode = getShuffleMode();
        localPlaylistExpander1.repeatMode = getRepeatMode();
        localPlaylistExpander1.className = getClass().getName();
        this.playlist = localPlaylistExpander1.build();
        refreshList();
      }
    }
    else
    {
      // While the manager is busy, no list is built now; the result arrives by broadcast, and a
      // fresh start only recomputes whether the list is expandable.
      if (paramBundle == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio338558_track_types, R.array.Audio338558_track_files);
        this.refreshAction = this.playlistExpandable;
      }
      if (Audio338558_PlaylistManager.isExpanding(this))
        showRefreshMenu();
    }
    // Stream 3 is STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null)
      this.lastRotation = localDisplay.getRotation();
    // -1 takes the theme colours until onToolbarSwatchReady supplies real ones.
    applyToolbarColors(-1);
  }

  /**
   * Builds the managed dialogs: id 2 is the track info dialog, whose view onPrepareDialog fills
   * before each show. Id 3 is the indeterminate progress dialog, and cancelling it cancels the
   * running info task and removes the dialog so it is rebuilt next time.
   */
  protected Dialog onCreateDialog(int paramInt)
  {
    switch (paramInt)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.Audio338558_activity_title).setView(this.trackInfoView).setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          Audio338558.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          Audio338558.this.showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          if (Audio338558.this.currentTask != null)
          {
            Audio338558.this.currentTask.cancel(true);
            Audio338558.this.currentTask = null;
            Audio338558.this.pendingItem = null;
            Audio338558.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default:
      return super.onCreateDialog(paramInt);
    }
  }

  /**
   * Inflates the options menu. Share is forced into the toolbar (setShowAsAction 2 is
   * SHOW_AS_ACTION_ALWAYS) or removed when disabled. The refresh item is kept only when
   * refreshAction is set, and its reference lets show/hideRefreshMenu drive its progress; any
   * remembered progress request is replayed here.
   */
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (this.shareMenuEnabled)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    if (this.refreshAction)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.progressWanted)
        showRefreshMenu();
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info task and drops references so late results have nothing to show.
   */
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.currentTask != null)
    {
      this.currentTask.cancel(true);
      this.currentTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
  }

  /**
   * Handles the options menu. Refresh saves the scroll row and re-expands the list. The repeat
   * items need a list and otherwise fall to the superclass. The shuffle items apply the mode but
   * still return false, so the superclass sees them too.
   */
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, 1).show();
      bool = true;
      break;
    case R.id.refresh:
      savePosition();
      expandPlaylist();
      buildEventName();
      getActivityTitleForAnalytics();
      bool = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.OFF, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    case R.id.share:
      // Share text comes from the service's now-playing text, ignoring the no_track placeholder,
      // plus the URI for remote items. Without a loaded track it is the summary of the list's
      // current row, and with neither it falls back to the app name.
      String str1 = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String str2 = this.audioService.getNowPlayingText();
        if ((str2 != null) && (str2.length() > 0) && (!str2.equals(getString(R.string.no_track))))
          str1 = getString(R.string.listening_to, new Object[] { str2 });
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isRemote()))
        {
          if (str1.length() > 0)
            str1 = str1 + " ";
          str1 = str1 + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        str1 = buildTrackSummary(this.playlist.getCurrentItem());
      }
      String str3 = str1.length() == 0 ? getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.accentColor) }) : str1;
      Intent localIntent1 = new Intent("android.intent.action.SEND");
      localIntent1.setType("text/plain");
      localIntent1.putExtra("android.intent.extra.TEXT", str3);
      startActivity(localIntent1);
      bool = true;
      break;
    case R.id.shuffle_mode_off:
      applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      bool = false;
      break;
    case R.id.shuffle_mode_on:
      applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      bool = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      bool = true;
      break;
    default:
      bool = false;
      break;
    }
    if (!bool)
      return super.onOptionsItemSelected(paramMenuItem);
    return true;
  }

  /**
   * Saves the scroll row every time the screen leaves the foreground, so refreshList can restore
   * it.
   */
  protected void onPause()
  {
    super.onPause();
    savePosition();
    this.retainingConfig = false;
  }

  /**
   * Shows a heading, divider line and text of the info dialog together when the value is
   * non-empty, and hides all three (GONE) when it is null or empty. It needs trackInfoView to
   * exist.
   */
  private void setTrackInfoSection(int paramInt1, int paramInt2, int paramInt3, String paramString)
  {
    View localView1 = this.trackInfoView.findViewById(paramInt1);
    View localView2 = this.trackInfoView.findViewById(paramInt2);
    TextView localTextView = (TextView)this.trackInfoView.findViewById(paramInt3);
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (localView1 != null)
        localView1.setVisibility(0);
      if (localView2 != null)
        localView2.setVisibility(0);
      if (localTextView != null)
      {
        localTextView.setText(paramString);
        localTextView.setVisibility(0);
      }
    }
    else
    {
      if (localView1 != null)
        localView1.setVisibility(8);
      if (localView2 != null)
        localView2.setVisibility(8);
      if (localTextView != null)
        localTextView.setVisibility(8);
    }
  }

  /**
   * For id 2 it fills the info dialog from the stored fields and restores the description scroll
   * in a posted runnable, so it runs after layout. For id 3 it starts the fetch for pendingItem. A
   * live stream gets a MetadataTask, or empty metadata when its URI equals lastBadHtml. An asset
   * gets an AssetInfoTask on an opened file descriptor, and anything else gets a RemoteInfoTask on
   * its URI.
   */
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null)
          localTextView1.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        setTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
        setTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
        setTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
        setTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
        setTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0) && (localTextView2 != null))
        {
          final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (localScrollView != null)
          {
            localScrollView.post(new Runnable()
            {
              public final void run()
              {
                localScrollView.scrollTo(0, Audio338558.this.trackInfoScrollY);
              }
            });
          }
        }
      }
    }
    else if (paramInt == 3)
    {
      final AudioItem localAudioItem = this.pendingItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLive())
        {
          if (isNewHtml(localAudioItem.uri))
          {
            this.pendingItem = localAudioItem;
            MetadataTask localMetadataTask = new MetadataTask(new Audio338558$16(this, localAudioItem));
            this.currentTask = localMetadataTask;
            localMetadataTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, TrackMetadata.empty());
          return;
        }
        this.pendingItem = localAudioItem;
        TrackInfoCallback localFileInfoCallback = new Audio338558$17(this, localAudioItem);
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(localFileInfoCallback);
          this.currentTask = localAssetInfoTask;
          try
          {
            String str1 = localAudioItem.uri;
            String str2 = this.playlist != null ? this.playlist.folder : null;
            // An asset path is the playlist folder plus "/" plus the item URI, or the bare URI
            // when there is no folder: folder "f" and URI "a.mp3" give "f/a.mp3".
            String str3 = (str2 != null) && (!"".equals(str2)) ? str2 + "/" + str1 : str1;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str3) });
            return;
          }
          catch (IOException localIOException)
          {
            // A failed open drops the task; the info dialog then shows the item's own title and
            // description.
            localIOException.printStackTrace();
            this.currentTask = null;
            this.pendingItem = null;
            if (this.handler != null)
            {
              this.handler.post(new Audio338558$18(this, localAudioItem));
            }
            return;
          }
        }
        RemoteInfoTask localRemoteInfoTask = new RemoteInfoTask(localFileInfoCallback);
        this.currentTask = localRemoteInfoTask;
        localRemoteInfoTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // No pending item means nothing to fetch, so the progress dialog is closed with a toast.
      if (this.handler != null)
      {
        this.handler.post(new Audio338558$19(this));
      }
    }
  }

  /**
   * Ticks the sub-menu entries that match the stored shuffle and repeat modes each time the menu
   * is shown.
   */
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem1 = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem1 != null)
    {
      SubMenu localSubMenu1 = localMenuItem1.getSubMenu();
      if (localSubMenu1 != null)
      {
        MenuItem localMenuItem2 = localSubMenu1.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localMenuItem2 != null)
          localMenuItem2.setChecked(true);
      }
    }
    MenuItem localMenuItem3 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem3 != null)
    {
      SubMenu localSubMenu2 = localMenuItem3.getSubMenu();
      if (localSubMenu2 != null)
      {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        int i = R.id.repeat_mode_off;
        switch (localRepeatMode)
        {
        case ONE_TRACK:
          i = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          i = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem localMenuItem4 = localSubMenu2.findItem(i);
        if (localMenuItem4 != null)
          localMenuItem4.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  /**
   * Results for the storage permission prompt. A grant (0 in the first slot) sets the parked row
   * as ringtone, notification or alarm (codes 1, 2, 3 to types 1, 2, 4). An empty result array,
   * which Android delivers for an interrupted prompt, does nothing. The parked request is cleared
   * in every case.
   */
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setAudioAs(this.pendingRequestIndex, 1);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setAudioAs(this.pendingRequestIndex, 2);
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setAudioAs(this.pendingRequestIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingRequestIndex = -1;
  }

  /**
   * For expandable lists only, a restart repeats the last manager step: an EXPANDED status
   * re-expands, and a SAVED status reloads with a one-day age limit.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus localPlaylistStatus = Audio338558_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED)
        startPlaylistLoad(86400000L);
    }
  }

  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that a configuration change is retaining state; onPause clears the mark.
   */
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate reads back. When the info dialog is showing, its current scroll
   * offset is read from the view so the restored dialog opens at the same place.
   */
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    AudioItem localAudioItem = this.pendingItem;
    if (localAudioItem != null)
      paramBundle.putParcelable("GettingTrackInfo", localAudioItem);
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.progressWanted);
    paramBundle.putBoolean("NeedRefreshAction", this.refreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  /**
   * Binds AudioService with the START action and flag 1 (BIND_AUTO_CREATE) unless already bound or
   * binding. It registers the three receivers once each with the DEFAULT category, then binds the
   * seek bar with whatever service reference is held.
   */
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceStarting))
    {
      this.serviceStarting = true;
      Intent localIntent = new Intent("com.brametia.scaryringtonestodays.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.audioConnection, 1);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
      localIntentFilter3.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter3.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
      localIntentFilter3.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
      localIntentFilter3.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
        registerReceiver(this.audioReceiver, localIntentFilter3);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        registerReceiver(this.ringtoneReceiver, localIntentFilter2);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter1.addAction("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter1.addAction("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter1.addAction("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter1.addAction("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        registerReceiver(this.playlistReceiver, localIntentFilter1);
    }
    bindSeekBar();
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * sync, unbinds, unregisters the receivers and stops blinking. Cached views are dropped so they
   * are found again after the next start.
   */
  protected void onStop()
  {
    super.onStop();
    // An expandable list is saved on leaving view, unless the manager is saving or expanding.
    if ((this.playlistExpandable) && (!Audio338558_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceStarting = false;
    }
    if (this.audioReceiver != null)
    {
      unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // The blink timer would keep ticking on this stopped screen. onServiceConnected starts it again
    // after the rebind in onStart if the service is still paused; the label is left visible (0).
    if (this.blinkTask != null)
    {
      this.blinkTask.stop();
      if (this.currentTimeView != null)
        this.currentTimeView.setVisibility(0);
    }
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshMenu();
  }

  /**
   * A first argument of -1 leaves the controls background alone; the second is passed to
   * applyToolbarColors, where -1 means theme colours.
   */
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    if (paramInt1 != -1)
    {
      this.toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarColors(paramInt2);
  }

  protected void onUserLeaveHint()
  {
  }

  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(str))
        "com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(str);
    }
  }

  /**
   * Applies manager results. LOADED and EXPANDED adopt the manager's current list with the stored
   * modes and reconcile it with the service. NOT_LOADED starts an expansion, and ERROR with
   * ERROR_EXPANDING hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      boolean bool = true;
      if ("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str))
      {
        // Decided before this.playlist is replaced: the list is pushed to the service only when
        // the service exists and holds no list or one that isSameAs matches to the old list.
        if ((Audio338558.this.audioService == null) || ((Audio338558.this.audioService.getPlaylist() != null) && (!Audio338558.this.audioService.getPlaylist().isSameAs(Audio338558.this.playlist))))
          bool = false;
        Playlist.RepeatMode localRepeatMode2 = Audio338558.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode2 = Audio338558.this.getShuffleMode();
        // getCurrentPlaylist returns the list last loaded or expanded; null means nothing to apply.
        Playlist localPlaylist2 = Audio338558_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist2 != null)
        {
          Audio338558.this.playlist = localPlaylist2;
          Audio338558.this.playlist.repeatMode = localRepeatMode2;
          Audio338558.this.playlist.shuffleMode = localShuffleMode2;
          Audio338558.this.syncPlaylistWithService(Audio338558.this.playlist);
          Audio338558.this.refreshList();
          Audio338558.this.setShuffleIcon(Audio338558.this.getShuffleMode());
          Audio338558.this.setRepeatIcon(Audio338558.this.getRepeatMode());
          // A loaded list is saved again right away, and the blinking label comes back if the
          // service is paused on this list.
          Audio338558.this.savePlaylist();
          if (bool)
          {
            Audio338558.this.audioService.setPlaylist(Audio338558.this.playlist);
            Audio338558.this.audioService.playerType = 0;
          }
          Audio338558.this.bindSeekBar();
          if ((Audio338558.this.audioService != null) && (Audio338558.this.isPlayingThisList()) && (Audio338558.this.audioService.getState() == AudioService.PlaybackState.Paused))
          {
            if (Audio338558.this.blinkTask != null)
              Audio338558.this.blinkTask.start();
          }
        }
        return;
      }
      if ("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
      {
        Audio338558.this.expandPlaylist();
        return;
      }
      if ("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
      {
        if ((Audio338558.this.audioService == null) || ((Audio338558.this.audioService.getPlaylist() != null) && (!Audio338558.this.audioService.getPlaylist().isSameAs(Audio338558.this.playlist))))
          bool = false;
        Playlist.RepeatMode localRepeatMode1 = Audio338558.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode1 = Audio338558.this.getShuffleMode();
        Playlist localPlaylist1 = Audio338558_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist1 != null)
        {
          Audio338558.this.playlist = localPlaylist1;
          Audio338558.this.playlist.repeatMode = localRepeatMode1;
          Audio338558.this.playlist.shuffleMode = localShuffleMode1;
          Audio338558.this.syncPlaylistWithService(Audio338558.this.playlist);
          Audio338558.this.refreshList();
          Audio338558.this.setShuffleIcon(Audio338558.this.getShuffleMode());
          Audio338558.this.setRepeatIcon(Audio338558.this.getRepeatMode());
          if (bool)
          {
            Audio338558.this.audioService.setPlaylist(Audio338558.this.playlist);
            Audio338558.this.audioService.playerType = 0;
          }
        }
        // Progress is hidden even when the manager had no list to hand over.
        Audio338558.this.hideRefreshMenu();
        return;
      }
      if ((!"com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str)) && ("com.brametia.scaryringtonestodays.Audio338558.PlaylistManager.broadcast.ERROR".equals(str)))
      {
        // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
        // IllegalArgumentException.
        String str1 = paramIntent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
        if (str1 != null)
        {
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str1);
          switch (localPlaylistStatus)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Audio338558.this.hideRefreshMenu();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  /**
   * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored unless the
   * service plays this screen's list. State changes update the buttons, blinking and title and
   * redraw the rows; position changes move the seek bar; text changes set the title; errors show
   * their message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if (!Audio338558.this.isPlayingThisList())
        return;
      if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(str1))
      {
        String str2 = paramIntent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
        paramIntent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(str2))
        {
        // Preparing resets the bar and time for the new track and shows pause while it loads.
        case Preparing:
          if (Audio338558.this.audioService != null)
            Audio338558.this.setTrackTitle(Audio338558.this.audioService.getNowPlayingText());
          Audio338558.this.updatePlayPauseButtons(true);
          stopBlinking();
          if (Audio338558.this.seekBar != null)
            Audio338558.this.seekBar.setProgress(0);
          Audio338558.this.setCurrentTime("0:00");
          break;
        // Stopped resets the bar and time, shows play and blanks the title unless it already shows
        // the no_track placeholder.
        case Stopped:
          if (Audio338558.this.seekBar == null)
            Audio338558.this.seekBar = ((SeekBar)Audio338558.this.findViewById(R.id.seekbar));
          if (Audio338558.this.seekBar != null)
            Audio338558.this.seekBar.setProgress(0);
          Audio338558.this.setCurrentTime("0:00");
          Audio338558.this.updatePlayPauseButtons(false);
          stopBlinking();
          if ((Audio338558.this.statusText != null) && (!Audio338558.this.statusText.equals(Audio338558.this.getString(R.string.no_track))))
            Audio338558.this.setTrackTitle("");
          break;
        case Playing:
          Audio338558.this.bindSeekBar();
          Audio338558.this.updatePlayPauseButtons(true);
          stopBlinking();
          break;
        // Paused shows play and starts the time label blinking until Playing, Preparing or Stopped
        // stops it.
        case Paused:
          Audio338558.this.updatePlayPauseButtons(false);
          if (Audio338558.this.blinkTask != null)
            Audio338558.this.blinkTask.start();
          break;
        default:
          break;
        }
        RecyclerView.Adapter localAdapter = Audio338558.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(str1))
      {
        if (Audio338558.this.seekBar != null)
        {
          int i = paramIntent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
          Audio338558.this.seekBar.setProgress(i);
          Audio338558.this.setCurrentTime(TimeFormatter.format(i));
        }
        return;
      }
      if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1))
      {
        String str3 = paramIntent.getStringExtra("com.brametia.scaryringtonestodays.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track placeholder. Non-empty text is blanked while the service
        // is stopped, unless the title shows the placeholder, matching the Stopped case above.
        if ((str3 != null) && (str3.length() != 0))
        {
          if ((Audio338558.this.audioService != null) && (Audio338558.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio338558.this.statusText != null) && (!Audio338558.this.statusText.equals(Audio338558.this.getString(R.string.no_track))))
            str3 = "";
        }
        else
        {
          str3 = Audio338558.this.getString(R.string.no_track);
        }
        Audio338558.this.setTrackTitle(str3);
        return;
      }
      if ((!"com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(str1)) && ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(str1)))
      {
        String str4 = paramIntent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
        if (str4 != null)
          Audio338558.this.setTrackTitle(str4);
      }
    }

    /**
     * Stops the blink timer and leaves the label visible, but only when the label exists.
     */
    private void stopBlinking()
    {
      if ((Audio338558.this.blinkTask != null) && (Audio338558.this.currentTimeView != null))
      {
        Audio338558.this.blinkTask.stop();
        Audio338558.this.currentTimeView.setVisibility(0);
      }
    }
  }

  // Brings the cache entries' states in line with the playlist and player
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Activity whose list and services doInBackground reads from the AsyncTask worker thread.
     */
    Audio338558 owner;

    /**
     * Walks the list and adjusts each cache entry. It returns whether anything changed, so
     * onPostExecute redraws the rows only then. Items are matched against the service's current
     * item only when the service plays this list; otherwise they are compared with
     * AudioItem.empty(). The loop stops early once the task is cancelled, as onStop does.
     */
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = this.owner.playlist;
      boolean bool1 = false;
      if ((localPlaylist != null) && (this.owner.cacheService != null))
      {
        boolean cacheAvailable = NetworkState.isCacheAvailable();
        boolean bool3 = NetworkState.isDownloadAllowed();
        if (this.owner.audioService != null)
        {
          boolean bool4 = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
          AudioItem localAudioItem1 = bool4 ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
          int i = this.owner.playlist.size();
          bool1 = false;
          for (int j = 0; (j < i) && (!isCancelled()); j++)
          {
            AudioItem localAudioItem2 = this.owner.playlist.getItem(j);
            if (localAudioItem2 != null)
            {
              String str1 = localAudioItem2.uri;
              boolean bool5 = localAudioItem2.isSameAs(localAudioItem1);
              if (this.owner.cacheService.hasItem(str1))
              {
                CacheItem localCacheItem = this.owner.cacheService.getItem(str1);
                // A downloaded entry loses that mark unless the cache is available and its file is
                // present.
                if ((localCacheItem.downloaded) && (!((cacheAvailable) && (this.owner.isCacheFilePresent(str1)))))
                {
                  this.owner.cacheService.setDownloaded(str1, false);
                  bool1 = true;
                }
                CacheItem.CacheState localCacheState1 = localCacheItem.state;
                // Queued entries start downloading only when downloads are allowed and the item
                // is downloadable and not live.
                if ((bool3) && (localCacheState1 == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLive()))
                    this.owner.cacheService.startDownload(localAudioItem2.uri, false, false);
                }
                else if (((localCacheState1 == CacheItem.CacheState.PLAYING) || (localCacheState1 == CacheItem.CacheState.STREAMING)) && ((!bool4) || (!bool5)))
                {
                  this.owner.cacheService.setStatus(str1, CacheItem.CacheState.STOPPED);
                  bool1 = true;
                }
              }
              // The current item gets STREAMING or PLAYING while the service plays, or PAUSED
              // while it is paused. In any other state continue leaves its entry untouched.
              if ((bool4) && (bool5))
              {
                CacheItem.CacheState localCacheState2;
                if (this.owner.audioService.isPlaying())
                {
                  if (this.owner.audioService.isStreaming())
                    localCacheState2 = CacheItem.CacheState.STREAMING;
                  else
                    localCacheState2 = CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if (!this.owner.audioService.isPaused())
                    continue;
                  localCacheState2 = CacheItem.CacheState.PAUSED;
                }
                this.owner.cacheService.setStatus(str1, localCacheState2);
                bool1 = true;
              }
            }
          }
        }
        else
        {
          // Without a bound player only the downloaded-file check runs.
          int k = this.owner.playlist.size();
          bool1 = false;
          for (int m = 0; (m < k) && (!isCancelled()); m++)
          {
            AudioItem localAudioItem3 = this.owner.playlist.getItem(m);
            if (localAudioItem3 != null)
            {
              String str2 = localAudioItem3.uri;
              if ((this.owner.cacheService.hasItem(str2)) && (this.owner.cacheService.getItem(str2).downloaded) && (!((cacheAvailable) && (this.owner.isCacheFilePresent(str2)))))
              {
                this.owner.cacheService.setDownloaded(str2, false);
                bool1 = true;
              }
            }
          }
        }
      }
      else if (this.owner.playlist != null)
      {
        AudioCacheService localAudioCacheService = this.owner.cacheService;
      }
      return new Boolean(bool1);
    }

    protected final void onCancelled()
    {
    }

    /**
     * Redraws the rows only for a finished, uncancelled run that reported a change and while the
     * list view exists.
     */
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (this.owner.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.owner.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}

/*
 * An activity that shows a playlist of sound clips in a list, plays them through a bound player
 * service and lets the user set a clip as ringtone, notification or alarm sound. onCreate either
 * builds the playlist directly from resource arrays or asks Audio229143_PlaylistManager to load or
 * expand it, and the result comes back through PlaylistManagerReceiver. The playlist is shared
 * with the player service once both are present, and playback and errors come back through
 * AudioServiceReceiver. Ringtone actions pass through a write-settings step and a
 * storage-permission step before SetRingtoneService is started. A track info dialog fetches stream
 * metadata or file tags in the background and fills shared fields that survive recreation through
 * the saved state bundle.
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
import android.text.format.DateUtils;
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
 * PlaylistAdapter calls back into this activity through the two listener interfaces for row taps
 * and row context menus, and View.OnClickListener serves the player controls.
 */
public class Audio229143 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Dialog ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills
   * it or starts the fetch that fills it.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  private static boolean sessionOpen = true;

  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
   * with the "material" theme.
   */
  private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

  /**
   * -1 means not yet resolved; onCreate fills it from AppUtils.getAppIndex, and the share actions
   * use it to look up the app name when no track text is available.
   */
  int sourceId = -1;
  /**
   * Ringtone kind (1 ringtone, 2 notification, 3 alarm) waiting on a permission dialog or the
   * system settings screen; -1 means nothing is pending.
   */
  private int permissionRequestCode = -1;
  /**
   * Playlist row the pending ringtone action applies to; set and cleared together with
   * permissionRequestCode.
   */
  private int permissionTrackIndex = -1;

  /**
   * Refreshed from PodcastPreferences each time the activity starts.
   */
  private PlayerType playbackMode = PlayerType.STREAM;

  /**
   * True when the playlist is loaded, expanded and saved through Audio229143_PlaylistManager as a
   * JSON file instead of being built in place; it also gates the refresh action, the save in
   * onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;

  // If the freshly created playlist should start playing automatically.
  private boolean autoPlayPending;

  private Toast toast = null;

  private int noValueA = 0xdfffffff;

  private int noValueB = 0xdfffffff;
  /**
   * serviceBound becomes true in onServiceConnected; bindRequested is set when bindService is
   * called, so onStart and playTrack do not bind twice before the connection arrives. Both are
   * reset in onStop.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * These flags decide which context menu entries are added and whether their handlers act;
   * sharing is off by default.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = false;
  /**
   * When true, onCreateOptionsMenu pins the share item to the action bar; otherwise the item is
   * removed.
   */
  private boolean shareInActionBar = false;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask metadataTask;
  /**
   * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Contents of the track info dialog, written by the fetch callbacks and saved to and restored
   * from the instance bundle so the dialog can be rebuilt after recreation.
   */
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose info is being fetched; saved under "GettingTrackInfo" so the fetch can resume after
   * recreation.
   */
  AudioItem pendingItem;
  /**
   * Background fetch for the track info dialog; cancelled when the progress dialog is cancelled or
   * the activity is destroyed.
   */
  TrackInfoTask pendingTask;
  /**
   * Uri of the last live stream whose metadata fetch failed with status -1 or -3; isNewBadHtml
   * skips fetching it again. Declared volatile so a write made on one thread is visible on others.
   */
  volatile String lastBadHtml;
  /**
   * When false, onCreateOptionsMenu removes the refresh item.
   */
  private boolean needRefreshAction;
  /**
   * Records that the refresh spinner was requested before the menu item existed, so
   * onCreateOptionsMenu can show it once the menu is built.
   */
  private boolean progressWhenReady;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while true, onDestroy
   * and onUserLeaveHint leave playback running.
   */
  private boolean retainingInstance;
  /**
   * True while the track info dialog is meant to be visible; the Done button and cancellation
   * reset it.
   */
  boolean showingTrackInfo;
  private MenuItem refreshMenuItem;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  /**
   * Keeps the last vibrant toolbar colour; a colour of -1 is ignored.
   */
  private int toolbarSwatch;
  /**
   * Last status line shown in the title view, kept for the saved state.
   */
  private String statusText;
  /**
   * Cleared in onStop; every use checks it for null first.
   */
  private SeekBar seekBar;
  /**
   * Looked up lazily by the setters and reset when stale.
   */
  private TextView timeCurrentView;
  private TextView trackTitleView;

  /**
   * Player service obtained from the binder in onServiceConnected; cleared in onDestroy. Most
   * actions check it for null because it is unset until the connection arrives.
   */
  private AudioService service;
  /**
   * Audio cache service from cacheConnection; when it is null, the download and delete actions
   * fall back to startService intents.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private PlaylistLoader cacheClient;
  private boolean blinkVisible = false;
  /**
   * Created during activity construction, so posted runnables run on that thread's looper, the
   * main thread.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation recorded in onCreate; onPause compares it with the current rotation.
   */
  private int lastRotation = -1;

  /**
   * Each tick flips the elapsed-time text between visible and invisible, giving a blinking
   * display.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run()
    {
      if(timeCurrentView != null)
      {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Updates the seek bar and the elapsed time once per second while playing.
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run()
    {
      if(service != null && seekBar != null)
      {
        // A position of -1 means the service has none; the bar is still set to -1 and the text
        // falls back to "0:00".
        int position = service.getPosition();

        if(position != -1)
        {
          seekBar.setProgress(position);
          setTimeCurrentText(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setTimeCurrentText("0:00");
        }

        // The runnable reschedules itself only while playing, so the one-second loop ends by
        // itself once playback stops or pauses.
        if(service.isPlaying())
        {
          seekBar.postDelayed(Audio229143.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio229143_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Rows do not change the list's size, so RecyclerView can skip a full relayout when items
    // change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved only once per instance.
    if(sourceId == -1)
    {
      sourceId = AppUtils.getAppIndex(this);
    }

    boolean gettingTrackInfo;

    if(savedInstanceState != null)
    {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      // Keys here must match those written in onSaveInstanceState, including the unusual
      // "LastBad7Html".
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      // A saved pending item means the track info fetch was still running, so the restore is
      // treated as a dialog in progress.
      if(pendingItem != null)
      {
        gettingTrackInfo = true;
      }

      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      // Puts the restored status line back into the title view.
      if(statusText != null)
      {
        setStatusText(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      gettingTrackInfo = false;
    }

    // Only a fresh launch (no saved bundle) asks for automatic playback of the first track.
    autoPlayPending = (savedInstanceState == null);

    // When the manager is not already busy, the playlist is either requested from it or built
    // here; while it is busy, its result will arrive through PlaylistManagerReceiver instead.
    if(!Audio229143_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio229143_track_types, R.array.Audio229143_track_files);

      if(playlistExpandable)
      {
        needRefreshAction = true;
        // A one-day age limit is passed in the normal case; when the track info dialog is open or
        // being fetched, 0 is passed instead.
        loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // A playlist that cannot be expanded is built synchronously from the resource arrays,
        // using the stored repeat and shuffle modes, and shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio229143/playlist_711100_617121_229143";

        Playlist.PlaylistExpander resources = builder.withResources(this, R.array.Audio229143_track_files,
          R.array.Audio229143_track_titles, R.array.Audio229143_track_descriptions, R.array.Audio229143_track_types);
        resources.source = Playlist.PlaylistSource.MANUAL;
        resources.shuffleMode = getShuffleMode();
        resources.repeatMode = getRepeatMode();
        resources.className = getClass().getName();
        playlist = resources.build();

        refreshTrackList();
      }
    }
    else
    {
      // On a fresh start during a load, expandability is still computed so the refresh action
      // matches; after recreation the restored values are kept.
      if(savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio229143_track_types, R.array.Audio229143_track_files);
        needRefreshAction = playlistExpandable;
      }

      // An expansion already in progress keeps its spinner across recreation.
      if(Audio229143_PlaylistManager.isExpanding(this))
      {
        showRefreshSpinner();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is visible.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    loadAds();

    // The starting rotation lets onPause tell a rotation apart from the user leaving.
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    if(display != null)
    {
      lastRotation = display.getRotation();
    }
  }

  /**
   * ringtoneType here is the menu group code 1, 2 or 3, not a RingtoneManager constant; it doubles
   * as the permission request code so onRequestPermissionsResult can pick the matching sound type.
   * The pair is stored first so a later callback knows which row to use.
   */
  private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
  {
    permissionRequestCode = ringtoneType;
    permissionTrackIndex = trackIndex;
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if(permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      // When Android asks for a rationale, a confirm dialog explains the request first; only the
      // positive button goes on to request the permission.
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch(which)
            {
              case Dialog.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio229143.this,
                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                break;

              // The negative button shares this listener and clears the pending action.
              default:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
          }
        };

        // Dismissing the dialog without a button also clears the pending action.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this,
          new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
      }
    }
    else
    {
      // Permission already granted: the group code is mapped to a RingtoneManager type. An unknown
      // code sets nothing, and the pending pair is cleared either way.
      switch(ringtoneType)
      {
        case 1:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      permissionRequestCode = -1;
      permissionTrackIndex = -1;
    }
  }

  /**
   * ringtoneType is a RingtoneManager constant here. The checks run in order: external storage
   * mounted, a playlist present, the index valid, the item not live, then the phone check for the
   * ringtone case; each failure shows its own toast.
   */
  private void setRingtone(int trackIndex, int ringtoneType)
  {
    Playlist pl = this.playlist;

    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if(pl != null)
      {
        AudioItem item = null;

        if(pl.isValidIndex(trackIndex))
        {
          item = pl.getItem(trackIndex);
        }

        if(item != null)
        {
          if(item.type.isLive())
          {
            // getRingtoneTypeName throws IllegalArgumentException for any type other than the
            // three RingtoneManager constants.
            String stringFormat = getString(R.string.unable_to_set_live_stream,
              getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, stringFormat, Toast.LENGTH_LONG).show();
          }
          else if(isNotGsmPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
          {
            // The work is done by SetRingtoneService, which receives the item, the playlist's
            // asset folder and the sound type as extras.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", pl.folder);
            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
          else
          {
            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast.show();
          }
        }
        else
        {
          Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG);
          toast.show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String fmt = getString(R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, fmt, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Applies a repeat mode to the service, the shown playlist and the shared preferences that
   * getRepeatMode reads, then optionally shows a message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if(service != null)
    {
      service.setRepeatMode(mode);
    }

    if(playlist != null)
    {
      playlist.repeatMode = mode;
    }

    // The preference file name and "REPEAT_MODE" key must match getRepeatMode.
    SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity",
      Context.MODE_PRIVATE);

    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if(editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes synchronously, so the next getRepeatMode call sees the new value.
        editor.commit();
      }
    }

    if(message != null && message.length() > 0)
    {
      // One Toast is reused, so rapid taps replace its text instead of queuing several toasts.
      if(toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Returns the label used in the "unable to set" messages.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    switch(ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);

      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  /**
   * Asks the manager service to load the saved JSON playlist if it is not older than maxAgeMillis.
   * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.action.LOAD",
      null, this, Audio229143_PlaylistManager.class);
    intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
      "Audio229143_playlist.json");
    intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAgeMillis);
    startService(intent);
  }

  /**
   * Both buttons share one listener, so callers tell them apart by the which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(R.string.confirm_ok_button, listener)
      .setNegativeButton(R.string.confirm_cancel_button, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * The playlist is handed to the manager through setCurrentPlaylist rather than the intent, so it
   * must be set before startService.
   */
  private void savePlaylistFile()
  {
    Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.action.SAVE",
      null, this, Audio229143_PlaylistManager.class);
    intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
      "Audio229143_playlist.json");
    Audio229143_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Seeds the manager with an empty playlist that carries folder, source, modes and class name,
   * then passes the resource ids of the track arrays so the manager fills it. SAVE_AFTER_EXPANDING
   * asks the manager to write the JSON file itself, and the spinner runs until PLAYLIST_EXPANDED
   * or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio229143_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.folder = "Audio229143/playlist_711100_617121_229143";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();

    Audio229143_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio229143_track_files);
    intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio229143_track_titles);
    intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio229143_track_descriptions);
    intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio229143_track_types);
    intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
      "Audio229143_playlist.json");
    intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshSpinner();
  }

  /**
   * True only when the player service and the shown playlist both exist and the service is playing
   * this same playlist.
   */
  private boolean isPlaylistActive()
  {
    AudioService svc = this.service;
    Playlist pl = this.playlist;
    return (svc != null && pl != null && pl.isSameAs(svc.getPlaylist()));
  }

  /**
   * Marks the row as current, then sends the service a play request for that index. Looking the
   * row up in the adapter also acts as a bounds check; without an item or a service nothing is
   * sent, though the current index has already changed.
   */
  private void playTrack(int position)
  {
    AudioService svc = this.service;

    if(playlist != null)
    {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
    AudioItem selectedItem = null;

    if(adapter != null)
    {
      selectedItem = (AudioItem) adapter.getItem(position);
    }

    if(selectedItem != null && svc != null)
    {
      // The service is given this playlist before the play intent, so the track index refers to
      // the right list.
      svc.setPlaylist(playlist);
      svc.playerType = 1;
      svc.setAutoPlay(false);

      String action = svc.getPlayAction();
      Intent intent = new Intent(action, null, this, svc.getClass());
      intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", position);
      startService(intent);
      // Forces setStatusText to look the title view up again.
      trackTitleView = null;

      // Binding here covers a play request made before onStart's binding completed or after an
      // unbind.
      if(!serviceBound)
      {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Builds "title (artist, album, year)" and leaves out empty parts. For example, title "A",
   * artist "B" and year "C" give "A (B, C)". A remote item has its uri appended after a space.
   * With no title the uri alone is used, and the result is wrapped in R.string.listening_to.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String nowPlaying = "";

    if(item != null)
    {
      String title = item.title;

      if(title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if(hasArtist || hasAlbum || hasYear)
        {
          title += " (";

          if(hasArtist)
          {
            title += artist;

            if(hasAlbum)
            {
              title += ", " + album;
            }

            if(hasYear)
            {
              title += ", " + year;
            }
          }
          else if(hasAlbum)
          {
            title += album;

            if(hasYear)
            {
              title += ", " + year;
            }
          }
          else if(hasYear)
          {
            title += year;
          }

          title += ")";
        }

        if(item.isRemote())
        {
          if(title.length() > 0)
          {
            title += " ";
          }

          title += item.uri;
        }

        nowPlaying = title;
      }
      else
      {
        // With no title only the uri is used; with neither, the empty string is wrapped in the
        // format.
        String path = item.uri;

        if(path != null && path.length() > 0)
        {
          nowPlaying = item.uri;
        }
      }
    }

    String format = getString(R.string.listening_to, nowPlaying);
    return format;
  }

  /**
   * Attaches a PlaylistAdapter the first time and afterwards only swaps its playlist, then scrolls
   * to the row saved by saveListIndex. Returns at once before the list view exists.
   */
  private void refreshTrackList()
  {
    if(recyclerView == null)
    {
      return;
    }
    else if(recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
        playlist, R.layout.audio_list_row_audio229143));
    }
    else
    {
      PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

      if(adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

    if(prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);

      if(layoutManager != null)
      {
        layoutManager.scrollToPosition(index);
      }
    }

    AudioService svc = this.service;
    Playlist pl = this.playlist;

    // Automatic playback starts track 0 when the service is stopped, or paused on a different
    // playlist; a paused session of this same playlist is left alone. The flag is cleared either
    // way so this happens at most once per launch.
    if(autoPlayPending && pl != null && svc != null)
    {
      Playlist oldPlaylist = svc.getPlaylist();
      boolean playlistLoaded = pl.isSameAs(oldPlaylist);

      if(svc.isStopped() || (svc.isPaused() && !playlistLoaded))
      {
        playTrack(0);
      }

      autoPlayPending = false;
    }
  }

  private void setStatusText(String status)
  {
    // Stored even when no title view is found, so the saved state still carries it.
    statusText = status;

    if(trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if(trackTitleView != null)
    {
      trackTitleView.setText(status);
    }
  }

  private void setTimeCurrentText(String text)
  {
    if(timeCurrentView == null)
    {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }

    if(timeCurrentView != null)
    {
      timeCurrentView.setText(text);
    }
  }

  // Hands a newly loaded playlist to the player service, keeping the current track selected.
  private void updateServicePlaylist(Playlist newPlaylist)
  {
    AudioService svc = this.service;

    if(svc != null && newPlaylist != null)
    {
      Playlist oldPlaylist = svc.getPlaylist();

      if(oldPlaylist != null)
      {
        Playlist.prepare();

        // The track index is remapped only when the service's playlist does not equal this one.
        // A different playlist makes the method return before setPlaylist, so an unrelated session
        // is never replaced.
        if(!oldPlaylist.equals(playlist))
        {
          if(!oldPlaylist.isSameAs(newPlaylist))
          {
            return;
          }

          int currentIndex = oldPlaylist.getCurrentIndex();

          // The saved index is trusted only if it still points at the track the service is
          // playing. Otherwise the track is looked up in the new list, first by item and then by
          // uri; if neither finds it the index stays -1 and the current index is left unset.
          if(currentIndex == -1 || !AudioItem.areSame(
            oldPlaylist.getItem(currentIndex), svc.getCurrentItem()))
          {
            AudioItem currentItem = svc.getCurrentItem();

            if(currentItem != null)
            {
              currentIndex = newPlaylist.indexOf(currentItem);

              if(currentIndex == -1)
              {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }

          if(newPlaylist.isValidIndex(currentIndex))
          {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }

        // The service's playback state is copied into the new playlist so rows can show it.
        newPlaylist.playbackState = svc.getState();
      }

      // Reached when the service has no playlist or the early return above was not taken; the new
      // list replaces the service's.
      svc.setPlaylist(newPlaylist);
      svc.playerType = 1;
    }
  }

  /**
   * Bound in onStart and playTrack; unbound in onStop.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      ServiceBinder b = (ServiceBinder) binder;
      // The service instance is read from the binder's serviceRef.
      service = (AudioService) b.serviceRef.get();
      serviceBound = true;
      Playlist pl = playlist;
      AudioService svc = service;

      if(pl != null && svc != null)
      {
        Playlist oldPlaylist = svc.getPlaylist();

        // An empty service takes this playlist; a service already holding the same playlist is
        // kept and this activity adopts its instance, so the list shows the service's current
        // index and state. A service holding a different, non-empty playlist is left untouched.
        if(oldPlaylist == null || oldPlaylist.size() == 0)
        {
          svc.setPlaylist(pl);
          svc.playerType = 1;
          svc.setAutoPlay(false);
        }
        else if(pl.isSameAs(oldPlaylist))
        {
          playlist = oldPlaylist;
          svc.playerType = 1;
          svc.setAutoPlay(false);
          PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

          if(adapter != null)
          {
            adapter.setPlaylist(oldPlaylist);
          }
        }

        // Automatic playback is checked here as well as in refreshTrackList because either the
        // playlist or the connection may arrive first; whichever finds both present starts it,
        // with the same rule.
        if(autoPlayPending)
        {
          boolean playlistLoaded = pl.isSameAs(svc.getPlaylist());

          if(svc.isStopped() || (svc.isPaused() && !playlistLoaded))
          {
            playTrack(0);
          }

          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; service keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Registered in onStart for the player service's state, position, text, track and error
   * broadcasts. Every broadcast is ignored unless the service is playing this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if(!isPlaylistActive())
      {
        return;
      }

      if("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action))
      {
        String newState = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
        int type = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if(adapter != null)
        {
          // A state change redraws every row, since any row may show the playing state.
          adapter.notifyDataSetChanged();
        }
      }
      else if("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action))
      {
        if(seekBar != null)
        {
          // The seek bar and elapsed-time text follow the service's reported position.
          int pos = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setTimeCurrentText(TimeFormatter.format(pos));
        }
      }
      else if("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      }
      else if("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");

        if(message != null)
        {
          // Playback error messages replace the status line in the title view.
          setStatusText(message);
        }
      }
    }
  }

  /**
   * Handles the manager service's results for load, expand, save and error.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      AudioService svc = service;
      boolean wasServicePlaylist = false;

      if("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.broadcast.PLAYLIST_LOADED"
        .equals(action))
      {
        // Whether the service was following this screen's playlist, or had none, is decided before
        // the field is replaced; afterwards the comparison would be against the new list.
        wasServicePlaylist = (svc != null && (svc.getPlaylist() == null
          || svc.getPlaylist().isSameAs(playlist)));
        // Repeat and shuffle modes are read before the swap and applied to the loaded playlist, so
        // the user's choice wins over what the file stored.
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
        Playlist pl = Audio229143_PlaylistManager.getCurrentPlaylist();

        if(pl != null)
        {
          playlist = pl;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          updateServicePlaylist(playlist);

          refreshTrackList();
          // A playlist loaded from file is saved again straight away.
          savePlaylistFile();

          if(wasServicePlaylist)
          {
            service.setPlaylist(playlist);
            service.playerType = 1;
          }
        }
      }
      else if("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action))
      {
        // No usable saved file, so the playlist is rebuilt from resources.
        expandPlaylist();
      }
      else if("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action))
      {
        wasServicePlaylist = (svc != null && (svc.getPlaylist() == null
          || svc.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
        Playlist pl = Audio229143_PlaylistManager.getCurrentPlaylist();

        if(pl != null)
        {
          playlist = pl;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          updateServicePlaylist(playlist);

          // No save here: the expansion request asked the manager to save after expanding.
          refreshTrackList();

          if(wasServicePlaylist)
          {
            service.setPlaylist(playlist);
            service.playerType = 1;
          }
        }

        hideRefreshSpinner();
      }
      else if("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action))
      {
      }
      else if("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.broadcast.ERROR"
        .equals(action))
      {
        String status = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");

        if(status != null)
        {
          // PlaylistStatus.valueOf throws IllegalArgumentException for a name outside the enum.
          PlaylistStatus type = PlaylistStatus.valueOf(status);

          switch(type)
          {
            case ERROR_SAVING:
              break;

            case ERROR_LOADING:
              break;

            // Only a failed expansion needs the spinner stopped; load and save errors are not
            // shown.
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
          }
        }
      }
    }
  }

  /**
   * Listens for the ringtone service's RINGTONE_SET and ERROR actions while the activity is
   * started; neither branch takes any action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action))
      {

      }
      else if("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action))
      {

      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      ServiceBinder b = (ServiceBinder) binder;
      cacheService = (AudioCacheService) b.serviceRef.get();
      cacheBound = true;
      // On connection the cache service is asked to load "Audio229143_cache.dat".
      cacheService.requestLoad("Audio229143_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // cacheClient is dropped together with the bound flag.
      cacheClient = null;
    }
  };

  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if(position < 0)
    {
      return;
    }

    playTrack(position);
    String event = getEventName();
    String label = getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and
   * its item id the row, which onContextItemSelected decodes. Nothing is added for an invalid row.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    Playlist pl = playlist;

    if(pl != null && pl.isValidIndex(position))
    {
      AudioItem item = pl.getItem(position);

      if(item != null)
      {
        menu.setHeaderTitle(item.title);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also depends on isNotGsmPhone, matching the check in setRingtone.
      if(ringtoneEnabled && isNotGsmPhone())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if(notificationEnabled)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if(alarmEnabled)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if(shareEnabled)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Context menu items carry the track position as their item id and the action as their group
    // id; see onCreateItemContextMenu.
    int position = item.getItemId();

    // Items with id -1 are not row actions and go to the superclass.
    if(position == -1)
    {
      return super.onContextItemSelected(item);
    }

    AudioService svc = this.service;
    Playlist pl = this.playlist;

    switch(item.getGroupId())
    {
      // For the three sound types, a missing WRITE_SETTINGS grant sends the user to the system
      // settings screen first; onActivityResult with code 50 then resumes at the
      // storage-permission step.
      case 1:
        if(ringtoneEnabled)
        {
          if(canWriteSettings())
          {
            setRingtoneWithPermission(1, position);
          }
          else
          {
            requestWriteSettingsPermission(1, position);
          }
        }

        break;

      case 2:
        if(notificationEnabled)
        {
          if(canWriteSettings())
          {
            setRingtoneWithPermission(2, position);
          }
          else
          {
            requestWriteSettingsPermission(2, position);
          }
        }

        break;

      case 3:
        if(alarmEnabled)
        {
          if(canWriteSettings())
          {
            setRingtoneWithPermission(3, position);
          }
          else
          {
            requestWriteSettingsPermission(3, position);
          }
        }

        break;

      case 4:
        if(shareEnabled)
        {
          // The share intent is built only when a playlist and an item exist; otherwise a toast
          // explains why nothing was shared.
          Intent shareIntent = null;

          if(pl != null)
          {
            AudioItem selectedItem = pl.getItem(position);

            if(selectedItem != null)
            {
              String nowPlaying = buildNowPlayingText(selectedItem);

              if(nowPlaying.length() == 0)
              {
                String format = getString(R.string.listening_to,
                  AppUtils.getAppName(this, sourceId));
                nowPlaying = format;
              }

              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if(shareIntent != null)
          {
            startActivity(shareIntent);
          }
        }

        break;

      // Records the row and shows the progress dialog; onPrepareDialog for that dialog starts the
      // actual fetch.
      case 6:
        if(pl != null)
        {
          AudioItem item2 = pl.getItem(position);

          if(item2 != null)
          {
            item2.type.isLive();
            pendingItem = item2;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }

        break;

      // Queues a download with autoplay through the bound cache service, or by intent when it is
      // not bound; live and non-downloadable items are skipped.
      case 11:
        if(pl != null)
        {
          AudioItem item2 = pl.getItem(position);

          if(item2 != null && item2.isDownloadable() && !item2.type.isLive())
          {
            AudioCacheService cches = this.cacheService;

            if(cches != null)
            {
              cches.startDownload(item2.uri, false, true);
            }
            else
            {
              Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
              intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
              startService(intent);
            }

            String event = getEventName();
            String label = getActivityTitleForAnalytics();
          }
        }

        break;

      // Same as group 11 but the download does not start playback.
      case 12:
        if(pl != null)
        {
          AudioItem item2 = pl.getItem(position);

          if(item2 != null && item2.isDownloadable() && !item2.type.isLive())
          {
            AudioCacheService cches = this.cacheService;

            if(cches != null)
            {
              cches.startDownload(item2.uri, false, false);
            }
            else
            {
              Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
              intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }

        break;

      // Cancelling needs the bound cache service; there is no intent fallback.
      case 13:
        if(pl != null)
        {
          AudioCacheService cches = this.cacheService;

          if(cches != null)
          {
            AudioItem item2 = pl.getItem(position);

            if(item2 != null)
            {
              cches.cancelDownload(item2.uri);
            }
          }
        }

        break;

      // Deletes the cached copy, through the bound service or by intent.
      case 19:
        if(pl != null)
        {
          AudioItem item2 = pl.getItem(position);

          if(item2 != null)
          {
            AudioCacheService cches = this.cacheService;

            if(cches != null)
            {
              cches.deleteItem(item2.uri);
            }
            else
            {
              Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
              startService(intent);
            }
          }
        }

        break;

      // Both play actions start the chosen row.
      case 14:
      case 15:
        playTrack(position);
        String event = getEventName();
        String label = getActivityTitleForAnalytics();
        break;

      // Pause and stop are sent only when the row is the current track of the playlist the service
      // is playing.
      case 16:
        if(svc != null && pl != null && pl.isSameAs(svc.getPlaylist())
          && pl.isCurrentIndex(position))
        {
          svc.playerType = 1;
          svc.setAutoPlay(false);
          Intent intent2 = new Intent(svc.getPauseAction(), null, this, svc.getClass());
          startService(intent2);
        }

        break;

      case 17:
        if(svc != null && pl != null && pl.isSameAs(svc.getPlaylist())
          && pl.isCurrentIndex(position))
        {
          svc.playerType = 1;
          svc.setAutoPlay(false);
          String action = svc.getStopAction();
          Intent intent2 = new Intent(action, null, this, svc.getClass());
          startService(intent2);
        }

        break;

      case 18:
        boolean refresh = false;

        if(svc != null && pl != null)
        {
          // When the service owns this playlist and the row is its current track, playback rewinds
          // to 0 and the cached size is cleared. Otherwise only the cached size is cleared, and only
          // when the cache service is bound.
          if(pl.isSameAs(svc.getPlaylist()) && pl.isCurrentIndex(position))
          {
            svc.playerType = 1;
            svc.setAutoPlay(false);
            svc.seekTo(0);

            if(cacheService != null)
            {
              cacheService.setSize(pl.getUri(position), 0);
            }

            refresh = true;
          }
          else
          {
            AudioCacheService cches = this.cacheService;

            if(cches != null)
            {
              cches.setSize(pl.getUri(position), 0);
              refresh = true;
            }
          }

          if(refresh)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if(adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }

        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * The stored preference wins; it defaults to OFF, and Playlist.RepeatMode.valueOf throws for a
   * stored name outside the enum. The fallback chain runs only when no preferences object is
   * returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    AudioService svc = this.service;
    Playlist pl = this.playlist;
    SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity",
      Context.MODE_PRIVATE);
    Playlist.RepeatMode mode = null;

    if(prefs != null)
    {
      String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(value);
    }

    if(mode == null)
    {
      if(pl != null)
      {
        mode = pl.repeatMode;
      }
      else if(svc != null)
      {
        mode = svc.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * The result is SEQUENTIAL: mode is assigned before the null check, so the fallback chain does
   * not change it.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    AudioService svc = this.service;
    Playlist pl = this.playlist;
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

    if(mode == null)
    {
      if(pl != null)
      {
        mode = pl.shuffleMode;
      }
      else if(svc != null)
      {
        mode = svc.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Saves the first fully visible row, or 0 when none is fully visible, to this activity's
   * preferences as "listIndex" for refreshTrackList to scroll back to.
   */
  private void saveListIndex()
  {
    if(layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if(index == RecyclerView.NO_POSITION)
      {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if(prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();

        if(editor != null)
        {
          editor.putInt("listIndex", index);
          // commit writes synchronously, so a following refresh reads the new index.
          editor.commit();
        }
      }
    }
  }

  /**
   * Explains why WRITE_SETTINGS is needed, then opens the system screen for this package with
   * request code 50; the pending action is kept for onActivityResult, or cleared when the user
   * declines or cancels.
   */
  private void requestWriteSettingsPermission(int permissionType, int trackIndex)
  {
    permissionRequestCode = permissionType;
    permissionTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch(which)
        {
          case Dialog.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
            Audio229143.this.startActivityForResult(intent, 50);
            break;

          default:
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    };

    showConfirmDialog(message, okListener, cancelListener);
  }

  private boolean isNewBadHtml(String html)
  {
    // Returns false for a null uri or for the uri that last failed, so a stream that returned
    // bad HTML is not fetched again. Its info is shown without metadata instead.
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Fills the track info fields for a live stream and opens the dialog. The pending fetch is
   * cleared first, and the UI work is posted to the handler so it runs on the main thread even if
   * the metadata callback does not.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    pendingTask = null;
    pendingItem = null;

    if(handler != null)
    {
      handler.post(new Runnable() {
        @Override
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String shoutcast = "";

          // Metadata that is missing or equal to TrackMetadata.empty() leaves only the plain
          // title; the listener statistics are built only from real metadata.
          if(metadata == null || metadata == TrackMetadata.empty())
          {
            trackTitle = item.title;
          }
          else
          {
            // With metadata, the title becomes the item title, a blank line and the current song;
            // for example "Radio" and "Song" give "Radio", an empty line and "Song". The shoutcast
            // text lists online status (0 means offline), listeners, peak, maximum and bitrate on
            // separate lines.
            String lineSep = System.getProperty("line.separator");
            trackTitle = (metadata.getSongTitle().length() > 0) ?
              (item.title + lineSep + lineSep + metadata.getSongTitle()) : item.title;
            String statusText = getString((metadata.status == 0) ?
              R.string.metadata_status_offline : R.string.metadata_status_online);
            shoutcast = statusText + lineSep + getString(R.string.metadata_current_listeners,
              metadata.currentListeners, metadata.uniqueListeners) + lineSep +
              getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
              getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
              getString(R.string.metadata_bitrate, metadata.bitrate);
          }

          trackShoutcast = shoutcast;
          // Artist, album and year are blanked for streams, so onPrepareDialog hides those
          // sections.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.repeat_mode);

    if(item != null)
    {
      SubMenu subMenu = item.getSubMenu();

      if(subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;

        // ONE_TRACK and ALL_TRACKS select their own items here; any other mode leaves the "off"
        // entry checked.
        switch(mode)
        {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;

          default:
            break;
        }

        MenuItem selItem = subMenu.findItem(id);

        if(selItem != null)
        {
          selItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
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
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(outState);

    // The pending item is written only when a fetch is running; onCreate treats its presence as a
    // fetch in progress.
    if(pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll position is read from the live dialog only while it is showing; otherwise the key
    // is not written and onCreate falls back to 0.
    if(showingTrackInfo && trackInfoView != null)
    {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if(scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Android calls this during a configuration change, so the flag marks a recreation; onDestroy
    // then leaves playback running.
    retainingInstance = true;
    return (super.onRetainCustomNonConfigurationInstance());
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // The banner is loaded again once the delayed ad load fires.
    loadAds();
  }

  // Load a ContentAd
  private void loadAds()
  {
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // AdManager fills the content ad layout with a banner.
    AdManager.loadBanner(this, contentAdLayout);
  }

  // Activity startup
  @Override
  protected void onStart()
  {
    super.onStart();
    playbackMode = PodcastPreferences.getPlayerType(this);

    // Binds to SoundboardService with player type 1 unless a bind is already done or in progress.
    if(!serviceBound && !bindRequested)
    {
      bindRequested = true;

      Intent intent = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START", null, this,
        SoundboardService.class);
      intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null; onStop unregisters it and nulls
    // the field, so the two stay paired across start and stop cycles.
    if(audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
      localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if(audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, localIntentFilter);
      }
    }

    if(setRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      if(setRingtoneReceiver != null)
      {
        registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if(playlistReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.brametia.scaryringtonestodays.Audio229143.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if(playlistReceiver != null)
      {
        registerReceiver(playlistReceiver, intentFilter);
      }
    }
  }

  // Activity teardown
  @Override
  protected void onStop()
  {
    super.onStop();

    // An expandable playlist is written to file on stop unless the manager is already saving it.
    if(playlistExpandable && !Audio229143_PlaylistManager.isSaving(this))
    {
      savePlaylistFile();
    }

    if(metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    // Unbinding resets both flags so the next onStart binds again.
    if(serviceBound)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if(audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if(setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if(playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // View references are dropped so stale views are looked up again after restart.
    trackTitleView = null;
    seekBar = null;

    hideRefreshSpinner();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // On return, an expandable playlist is expanded again when the last manager status is
    // EXPANDED, or reloaded with a one-day age limit when it is SAVED; the ad is refreshed too.
    if(playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio229143_PlaylistManager.readStatus(this);

      if(status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if(status == PlaylistStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    AudioService svc = this.service;

    // Playback stops when the activity pauses with the same rotation it was created with; a
    // rotation, which changes getRotation, keeps it playing through recreation. For example,
    // created at ROTATION_0 and paused at ROTATION_90 does not stop.
    if(svc != null && svc.isPlaying())
    {
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if(display != null)
      {
        int rotation = display.getRotation();

        if(lastRotation == rotation)
        {
          startService(new Intent(svc.getStopAction(), null, this, svc.getClass()));
        }
      }
    }

    saveListIndex();
    // Cleared so only a retain request made after this pause counts for onDestroy.
    retainingInstance = false;
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    AudioService svc = this.service;

    // Playback is stopped on destruction unless the instance is being retained for recreation.
    if(svc != null && !retainingInstance && svc.isPlaying())
    {
      startService(new Intent(svc.getStopAction(), null, this, svc.getClass()));
    }

    // A running track info fetch is cancelled so its callback does not act on a destroyed
    // activity.
    if(pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingItem = null;
    service = null;
  }

  @Override
  protected void onUserLeaveHint()
  {
    AudioService svc = this.service;

    // Leaving through Home or a similar user action stops playback unless the instance is being
    // retained.
    if(svc != null && !retainingInstance && svc.isPlaying())
    {
      startService(new Intent(svc.getStopAction(), null, this, svc.getClass()));
    }
  }

  /**
   * Expands the refresh item's action view as a spinner when the menu exists; otherwise
   * progressWhenReady records the request for onCreateOptionsMenu.
   */
  private void showRefreshSpinner()
  {
    boolean delayed = true;

    if(refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      delayed = false;
    }

    progressWhenReady = delayed;
  }

  private void hideRefreshSpinner()
  {
    if(refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressWhenReady = false;
  }

  // Menu items
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);
    MenuItem shareActionItem;

    // The share item is pinned to the action bar with its icon when shareInActionBar is set, and
    // removed otherwise.
    if(shareInActionBar)
    {
      shareActionItem = menu.findItem(R.id.share);

      if(shareActionItem != null)
      {
        shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if(shareActionItem != null)
        {
          shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only while needRefreshAction is set, and a spinner requested
    // earlier is shown now that the item exists.
    if(needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if(progressWhenReady)
      {
        showRefreshSpinner();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The superclass's three-argument variant finishes the menu with the inflater already used
    // here.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    String event;
    String label;
    String nowPlaying;

    switch(item.getItemId())
    {
      case R.id.goto_current_track:
        // This screen shows a "no current track" message for this action.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        break;

      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        break;

      case R.id.repeat_mode_all:
        if(playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }

        break;

      case R.id.repeat_mode_off:
        if(playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }

        break;

      case R.id.repeat_mode_single:
        if(playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }

        break;

      case R.id.refresh:
        // The list position is saved before expanding so refreshTrackList scrolls back to it.
        saveListIndex();

        expandPlaylist();
        event = getEventName();
        label = getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.stop:
        if(service != null)
        {
          String action = service.getStopAction();
          Intent intent = new Intent(action, null, this, service.getClass());
          startService(intent);
        }

        handled = true;
        break;

      case R.id.share:
        AudioService svc = this.service;
        Playlist pl = this.playlist;
        nowPlaying = "";
        AudioItem item2;

        // Prefers the service's now-playing text unless it is empty or the "no track" string, and
        // appends the uri of a remote item. Without a loaded service track, the playlist's current
        // item is described instead; with neither, the app name is used.
        if(svc != null && svc.hasTrack())
        {
          String title = svc.getNowPlayingText();

          if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            nowPlaying = getString(R.string.listening_to, title);
          }

          item2 = svc.getCurrentItem();

          if(item2 != null && item2.isRemote())
          {
            if(nowPlaying.length() > 0)
            {
              nowPlaying += " ";
            }

            nowPlaying += item2.uri;
          }
        }
        else if(pl != null && pl.getCurrentIndex() != -1)
        {
          item2 = pl.getCurrentItem();
          nowPlaying = buildNowPlayingText(item2);
        }

        if(nowPlaying.length() == 0)
        {
          nowPlaying = getString(R.string.listening_to,
            AppUtils.getAppName(this, sourceId));
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(shareIntent);
        handled = true;
        break;
    }

    // Items not handled here go to the superclass.
    return (handled ? true : (super.onOptionsItemSelected(item) ? true : false));
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch(id)
    {
      case DIALOG_TRACK_INFO:
        // The track info dialog is built once around trackInfoView; Done or cancel marks it as no
        // longer showing.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.Audio229143_activity_title)
          .setView(trackInfoView)
          .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        // The progress dialog cannot know the task in advance, so its cancel listener cancels
        // whatever pendingTask holds and drops the dialog.
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if(pendingTask != null)
            {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * For the info dialog, each section's heading, divider and text are hidden when its field is
   * empty and shown otherwise. For the progress dialog, the fetch for pendingItem starts here, so
   * it also restarts after recreation.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if(id == DIALOG_TRACK_INFO)
    {
      if(showingTrackInfo && trackInfoView != null)
      {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if(textView != null)
        {
          // A missing or empty title shows the "no title" string.
          String title = (trackTitle == null || trackTitle.length() <= 0) ?
            getString(R.string.track_has_no_title) : trackTitle;
          textView.setText(title);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if(trackArtist == null || trackArtist.length() <= 0)
        {
          if(artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }

          if(artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }

          if(artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        else
        {
          if(artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if(artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }

          if(artistText != null)
          {
            artistText.setText(trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

        if(trackAlbum == null || trackAlbum.length() <= 0)
        {
          if(albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }

          if(albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }

          if(albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
        else
        {
          if(albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if(albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }

          if(albumText != null)
          {
            albumText.setText(trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }

        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

        if(trackYear == null || trackYear.length() <= 0)
        {
          if(yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }

          if(yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }

          if(yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        else
        {
          if(yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if(yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }

          if(yearText != null)
          {
            yearText.setText(trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if(trackShoutcast == null || trackShoutcast.length() <= 0)
        {
          if(shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if(shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }

          if(shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        else
        {
          if(shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if(shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if(shoutcastText != null)
          {
            shoutcastText.setText(trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }

        View descHeading = trackInfoView.findViewById(R.id.description_heading);
        View descLine = trackInfoView.findViewById(R.id.description_line);
        TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

        if(trackDescription == null || trackDescription.length() <= 0)
        {
          if(descHeading != null)
          {
            descHeading.setVisibility(View.GONE);
          }

          if(descLine != null)
          {
            descLine.setVisibility(View.GONE);
          }

          if(descText != null)
          {
            descText.setVisibility(View.GONE);
          }
        }
        else
        {
          if(descHeading != null)
          {
            descHeading.setVisibility(View.VISIBLE);
          }

          if(descLine != null)
          {
            descLine.setVisibility(View.VISIBLE);
          }

          if(descText != null)
          {
            descText.setText(trackDescription);
            descText.setVisibility(View.VISIBLE);
            // The scroll position is restored only when the description section is shown, and the
            // call is posted so it runs after the dialog's layout.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
              scrollView.post(new Runnable() {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    }
    else if(id == DIALOG_GETTING_TRACK_INFO)
    {
      final AudioItem item = pendingItem;

      if(item != null)
      {
        // A live stream fetches metadata unless its uri is the last one that failed; a -1 or -3
        // error records the uri, and either outcome opens the dialog through showTrackInfo.
        if(item.type.isLive())
        {
          if(isNewBadHtml(item.uri))
          {
            pendingItem = item;

            MetadataTask.MetadataCallback metadataCallback = new MetadataTask.MetadataCallback() {
              @Override
              public void onMetadata(TrackMetadata metadata)
              {
                showTrackInfo(item, metadata);
              }

              @Override
              public void onError(String html, int status)
              {
                if(status == -3 || status == -1)
                {
                  lastBadHtml = html;
                }

                showTrackInfo(item, TrackMetadata.empty());
              }
            };

            MetadataTask metadataFetch = new MetadataTask(metadataCallback);
            pendingTask = metadataFetch;
            metadataFetch.execute(new String[]{ item.uri });
          }
          else
          {
            showTrackInfo(item, TrackMetadata.empty());
          }
        }
        else
        {
          pendingItem = item;

          // Shared by the asset and remote tasks: it closes the progress dialog and fills the
          // fields from the tags, or leaves artist, album and year empty when no info came back.
          TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo)
            {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              pendingItem = null;
              trackTitle = item.title;

              if(trackInfo != null)
              {
                trackArtist = trackInfo.artist;
                trackAlbum = trackInfo.album;
                trackYear = trackInfo.year;
              }
              else
              {
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
              }

              trackShoutcast = "";
              trackDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              pendingTask = null;
              showDialog(DIALOG_TRACK_INFO);
            }
          };

          if(item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            pendingTask = assetTask;

            try
            {
              String filename = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Assets are opened under the playlist folder when it is set; for example folder
              // "sounds" and uri "a.mp3" give "sounds/a.mp3", and no folder leaves just "a.mp3".
              folder = ((folder != null && !"".equals(folder)) ?
                folder + "/" + filename : filename);
              assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(folder) });
            }
            catch(IOException e)
            {
              // When the asset cannot be opened, the dialog still opens with the title and
              // description only.
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;

              if(handler != null)
              {
                handler.post(new Runnable() {
                  @Override
                  public void run()
                  {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    pendingItem = null;
                    pendingTask = null;
                    trackTitle = item.title;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackShoutcast = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          }
          else
          {
            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
            pendingTask = remoteTask;
            remoteTask.execute(new String[]{ item.uri });
          }
        }
      }
      else if(handler != null)
      {
        // Without a pending item there is nothing to fetch, so the progress dialog is dropped and
        // a message shown.
        handler.post(new Runnable() {
          @Override
          public void run()
          {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Audio229143.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  /**
   * True when no TelephonyManager is returned or the device reports any phone type other than
   * PHONE_TYPE_NONE.
   */
  private boolean isNotGsmPhone()
  {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Settings.System.canWrite exists only from API 23; earlier versions are treated as allowed.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  @Override
  public void onClick(View view)
  {
    if(view == null)
    {
      return;
    }

    int viewId = view.getId();
    String event;
    String label;

    // Play hands the shown playlist to the service and plays its current index, or index 0 when
    // there is no playlist.
    if(viewId == R.id.play)
    {
      if(service != null)
      {
        service.setPlaylist(playlist);
        service.playerType = 1;
        String action = service.getPlayAction();
        Intent intent = new Intent(action, null, this, service.getClass());
        int index = 0;

        if(playlist != null)
        {
          index = playlist.getCurrentIndex();
        }

        intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
        intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
        startService(intent);
        event = getEventName();
        label = getActivityTitleForAnalytics();
      }
    }
    else if(viewId == R.id.pause)
    {
      if(service != null)
      {
        String action = service.getPauseAction();
        Intent intent = new Intent(action, null, this, service.getClass());
        startService(intent);
      }
    }
    else if(viewId == R.id.stop)
    {
      if(service != null)
      {
        String action = service.getStopAction();
        Intent intent = new Intent(action, null, this, service.getClass());
        startService(intent);
      }
    }
    else if(viewId == R.id.prev)
    {
      // Previous and next go to the service when it plays this playlist; otherwise only the local
      // selection moves and the rows are redrawn.
      if(isPlaylistActive())
      {
        String action = service.getPrevAction();
        Intent intent = new Intent(action, null, this, service.getClass());
        startService(intent);
      }
      else if(playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if(adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if(viewId == R.id.next)
    {
      if(isPlaylistActive())
      {
        String action = service.getNextAction();
        Intent intent = new Intent(action, null, this, service.getClass());
        startService(intent);
      }
      else if(playlist != null)
      {
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if(adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if(viewId == R.id.indicator_shuffle)
    {
      Playlist.ShuffleMode curMode = getShuffleMode();

      if(curMode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        getString(R.string.audio_shuffle_is_on);
      }
      else
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        getString(R.string.audio_shuffle_is_off);
      }
    }
    else if(viewId == R.id.indicator_repeat)
    {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode in
      // a toast.
      Playlist.RepeatMode mode = getRepeatMode();

      switch(mode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  private static String getEventName()
  {
    // Yields "soundboard_event".
    String eventName = "Soundboard".toLowerCase() + "_event";
    return eventName;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Soundboard";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    String title = getString(R.string.Audio229143_activity_title);
    return title;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return themeHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onToolbarSwatchReady(int vibrantSwatchColor, int darkVibrantSwatchColor)
  {
    // -1 marks an unavailable colour.
    if(vibrantSwatchColor != -1)
    {
      toolbarSwatch = vibrantSwatchColor;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    // Request codes 1 to 3 come from setRingtoneWithPermission; a grant sets the stored row as
    // ringtone, notification or alarm sound. A denial does nothing.
    switch(requestCode)
    {
      case 1:
        boolean valid = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

        if(valid)
        {
          setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }

        break;

      case 2:
        valid = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

        if(valid)
        {
          setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;

      case 3:
        valid = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

        if(valid)
        {
          setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }

        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // The pending action is cleared after every result, including codes passed to the superclass.
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch(requestCode)
    {
      // Return from the write-settings screen: if the grant is now present, the stored action
      // re-enters setRingtoneWithPermission for the storage-permission step; otherwise it is
      // dropped.
      case 50:
        if(canWriteSettings())
        {
          if((permissionRequestCode != -1) && (permissionTrackIndex != -1))
          {
            setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
          }
        }
        else
        {
          permissionRequestCode = -1;
          permissionTrackIndex = -1;
        }

        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Reconciles cache records with the playlist in the background and reports whether anything
   * changed. activity must be set before execute, since doInBackground reads it without a null
   * check.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio229143 activity;

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
      Audio229143 activity = this.activity;
      boolean changed = false;
      Playlist pl = activity.playlist;

      if(pl != null && activity.cacheService != null)
      {
        boolean cacheAvailable = NetworkState.isCacheAvailable();
        boolean cacheAllowed = NetworkState.isDownloadAllowed();

        // Without a player service only downloaded flags are checked: a downloaded item whose file
        // is missing, or whose cache is unavailable, is marked not downloaded.
        if(activity.service == null)
        {
          int itemCount = activity.playlist.size();

          for(int i = 0; i < itemCount; i++)
          {
            // Cancellation is checked before each item, so a cancelled task stops part way through
            // the list.
            if(isCancelled())
            {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);

            if(item != null)
            {
              String path = item.uri;

              if(activity.cacheService.hasItem(path))
              {
                CacheItem cacheItem = activity.cacheService.getItem(path);

                if(cacheItem.downloaded)
                {
                  // A file counts as present only while the cache is available and its cache
                  // file exists. Otherwise every downloaded item is marked not downloaded.
                  boolean exists = (cacheAvailable && activity.cacheService != null && path != null
                    && path.length() > 0 && new File(activity.cacheService.getFilePath(path)).exists());

                  if(!exists)
                  {
                    activity.cacheService.setDownloaded(path, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
        else
        {
          boolean servicePlaylist = activity.playlist.isSameAs(activity.service.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() stands in for the current
          // item so no row matches it.
          AudioItem currentItem = (servicePlaylist) ?
            activity.service.getCurrentItem() : AudioItem.empty();
          int itemCount = activity.playlist.size();

          for(int i = 0; i < itemCount; i++)
          {
            if(isCancelled())
            {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);

            if(item == null) { continue; }

            String path = item.uri;
            boolean isCurrentItem = item.isSameAs(currentItem);

            if(activity.cacheService.hasItem(path))
            {
              CacheItem cacheItem = activity.cacheService.getItem(path);

              if(cacheItem.downloaded)
              {
                boolean exists = (cacheAvailable && activity.cacheService != null && path != null
                  && path.length() > 0 && new File(activity.cacheService.getFilePath(path)).exists());

                if(!exists)
                {
                  activity.cacheService.setDownloaded(path, false);
                  changed = true;
                }
              }

              CacheItem.CacheState state = cacheItem.state;

              // Queued items start downloading when downloads are allowed, unless they are live or
              // not downloadable.
              if(cacheAllowed && state == CacheItem.CacheState.QUEUED)
              {
                if(item.isDownloadable() && !item.type.isLive())
                {
                  activity.cacheService.startDownload(item.uri, false, false);
                }
              }
              else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
              {
                // A PLAYING or STREAMING mark on any item other than the service's current track
                // is reset to STOPPED.
                if(!servicePlaylist || !isCurrentItem)
                {
                  activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            // Only the current track of the service's playlist gets its status set from the
            // player: STREAMING or PLAYING while playing, PAUSED while paused.
            if(!servicePlaylist || !isCurrentItem)
            {
              continue;
            }
            else if(activity.service.isPlaying())
            {
              if(activity.service.isStreaming())
              {
                activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
              }
              else
              {
                activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
              }

              changed = true;
            }
            else if(activity.service.isPaused())
            {
              activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
              changed = true;
            }
          }
        }
      }
      else if(activity.playlist != null)
      {
        AudioCacheService svc = activity.cacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;

      // Rows are redrawn only when the task was not cancelled and something changed.
      if(!isCancelled() && changed)
      {
        RecyclerView rv = activity.recyclerView;

        if(rv != null)
        {
          RecyclerView.Adapter adapter = rv.getAdapter();

          if(adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}

/*
 * Shows a list of audio tracks in a RecyclerView, plays them through a bound playback service, and
 * lets the user make a track the ringtone, notification sound or alarm sound. onCreate either
 * builds the playlist at once from four resource arrays, or asks the playlist manager service to
 * load or expand it; PlaylistManagerReceiver then installs the delivered playlist, copies it into
 * the playback service and refreshes the adapter. onStart binds the playback service and registers
 * three broadcast receivers, and onStop undoes each of these and saves an expandable playlist.
 * Setting a sound goes through a write-settings check, then the storage permission, then
 * SetRingtoneService. Track info uses managed dialogs: preparing the progress dialog starts a
 * background task, and its callback fills the trackInfo fields and shows the info dialog.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives row clicks and row context-menu requests from PlaylistAdapter, and clicks on the
 * transport buttons. The playlist field is the one object shared by the adapter, the playback
 * service and the playlist manager, so it is swapped as a whole rather than edited when a new copy
 * arrives.
 */
public class Audio229133 extends AndromoActivity
                      implements PlaylistAdapter.ItemClickListener,
                                 PlaylistAdapter.ContextMenuListener,
                                 View.OnClickListener {
    /**
     * Static, so one checker serves every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     * TRACK_INFO_DIALOG shows the gathered fields, and GETTING_TRACK_INFO_DIALOG is the progress
     * dialog whose preparation starts the fetch.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound assignment.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), sent as the maximum-age extra of
     * a playlist load; onCreate sends 0 instead while a track-info dialog is being restored.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;
    /**
     * File name the playlist manager uses for every load, save and expand request made here.
     */
    private static final String PLAYLIST_FILENAME = "Audio229133_playlist.json";
    /**
     * Folder given to each playlist expander; asset paths for track info are built as this folder,
     * a slash and the item uri.
     */
    private static final String PLAYLIST_PATH = "Audio229133/playlist_711100_617121_229133";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until it is built from resources or delivered by the playlist manager, so nearly every
     * handler checks it before use.
     */
    private Playlist playlist;
    /**
     * Item whose track info is being fetched. It is saved under "GettingTrackInfo", and a non-null
     * value after a restore means the progress dialog was open.
     */
    AudioItem pendingItem;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Records a refresh-progress request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it and showRefreshProgress clears it.
     */
    private boolean progressRunning;
    /**
     * Decides whether the refresh menu item is kept; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean showShareAction = false;
    /**
     * True only after a launch with no saved state. It makes the first service connection or
     * adapter refresh start track 0 once, so a rotation does not restart playback.
     */
    private boolean needsInitialSync;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so onDestroy and
     * onUserLeaveHint can tell a configuration change apart from a real exit.
     */
    private boolean retainingConfig;

    /**
     * The trackInfo fields hold the contents of the info dialog and are saved to the bundle, so
     * the dialog shows the same text after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Written from the metadata task's error callback and read by isDifferentFromLast; volatile
     * makes that write visible to other threads.
     */
    volatile String lastBadHtml;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistLoader pendingLoad;

    /**
     * -1 means not yet filled; onCreate fills it from AppUtils.getAppIndex, and the share paths
     * use it to name the app when no track text is found.
     */
    int defaultStationId = -1;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Flipped by each blink tick, so the current-time text alternates between hidden and shown.
     */
    private boolean timeTextVisible = false;
    /**
     * Created with the activity on its main thread; track-info results are posted through it so
     * that dialog calls run on that thread after the current call returns.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view through the setContentView() override, so
        // findViewById below can find the list.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio229133_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a full relayout when only the row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1, so a value set earlier is kept.
        if (defaultStationId == -1)
            defaultStationId = AppUtils.getAppIndex(this);

        boolean needToRestoreDialogState = false;
        boolean savedDialog = false;

        // Restores what onSaveInstanceState wrote; the keys must match those in that method
        // exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            needToRestoreDialogState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needToRestoreDialogState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            savedDialog = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved status line to the title view, which is looked up lazily.
            if (statusText != null)
                showStatusText(statusText);
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A null bundle means a fresh launch, so playback may be started once the service and the
        // playlist are both ready.
        needsInitialSync = (savedInstanceState == null);

        // When the playlist manager is idle, this instance decides the source. An expandable
        // playlist is loaded asynchronously, and its result arrives later through
        // PlaylistManagerReceiver. Otherwise the playlist is built here from the resource arrays
        // and shown at once.
        if (!Audio229133_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio229133_track_types, R.array.Audio229133_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored dialog gets max age 0, which asks for a fresh load; otherwise a saved
                // copy up to a day old is requested, for example 86,400,000 ms.
                startPlaylistLoad((needToRestoreDialogState || savedDialog) ? 0 : MILLISECS_PER_DAY);
            }
            else {
                // Static case: the four parallel arrays of files, titles, descriptions and types
                // are combined into one playlist with the stored shuffle and repeat modes, then
                // handed to the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_PATH;
                expander = expander.withResources(this, R.array.Audio229133_track_files,
                        R.array.Audio229133_track_titles,
                        R.array.Audio229133_track_descriptions,
                        R.array.Audio229133_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is already busy, so its broadcast will deliver the playlist. The flags
            // are derived here only on a fresh launch, because a restored bundle already holds
            // them.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio229133_track_types, R.array.Audio229133_track_files);
                playlistExpandable = needRefreshAction;
            }
            // Shows the spinner for an expansion already running. If the menu does not exist yet,
            // showRefreshProgress only sets progressRunning for onCreateOptionsMenu.
            if (Audio229133_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation seen at creation is kept; onPause compares against it to tell a rotation
        // from leaving the screen.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Parent navigation depends on the shared checker's answer for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchIndex) {
        // -1 means no colour came from the swatch, so the current themeColor stays.
        if (color != -1)
            themeColor = color;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again once the superclass runs its delayed ad load.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bindService while the first connection is still
        // pending; onStop clears both flags after unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START",
                    null, this, SoundboardService.class);
            // The bind intent carries player type 1, the same value this class writes into
            // audioService.playerType.
            startIntent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every start/stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        // The manager's load, save, expand and error broadcasts all reach PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expandable playlist is refreshed according to the
        // manager's stored status: EXPANDED leads to a new expansion, and SAVED leads to a load
        // accepting a copy up to a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio229133_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(MILLISECS_PER_DAY);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist, with its current index, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio229133_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The cache sync task reads fields of this activity, so it is cancelled before the
        // services and views go away.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding also clears serviceBindRequested, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped; showStatusText and showCurrentTime look them up again when
        // next needed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped when the activity ends for good. During a configuration change
        // retainingConfig is true, so the track keeps playing into the new instance.
        if (audioService != null && !retainingConfig) {
            if (audioService.isPlaying())
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
        }
        // A running track-info task is cancelled, and the item it was for is dropped with it.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playing audio is stopped on pause unless the display rotation changed. A rotation
        // recreates the activity, and the new instance records the new rotation in onCreate. For
        // example, rotation 0 at creation and 1 now leaves playback running.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            }
        }
        // Saves the list scroll position on every pause, so refreshAdapter can restore it later.
        saveListPosition();
        // Reset so that only a retain call made after this pause marks the next destroy as a
        // configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // The Home key and other user-initiated exits stop playback, except while a configuration
        // change is in progress.
        if (audioService != null && !retainingConfig) {
            if (audioService.isPlaying())
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, because trackInfoScrollY is updated
        // only here.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The system calls this between onStop and onDestroy during a configuration change, so
        // onDestroy sees the flag and leaves playback running.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean isPlaybackActive() {
        // True only when the service's playlist has the same contents as this screen's playlist; a
        // null service playlist gives false through isSameAs.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Handles the three possible states of the service's playlist. An empty one receives this
     * screen's playlist without autoplay. One with the same contents is adopted instead, so the
     * adapter shows the service's live index and state. A different non-empty one is left alone.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Replacing the local object with the service's instance keeps a
                            // single shared playlist, so the index changes made by the service are
                            // what the rows display.
                            playlist = servicePlaylist;
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // The first connection after a fresh launch starts track 0 if the service is
                    // stopped, or paused on another playlist. needsInitialSync then goes false, so
                    // reconnects do not restart playback.
                    if (needsInitialSync) {
                        boolean theSame = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !theSame))
                            playTrackAt(0);
                        needsInitialSync = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Once connected, the cache service is asked to load the "Audio229133_cache.dat" file.
            audioCacheService.requestLoad("Audio229133_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Drops pendingLoad, which is tied to the cache service connection.
            pendingLoad = null;
        }
    };

    // Toggles the current time text on and off
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until the time view has been found. The first tick hides the text,
            // because timeTextVisible starts false, and each later tick flips it.
            if (currentTimeView != null) {
                if (timeTextVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so the
            // updates stop on pause or stop without any explicit cancel.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows "0:00"
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts for another playlist are ignored, so rows and the seek bar change only
            // while the service plays this list.
            if (!isPlaybackActive())
                return;
            if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                int playerType = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
                // A state change can alter the indicator on any row, so the whole list is rebound
                // rather than one row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                    // The seek bar and the time label both come from the broadcast position in one
                    // step, so they always agree.
                    seekBar.setProgress(progress);
                    showCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
                if (statusMessage != null)
                    showStatusText(statusMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                startService(startIntent);
                logSoundboardEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service while it plays this list. Otherwise only the
            // local index moves and the rows are redrawn, so the next Play starts from the new
            // index.
            if (isPlaybackActive())
                startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlaybackActive())
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        getString(R.string.audio_shuffle_is_on);
                } else {
                        getString(R.string.audio_shuffle_is_off);
                }
        } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    /**
     * A single reused toast, so quick taps replace its text instead of queueing several toasts.
     */
    private Toast toast = null;

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is written to the service, the playlist and the preferences, so playback, a
        // later rebuild and getRepeatMode all agree.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences sp = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Stored as the enum name so that getRepeatMode can turn it back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // The options-menu path passes null, so choosing from the menu shows no toast.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private int themeColor;
    /**
     * -1 until onCreate reads the display, so a pause before that read never matches a real
     * rotation.
     */
    private int lastRotation = -1;
    private boolean serviceBindRequested = false;

    @Override
    public void onItemClick(int item) {
        // A negative position means no row was resolved, and nothing is played.
        if (item < 0)
            return;

        playTrackAt(item);
        logSoundboardEvent();
        getActivityTitleForAnalytics();
    }

    private void setAsRingtoneOrSound(int item, int type) {
        // The storage check runs first, so when storage is not mounted the user sees that reason
        // even if the item is also invalid.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem pi = (playlist.isValidIndex(item) ? playlist.getItem(item) : null);
            if (pi != null) {
				// Live streams have no fixed file, so they cannot be used as a sound.
				if (pi.type.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}

				// The ringtone type is refused only on devices without telephony; notification and
				// alarm sounds are still allowed.
				if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

                // The service receives the item, the playlist folder and the type, and reports
                // back with RINGTONE_SET or ERROR broadcasts.
                Intent startIntent = new Intent(this, SetRingtoneService.class);
                startIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", pi);
                startIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                startIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", type);
                startService(startIntent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            // Every caller passes one of the three RingtoneManager types; any other value throws.
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The pending pair holds a sound request across the rationale dialog, the permission prompt
     * and the settings screen; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionIndex = -1;

    /**
     * If storage write access is missing, either the rationale dialog or the system prompt is
     * shown and the result arrives in onRequestPermissionsResult. If access is granted, the sound
     * is set at once and the pending pair is cleared.
     */
    private void requestRingtonePermission(int code, int index) {
        pendingRequestCode = code;
        pendingPermissionIndex = index;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationaleDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio229133.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            return;
        }

        // Maps each permission code to its RingtoneManager type, for example PERMISSION_ALARM_SET
        // (3) to TYPE_ALARM.
        switch (code) {
            case PERMISSION_RINGTONE_SET: setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE); break;
            case PERMISSION_NOTIFICATION_SET: setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case PERMISSION_ALARM_SET: setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM); break;
        }

        pendingRequestCode = -1;
        pendingPermissionIndex = -1;
    }

    private void showRationaleDialog(String message, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button constant; dismissing
        // the dialog goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.confirm_ok_button, listener).setNegativeButton(R.string.confirm_cancel_button, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is read. An empty array, which means an interrupted request,
        // counts as denied.
        switch (requestCode) {
            case PERMISSION_RINGTONE_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * These values are used as runtime permission request codes and are also kept in
     * pendingRequestCode.
     */
    private static final int PERMISSION_RINGTONE_SET = 1;
    private static final int PERMISSION_NOTIFICATION_SET = 2;
    private static final int PERMISSION_ALARM_SET = 3;

    /**
     * Context menu group ids. Each menu item's id carries the row position, so
     * onContextItemSelected reads the action from getGroupId and the row from getItemId.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_SHOW_DESCRIPTION = 6;
    private static final int CONTEXT_MENU_ADD_TO_QUEUE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_POOL = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_CLEAR = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    @SuppressWarnings("FieldCanBeLocal")
    private boolean showRingtoneOption = true;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean showNotificationOption = true;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean showAlarmOption = true;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean showShareOption = false;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int item) {
        if (playlist == null)
            return;
        if (playlist.isValidIndex(item)) {
            AudioItem pi = playlist.getItem(item);
            if (pi != null)
                menu.setHeaderTitle(pi.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry appears only on devices with telephony, matching the check in
            // setAsRingtoneOrSound.
            if (showRingtoneOption  && isPhoneCapable())
                menu.add(CONTEXT_MENU_RINGTONE, item, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(CONTEXT_MENU_NOTIFICATION, item, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(CONTEXT_MENU_ALARM, item, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(CONTEXT_MENU_SHARE, item, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // INVALID_POSITION (-1) in the item id marks an item that did not come from a row menu, so
        // it goes to the superclass.
        if (position == AdapterView.INVALID_POSITION)
            return super.onContextItemSelected(item);

        boolean reloadList = false;

        switch (item.getGroupId()) {
            case CONTEXT_MENU_RINGTONE:
                // Write-settings access is handled before the storage permission. Without it the
                // settings screen opens first, and onActivityResult then continues with
                // requestRingtonePermission.
                if (showRingtoneOption) {
                    if (canWriteSettings())
                        requestRingtonePermission(PERMISSION_RINGTONE_SET, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_RINGTONE_SET, position);
                    return true;
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings())
                        requestRingtonePermission(PERMISSION_NOTIFICATION_SET, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SET, position);
                    return true;
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings())
                        requestRingtonePermission(PERMISSION_ALARM_SET, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_ALARM_SET, position);
                    return true;
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (showShareOption) {
                    Intent intent = null;

                    // The share text comes from describeTrack, with a fallback that names the app
                    // when that text is empty.
                    if (playlist != null) {
                        AudioItem pi = playlist.getItem(position);
                        if (pi != null) {
                            String message = describeTrack(pi);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, defaultStationId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
			// Stores the item and opens the progress dialog; preparing that dialog in
			// onPrepareDialog starts the fetch.
			case CONTEXT_MENU_SHOW_DESCRIPTION:
				if (playlist != null) {
                    AudioItem pi = playlist.getItem(position);
                    if (pi != null) {
                        pi.type.isLive();
                        pendingItem = pi;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
				}
				break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_POOL:
                playTrackAt(position);
                logSoundboardEvent();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause, stop and clear act only on the row the service is currently playing
                    // from this same list.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_CLEAR:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        // The current track is also rewound to the start before its cache size is
                        // reset to 0.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setSize(playlist.getUri(position), 0);
                        reloadList = true;
                    }
                    else {
                        // For any other row only the cache size is reset, and only while the cache
                        // service is bound.
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                            reloadList = true;
                        }
                    }
                    // Redraws the list so that the row shows its reset cache state.
                    if (reloadList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_MENU_ADD_TO_QUEUE:
                if (playlist != null) {
                    AudioItem pi = playlist.getItem(position);
                    // Only downloadable items that are not live are queued. When the cache service
                    // is not bound, a DOWNLOAD intent with AUTOPLAY true starts it instead.
                    if (pi != null && pi.isDownloadable() && !pi.type.isLive()) {
                        if (audioCacheService != null)
                            audioCacheService.startDownload(pi.uri, false, true);
                        else {
                            Intent queueIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", pi.uri);
                            queueIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
                            startService(queueIntent);
                        }
                        logSoundboardEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem pi = playlist.getItem(position);
                    if (pi != null && pi.isDownloadable() && !pi.type.isLive()) {
                        // Same as queueing, but the fallback intent carries AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(pi.uri, false, false);
                            return true;
                        }
                        else {
                            Intent queueIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", pi.uri);
                            queueIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                            startService(queueIntent);
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem pi = playlist.getItem(position);
                    if (pi != null) {
                        audioCacheService.cancelDownload(pi.uri);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem pi = playlist.getItem(position);
                    if (pi != null) {
                        // When the cache service is not bound, a DELETE intent asks it to remove
                        // the item.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(pi.uri);
                            return true;
                        }
                        else {
                            Intent queueIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", pi.uri);
                            startService(queueIntent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
		}

        // A recognised group whose checks failed still counts as consumed, so the superclass never
        // sees it.
        return true;
    }

    private Dialog createTrackInfoDialog() {
        // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.Audio229133_activity_title)
                .setView(trackInfoView)
                .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // Done and cancel both clear showingTrackInfo, so a later save does not
                        // bring the dialog back.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
    }

    private Dialog createTrackInfoProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling stops the running task and removes the dialog, so the next request builds and
        // prepares a fresh one; with no task running, cancelling changes nothing.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (pendingTask != null) {
                    pendingTask.cancel(true);
                    pendingTask = null;
                    pendingItem = null;
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
        });
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields. The title falls back to a "no title"
        // string. Each of the other five sections has a heading, a line and a text view that are
        // shown together when its value is non-empty and set to GONE otherwise.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so that it runs after the new text has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Runs each time the progress dialog is prepared, including after recreation, so the
            // fetch for pendingItem starts again.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live item whose uri equals lastBadHtml skips the metadata fetch and goes
                    // straight to empty metadata, and so does a null uri.
                    if (isDifferentFromLast(item.uri)) {
                        pendingItem = item;
                        MetadataTask task = new MetadataTask(new MetadataTask.MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata info) {
                                onTrackInfoReady(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // For codes -3 and -1 the returned html is stored in lastBadHtml;
                                // either way the dialog then shows empty metadata.
                                if (code == -3 || code == -1)
                                    lastBadHtml = html;
                                onTrackInfoReady(item, TrackMetadata.empty());
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoReady(item, TrackMetadata.empty());
                    return;
                }

                pendingItem = item;
                // Shared by the asset and remote paths. The title and description come from the
                // item, while artist, album and year come from the tags, or are blank when tags is
                // null.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        pendingItem = null;
                        trackInfoTitle = item.title;
                        if (tags != null) {
                            trackInfoArtist = tags.artist;
                            trackInfoAlbum = tags.album;
                            trackInfoYear = tags.year;
                        }
                        else {
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        pendingTask = null;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An asset path is the playlist folder, a slash and the uri; for example
                        // folder "F" and uri "x.mp3" give "F/x.mp3". With no folder the uri is
                        // used alone.
                        String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the dialog still appears with only the
                        // title and the description. The posted runnable runs removeDialog and
                        // showDialog after this prepare call has returned.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    pendingItem = null;
                                    pendingTask = null;
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }

                // Non-asset items have their tags read from the uri by the remote task.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item the progress dialog is removed and a toast reports the failure.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        Toast.makeText(Audio229133.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private void onTrackInfoReady(final AudioItem item, final TrackMetadata shoutcastInfo) {
        // The pending task and item are cleared at once, and the dialog work is posted to the
        // handler, because this callback may come from the metadata task.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcast = "";
                    // The title gets the stream title after two line separators, for example
                    // "Station\n\nSong". An empty TrackMetadata leaves just the item title.
                    if (shoutcastInfo != null && shoutcastInfo != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLast(String url) {
        // True only for a non-null url that differs from lastBadHtml; a null url gives false.
        return (url != null && !url.equals(lastBadHtml));
    }

    private boolean isFileCached(String url) {
        // False when the cache service is not bound or the url is null or empty; otherwise checks
        // that a file exists at the path the cache service gives for that url.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    private void showStatusText(String status) {
        // The text is stored before the view update, so it is saved in the bundle even while no
        // title view is attached.
        statusText = status;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(status);
    }

    private void showCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private MenuItem refreshMenuItem;
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                return createTrackInfoDialog();
            case GETTING_TRACK_INFO_DIALOG:
                return createTrackInfoProgressDialog();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Only one track-info task runs at a time. It is cancelled by onDestroy and by cancelling the
     * progress dialog, and each result path sets it to null.
     */
    TrackInfoTask pendingTask;

    /**
     * Builds the share text. For example, title "Wolf", no artist, album "B" and year "1999" give
     * "Wolf (B, 1999)"; a remote item then gets a space and its uri appended. With no title the
     * uri alone is used, and the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String artistPlusTitle = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                artistPlusTitle = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    artistPlusTitle += " (";
                    if (haveArtist) {
                        artistPlusTitle += artist;
                        if (haveAlbum)
                            artistPlusTitle += ", " + album;
                        if (haveYear)
                            artistPlusTitle += ", " + year;
                    }
                    else if (haveAlbum) {
                        artistPlusTitle += album;
                        if (haveYear)
                            artistPlusTitle += ", " + year;
                    }
                    else if (haveYear)
                        artistPlusTitle += year;

                    artistPlusTitle += ")";
                }

                if (item.isRemote()) {
                    if (artistPlusTitle.length() > 0)
                        artistPlusTitle += " ";
                    artistPlusTitle += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    artistPlusTitle = item.uri;
            }
        }

        String message = getString(R.string.listening_to, artistPlusTitle);
        return message;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu item that matches the stored mode; any mode without its own
        // case checks the "off" item.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(modeId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When enabled, share is always shown in the toolbar with its icon; otherwise the item is
        // removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // A refresh item exists only for expandable playlists. Keeping it in refreshMenuItem lets
        // a progress request made before the menu existed be replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the superclass's three-argument menu overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // The share text is built from the service's now-playing text, unless it equals
                // the no_track string, plus the uri for remote items. Without a service track it
                // uses describeTrack of the local current item, and if still empty it names the
                // app.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackTitle);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        String url = current.uri;
                        if (message.length() > 0)
                            message += " ";
                        message += url;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1)
                        message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                            AppUtils.getAppName(this, defaultStationId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can return the
                // list to it after the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                logSoundboardEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.repeat_mode_off:
                // Changing repeat mode needs a playlist; without one the choice falls through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
        }

        return handled;
    }

    private String statusText;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio229133_activity_title);
    }

    private static String logSoundboardEvent() {
        // Returns "soundboard_event", the lower-cased category with "_event" appended.
        return "Soundboard".toLowerCase() + "_event";
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, so 0 is stored instead. refreshAdapter reads this
            // "listIndex" key back from the activity's own preferences.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1)
                first = 0;
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    editor.commit();
                }
            }

        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver start an expansion instead.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.action.LOAD", null,
                this, Audio229133_PlaylistManager.class);
        loadIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Hands the manager a playlist carrying only folder, source, modes and class name through its
     * static holder; the track arrays travel as resource ids. SAVE_AFTER_EXPANDING makes the
     * manager write the result to PLAYLIST_FILENAME, and the spinner runs until PLAYLIST_EXPANDED
     * or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio229133_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio229133_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229133_track_files);
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229133_track_titles);
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229133_track_descriptions);
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229133_track_types);
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    private void showRefreshProgress() {
        // If the menu item exists the spinner shows at once; otherwise progressRunning keeps the
        // request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else
            progressRunning = true;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in every case, so a hidden spinner is never replayed when the menu is created
        // later.
        progressRunning = false;
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.action.SAVE", null,
                this, Audio229133_PlaylistManager.class);
        saveIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is placed in the static holder before the SAVE intent is sent, so the
        // manager finds it when it handles the request.
        Audio229133_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);
        // Reads the stored enum name with OFF as the default. valueOf throws
        // IllegalArgumentException for a name that is not a RepeatMode constant.
        if (sp != null)
            mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        // When no preferences object is returned, the mode comes from the playlist, then from the
        // service, then OFF.
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The result is SEQUENTIAL in every case, because mode starts non-null.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private boolean isPhoneCapable() {
        TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE counts as not.
        return (mgr == null ? true : (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23; earlier versions grant write access through
        // the manifest, so the result there is true.
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private void requestWriteSettingsPermission(final int code, final int index) {
        pendingRequestCode = code;
        pendingPermissionIndex = index;
        showRationaleDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings screen for this package; its result
                                // returns to onActivityResult under REQUEST_CHANGE_SETTINGS.
                                intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                                startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_SETTINGS) {
            // Access is checked again rather than read from resultCode. If it was granted and a
            // request is pending, the storage permission step follows; otherwise the pending pair
            // is cleared.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionIndex != -1)
                    requestRingtonePermission(pendingRequestCode, pendingPermissionIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Carries the service's current track and state into a replacement playlist. If the service's
     * playlist is another object with different contents, the service is left untouched. If the
     * contents match, the index is taken from the service's own playlist when it still points at
     * the playing item; otherwise the item is looked up in the new list, first by item and then by
     * uri. For example, a playing item moved from index 4 to index 2 becomes index 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service already holds this screen's own playlist, no index mapping is
                // needed and only the state is copied.
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;
                    int dstIndex = currentPlaylist.getCurrentIndex();
                    if (dstIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(dstIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            dstIndex = newPlaylist.indexOf(currentItem);
                            if (dstIndex == -1)
                                dstIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            dstIndex = -1;
                    }

                    // An index not found in the new list (-1) leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(dstIndex))
                        newPlaylist.setCurrentIndex(dstIndex);
                }
                // The service's playback state carries over into the replacement
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A load or an expansion delivers a new playlist. The repeat and shuffle modes are
            // reapplied to it, and the service's position is copied over before the adapter shows
            // it.
            boolean loaded = "com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean expanded = "com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);

            if (loaded || expanded) {
                // Computed before playlist is replaced, so it compares the service against the
                // previous playlist.
                boolean servicePlaylistIsSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio229133_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // A playlist that came from a load is saved straight back through the manager.
                    if (loaded)
                        savePlaylist();

                    if (servicePlaylistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                if (expanded)
                    hideRefreshProgress();
            }
            else if ("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.brametia.scaryringtonestodays.Audio229133.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only an expansion error hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void playTrackAt(int position) {
        // The index is set before the service gets the playlist, so the playlist's current index
        // matches the TRACK_INDEX extra.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The row is read from the adapter; a null adapter or item, or no bound service, plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Clearing the cached title view makes the next status update look it up again.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent, and
            // playbackConnection then adopts or sets the playlist.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity as its three listeners; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio229133));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // Scrolls to the position saved by saveListPosition, or 0 when none was saved.
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Works together with the same check in playbackConnection: whichever of the adapter and
        // the service is ready last performs the first-launch start, and the flag ensures it runs
        // only once.
        if (needsInitialSync && playlist != null && audioService != null) {
            boolean theSame = playlist.isSameAs(audioService.getPlaylist());
            // On the first refresh, playback restarts at track 0 if the service is stopped, or
            // if it is paused on another playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !theSame))
                playTrackAt(0);
            needsInitialSync = false;
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Brings cache entries in line with the files on disk and the service's state. owner must be
     * set before execute, because doInBackground reads the activity through it. The result says
     * whether any entry changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio229133 owner;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to compare, so the
            // result is false.
            if (owner.playlist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService acs = owner.audioCacheService;
                }
                return changed;
            }

            Playlist playlist = owner.playlist;
            boolean keepExisting = NetworkState.isCacheAvailable();
            boolean downloadQueued = NetworkState.isDownloadAllowed();
            if (owner.audioService != null) {
                boolean theSame = playlist.isSameAs(owner.audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() stands in for the
                // current item. As a result, no row here matches it.
                AudioItem current = (theSame ? owner.audioService.getCurrentItem() : AudioItem.empty());
                int len = owner.playlist.size();
                for (int i = 0; i < len; i++) {
                    if (isCancelled())
                        break;
                    AudioItem item  = owner.playlist.getItem(i);
                    if (item == null)
                        continue;
                    String url = item.uri;
                    boolean same = item.isSameAs(current);
                    if (owner.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = owner.audioCacheService.getItem(url);
                        // An entry marked downloaded loses that mark when the cache is unavailable
                        // or its file is missing. For example, a deleted file with the cache
                        // available makes isFileCached false, so the flag is cleared.
                        if (cacheItem.downloaded && !(keepExisting && owner.isFileCached(url))) {
                            owner.audioCacheService.setDownloaded(url, false);
                            changed = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // When downloads are allowed, a QUEUED entry that is downloadable and not
                        // live has its download started here.
                        if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLive())
                                owner.audioCacheService.startDownload(item.uri, false, false);
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING entry that is not the service's current item
                            // on this list is reset to STOPPED.
                            if (!theSame || !same) {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current item gets STREAMING or PLAYING while the service plays, or
                    // PAUSED while it is paused; a stopped service leaves the entry as it was.
                    if (theSame && same) {
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming())
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            else
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            changed = true;
                        }
                        else if (owner.audioService.isPaused()) {
                            owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else {
                // With no playback service, only the downloaded flags are checked against the
                // files.
                int len = owner.playlist.size();
                for (int i = 0; i < len; i++) {
                    if (isCancelled())
                        break;
                    AudioItem item  = owner.playlist.getItem(i);
                    if (item == null)
                        continue;
                    String url = item.uri;
                    if (owner.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = owner.audioCacheService.getItem(url);
                        if (cacheItem.downloaded && !(keepExisting && owner.isFileCached(url))) {
                            owner.audioCacheService.setDownloaded(url, false);
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}

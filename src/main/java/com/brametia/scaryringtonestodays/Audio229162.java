/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound playback service,
 * and lets the user set a track as ringtone, notification or alarm sound, share it, or view its
 * tag or stream metadata. The playlist is either built at once from resource arrays or loaded and
 * expanded by a playlist manager service, whose results arrive as broadcasts in
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * undoes both, so service calls are guarded by null checks. Sound-setting requests keep their
 * target in pendingRequestCode and pendingTrackIndex across permission prompts.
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

import com.brametia.scaryringtonestodays.CacheItem.CacheState;
import com.brametia.scaryringtonestodays.Playlist.RepeatMode;
import com.brametia.scaryringtonestodays.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the player buttons and also the item-click and
 * context-menu listener for its own list. refreshList passes this activity three times to the
 * PlaylistAdapter constructor, so row taps and long-presses are handled by onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio229162 extends AndromoActivity
		implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {
    /**
     * The three sound-setting codes 1, 2 and 3 each serve two roles. They are the context menu
     * group ids added in onCreateItemContextMenu, and they are the permission request codes passed
     * to requestPermissions. As a result, onContextItemSelected and onRequestPermissionsResult
     * switch on the same values, and the codes must stay distinct from each other and from the
     * other group ids handled in onContextItemSelected.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, which onActivityResult matches in order
     * to resume the stored sound-setting request. It is kept apart from the permission codes 1 to
     * 3, because those results arrive through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private static final String LOG_TAG = "Audio229162";
    /**
     * Resolves to "Audio229162_playlist.json". savePlaylist, loadPlaylist and expandPlaylist all
     * pass this name, so the manager reads and writes the same file for this screen.
     */
    private static final String PLAYLIST_FILENAME = LOG_TAG + "_playlist.json";
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * Named preference file that holds only the repeat mode; getRepeatMode reads it and
     * setRepeatMode writes it. The list scroll position is stored elsewhere, under "listIndex" in
     * the activity's own getPreferences file.
     */
    private static final String PREFERENCES_FILENAME =  "com.brametia.scaryringtonestodays.SoundBoardActivity";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * The keys from here through STATUS_TEXT_KEY name the saved instance state entries.
     * onSaveInstanceState writes them and onCreate reads them back, so a key renamed in one place
     * must be renamed in both.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    /**
     * Holds refreshInProgress, which is a spinner request that had no menu item to act on yet.
     */
    private static final String REFRESH_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * -1 means the id is not yet known. onCreate fills it from AppUtils.getAppIndex, and the share
     * paths use it to name the app when no track text is available.
     */
    int stationId = -1;
    /**
     * Target of a sound-setting request that is waiting on a permission prompt or on the
     * write-settings screen; -1 in both fields means nothing is pending. setRingtoneWithPermission
     * and requestWriteSettingsPermission fill them. onActivityResult, onRequestPermissionsResult
     * and the dialog buttons clear them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart. The intents and service fields in this class set
     * the player type with the literal 1.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean isFirstLaunch = true;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private PlaylistLoader prefetcher;
    private Toast toast = null;
    private int defaultFlags = -536870913;
    private int defaultFlagsCopy = -536870913;
    /**
     * serviceBound becomes true only when onServiceConnected runs, but serviceStarted is set as
     * soon as bindService is called. This stops onStart from binding a second time while a
     * connection is still pending. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound;
    private int toolbarColor;
    /**
     * Context menu switches, checked in both onCreateItemContextMenu and onContextItemSelected.
     * With shareMenuEnabled false, no share row entry is added. With shareInToolbar false,
     * onCreateOptionsMenu removes the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareInToolbar = false;
    /**
     * The blinker runnable flips this on each run, so the current time view alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * True only for a fresh start with no saved state. The first auto-play attempt clears it; that
     * attempt is made in onServiceConnected or in refreshList, whichever first has both a playlist
     * and the service. So playback auto-starts at most once per fresh launch.
     */
    private boolean needsInitialLoad;
    /**
     * Whether the track arrays need expansion by the playlist manager. When false, onCreate builds
     * the list directly, and onStop and onRestart skip saving and reloading.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls between onStop and
     * onDestroy when the activity is recreated for a configuration change. onDestroy and
     * onUserLeaveHint then leave playback running. onPause resets the flag, so a later real exit
     * stops playback again.
     */
    private boolean retainedForConfig;
    /**
     * The toolbar refresh item, kept only when needRefresh is true. If a spinner is requested
     * while this is still null, refreshInProgress remembers it, and onCreateOptionsMenu applies it
     * once the item exists.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean needRefresh;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private AudioService audioService;
    private AudioCacheService cacheService;
    boolean showingTrackInfo;
    private Audio229162.UpdateCacheTask cacheUpdateTask;
    private View trackInfoView;
    int infoScrollY;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private String statusText;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Created during construction on the main thread, so runnables posted to it run there. The
     * info-task callbacks use it to work with dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Each run shows or hides the current time view according to blinkVisible and then flips the
     * flag, so two runs make one full on-off cycle. Nothing happens until the time view has been
     * looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the playback position from the service into the seek bar and time label. It then
     * reschedules itself one second later, but only while the service is playing, so the loop ends
     * on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            // -1 means the service has no position. In that case the else branch still passes -1
            // to the seek bar, which ProgressBar clamps to its minimum, and shows "0:00" instead
            // of a formatted time.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(position));
                }
            } else {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * The display rotation at creation, compared in onPause. A pause at the same rotation stops
     * playback; a pause at a different rotation leaves it playing. The value stays -1 when no
     * display is returned.
     */
    private int displayRotation = -1;
    /**
     * On connection, the service's current playlist decides what happens. If the service has no
     * list or an empty one, this screen's list is handed over. If it holds the same list, this
     * screen switches to the service's instance and points the adapter at it, so both share one
     * current index and state. If it holds a different list, that list is left untouched. After
     * this, a fresh launch may auto-play the first track.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder is the app's ServiceBinder. serviceRef.get() can yield
            // null, which the check below guards against.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // Only the same-list case swaps instances. For a different list, playlist
                    // keeps pointing at this screen's own list, so isPlayingOwnPlaylist later
                    // reports false.
                    playlist = currentPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // Uses the same rule as refreshList: start track 0 when the service is stopped, or
                // when it is paused on a different list. For example, a service paused on this
                // same list stays paused.
                if (needsInitialLoad) {
                    boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. Once connected, it asks the service to load the cache file
     * named here; on disconnect, it drops the prefetcher along with the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad("Audio229162_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            prefetcher = null;
        }
    };
    @Override
    protected String getActivityTypeForAnalytics() { return "Soundboard"; }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio229162_activity_title);
    }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Builds the list view and restores the saved UI state. It then gets a playlist by one of
     * three paths: a manager load for expandable playlists, a direct build from resource arrays
     * otherwise, or waiting on a load the manager already has in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio229162_activity_title);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // Assigned only while still -1, so a value set earlier is kept.
        if (stationId == -1) {
            stationId = AppUtils.getAppIndex(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // A non-null parcel means an info fetch was in progress when state was saved;
            // onSaveInstanceState stores it only when pendingItem is set.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            gettingTrackInfo = (pendingItem != null);
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Shows the saved status message in the title view again.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(REFRESH_ACTION_READY_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        // Only a first creation may auto-play; a recreated activity leaves the service doing
        // whatever it was doing.
        needsInitialLoad = (savedInstanceState == null);
        // If the manager is already loading, for example because the activity was recreated
        // mid-load, no new load is started. The broadcast from that load delivers the result.
        if (!Audio229162_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio229162_track_types, R.array.Audio229162_track_files);
            if (playlistExpandable) {
                // Refresh the playlist now.
                long maxAge = (showingTrackInfo || gettingTrackInfo)? 0 : 1000 * 60 * 60 * 24;
                needRefresh = true;
                // maxAge is 0 while the track info dialog is shown or being fetched. Otherwise it
                // is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, sent as the manager's
                // MAX_AGE_MILLISECS extra. The result comes back to PlaylistManagerReceiver as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(maxAge);
            } else {
                // This playlist does not need to be expanded.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This asset folder must equal the one in expandPlaylist, so both paths open the
                // same track files.
                expander.folder = "Audio229162/playlist_711100_617121_229162";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio229162_track_files, R.array.Audio229162_track_titles,
                        R.array.Audio229162_track_descriptions, R.array.Audio229162_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                // Builds the playlist synchronously from the files, titles, descriptions and types
                // arrays, using the stored repeat and shuffle modes and this class's name, and
                // shows it at once. No manager broadcast is involved on this path.
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // When there is saved state, the restored playlistExpandable and needRefresh values
            // are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio229162_track_types, R.array.Audio229162_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the refresh spinner again when the running job is an expansion. If the menu
            // item does not exist yet, the request is remembered until it does.
            if (Audio229162_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Recorded for the rotation check in onPause.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    /**
     * Saves everything that onCreate reads back. pendingItem is stored only when non-null, which
     * is how onCreate tells an in-flight info fetch from none.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing. Otherwise no offset is written, and it restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                infoScrollY = scrollview.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, infoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
        outState.putBoolean(REFRESH_ACTION_READY_KEY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Binds the playback service and registers the three receivers. Each step is guarded so that
     * one start after a stop does it once, and onStop reverses all of them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted prevents a second bind while the first connection is still pending.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it. So each onStart/onStop pair registers each receiver exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Listens for results from SetRingtoneService, which setAsSound starts.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Listens for the outcome of the load, save and expand requests sent to the playlist
        // manager.
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }
    /**
     * Saves an expandable playlist only when the manager is idle, so a running load or expansion
     * is not overtaken. It then cancels the cache task, unbinds the service and unregisters the
     * receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio229162_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // serviceStarted is cleared together with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next use look them up again from the current layout.
        titleView = null;
        seekBar = null;
        // Also clears refreshInProgress, so a spinner request does not carry over past onStop.
        stopRefreshProgress();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Stops playback when the activity is really going away. A destroy for a configuration change,
     * marked by retainedForConfig, leaves the service playing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioService != null && !retainedForConfig) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
		audioService = null;
    }
    /**
     * Stops playback on a pause while the display rotation matches the one at creation; a pause at
     * a different rotation keeps it playing. For example, an activity created at rotation 0 and
     * paused at rotation 1 keeps playing. It then saves the scroll position and clears
     * retainedForConfig, before onRetainCustomNonConfigurationInstance may set it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int orientationNow = display.getRotation();
                if (displayRotation == orientationNow) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
        }
        saveListIndex();
        retainedForConfig = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * When returning from the background, an expandable playlist is refreshed according to the
     * manager's recorded status. An EXPANDED list is expanded again, and a SAVED one is reloaded
     * with a one-day (86,400,000 ms) max age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio229162_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }
    /**
     * Called when the user moves away, for example with Home. Stops playback unless the activity
     * is being kept for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainedForConfig) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        }
    }
    /**
     * Marks the coming destroy as a configuration change; see retainedForConfig.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * The share item is either pinned as a toolbar icon or removed. The refresh item stays only
     * when needRefresh is set, and a spinner request that arrived before the menu existed is
     * applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Checks the repeat submenu entry that matches the stored mode. OFF, and any value not listed
     * in the switch, select repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatMenu = repeatModeMenu.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
                    case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
                    default: break;
                }
                MenuItem menuItem = repeatMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    @SuppressWarnings({"SuspiciousMethodCalls", "StatementWithEmptyBody"})
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item sets result to true. Any other item leaves it false, so the base class
        // handles it.
        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Sent as a service intent rather than a direct call. With no bound service nothing is
            // sent, but the item still counts as handled.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode newShuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode newShuffleMode = ShuffleMode.SHUFFLE;
                break;
            }
            // The three repeat entries change the mode only when a playlist exists. They pass a
            // null message, so no toast is shown.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    RepeatMode newRepeatmode = RepeatMode.OFF;
                    setRepeatMode(newRepeatmode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode newRepeatmode = RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatmode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode newRepeatmode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatmode, null);
                    result = true;
                }
                break;
            }
            // Saves the scroll position first so the rebuilt list reopens at the same place. It
            // then asks the manager to expand the playlist, which also shows the spinner.
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();
                String category = getEventName();
                String label = getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // The share text is built in this order. First comes the service's now-playing text,
            // unless it is the no-track string, plus the item's URI when the item is remote.
            // Failing that, it describes this list's current item. If the text is still empty, it
            // becomes a listening-to line with the app name. For example, a remote track titled
            // "Night" gives the listening-to text for "Night", then a space and its URI.
            case R.id.share: {
                String info = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    info = describeItem(playlist.getCurrentItem());
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(sendIntent);
                result = true;
                break;
            }
            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            default:
                break;
        }
        if (! result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    @Override
    public void onClick(View v) {
        if (v == null) { return; }
        int id = v.getId();
        // Play hands this screen's playlist to the service, replacing whatever list it held, and
        // starts at the list's current index. Index 0 is used only when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
                        playlist != null? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                startService(intent);
                String category = getEventName();
                String label = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only when it holds this same list. Otherwise they
            // just move the local cursor and redraw the rows, without starting playback.
            if (isPlayingOwnPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingOwnPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode newShuffleMode;
            String message;
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                newShuffleMode = ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newShuffleMode = ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the repeat mode one step around the cycle OFF, ONE_TRACK, ALL_TRACKS
            // and back to OFF, and shows a toast naming the new mode.
            RepeatMode repeatmode = getRepeatMode();
            switch (repeatmode) {
                case OFF: setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song)); break;
                case ONE_TRACK: setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs)); break;
                case ALL_TRACKS : setRepeatMode(RepeatMode.OFF,
                        getString(R.string.repeat_is_off)); break;
            }
        }
    }
    /**
     * A negative position, such as one for a row no longer in the adapter, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String category = getEventName();
        String label = getActivityTitleForAnalytics();
    }
    /**
     * Each entry's item id is the row position and its group id names the action, so
     * onContextItemSelected can recover both from the chosen MenuItem. An invalid position gets no
     * entries, and the ringtone entry appears only on devices with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(PERMISSION_REQUEST_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(PERMISSION_REQUEST_SET_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * The item id is the row position, so -1 means the item did not come from this list's context
     * menu, and the base class handles it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 opens the progress dialog; its onPrepareDialog starts the info fetch for
        // pendingItem.
        if (groupId == 6) {
            // Show the track info dialog for the selected item.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean logEvent = false;
        // Groups 1 to 3 first need write-settings access, then the storage permission checked
        // inside setRingtoneWithPermission. Each returns true once it acts. When its switch is
        // off, the case falls to the end of the method, which also returns true.
        switch (groupId) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    return true;
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                    }
                    return true;
                }
                break;
            // Sharing one row uses describeItem. Errors appear as toasts, and then the case ends
            // without starting an activity.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String info = describeItem(audioItem);
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Groups 11 and 12 both start a download for a downloadable, non-live item. They
            // differ only in the auto-play argument: true for 11, false for 12. The bound cache
            // service is called directly when present; otherwise the same request goes out as a
            // DOWNLOAD intent to AudioCacheService.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY",
                                    true);
                            startService(cacheIntent);
                        }
                        logEvent = true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Needs the bound cache service; without it, the cancel request is dropped.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(position);
                logEvent = true;
                break;
            // Groups 16 and 17 act only when the service holds this same list and the row is its
            // current item. A pause or stop for any other row does nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Group 18 seeks to 0 when the row is the one playing, and in both branches sets the
            // cached size for the row's URI to 0. Without a cache service, a row that is not
            // playing is left as it is. The rows are redrawn after a reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean doReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                        }
                        doReset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                            doReset = true;
                        }
                    }
                    if (doReset) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Uses the bound cache service when present; otherwise it sends a DELETE intent
            // carrying the item's URI.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent cacheUpdater = new Intent(
                                "com.brametia.scaryringtonestodays.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheUpdater.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
                        startService(cacheUpdater);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Cases that break out of the switch end up here and report the item as handled, even when
        // they did nothing.
        if (logEvent) {
            String category = getEventName();
            String label = getActivityTitleForAnalytics();
        }
        return true;
    }
    /**
     * Dialog 2 is the track info view, and dialog 3 is the progress dialog shown while info is
     * fetched. The info view is inflated here and kept in trackInfoView for onPrepareDialog to
     * fill.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.Audio229162_activity_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
                            // Both the done button and cancel clear showingTrackInfo, so saved
                            // state does not reopen the dialog.
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next
                // showDialog(3) builds a new one and onPrepareDialog starts a fresh fetch. If no
                // task is running, cancel leaves pendingItem and the dialog alone.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }
    /**
     * For dialog 2, it fills the view from the track fields. For dialog 3, it starts the fetch for
     * pendingItem, so showing dialog 3 is what triggers the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless showingTrackInfo is set and the view exists.
                if (! showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0?
                            trackTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each metadata section (heading, divider line and text) is shown only when its
                // value is non-empty, and set to GONE otherwise, so an empty artist leaves no gap.
                // Album, year, server status and description follow the same pattern.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                   if (shoutcastHeading != null) {
                       shoutcastHeading.setVisibility(View.GONE);
                   }
                   if (shoutcastLine != null) {
                       shoutcastLine.setVisibility(View.GONE);
                   }
                   if (shoutcastText != null) {
                       shoutcastText.setVisibility(View.GONE);
                   }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out.
                            // infoScrollY is 0 for a fresh dialog and the saved offset after a
                            // restore. The scroll is restored only when there is a description.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // With no item to fetch, a posted runnable removes the dialog and shows a toast
                // after this prepare call has returned.
                if (pendingItem == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio229162.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }
                // Live streams get server metadata from MetadataTask. Files get tag data from
                // AssetInfoTask when they are assets, and from RemoteInfoTask otherwise.
                if (pendingItem.type.isLive()) {
                    String url = pendingItem.uri;
                    // A live stream whose URL equals lastBadHtml is not fetched again and shows
                    // empty metadata instead.
                    if (isNewLastBad(url)) {
                        final AudioItem item = pendingItem;
                        MetadataTask.MetadataCallback callback =
                                new MetadataTask.MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata info) {
                                showTrackInfo(item, info);
                            }
                            @Override
                            public void onError(String msg, int code) {
                                // Remember the failing URL so it is not fetched again.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = msg;
                                }
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{url});
                    } else {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    final AudioItem item = pendingItem;
                    // Fills the track fields from the tag info, or with empty strings when the
                    // info is null. It then clears the fetch state and replaces the progress
                    // dialog with the info dialog.
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(3);
                            pendingItem = null;
                            trackTitle = item.title;
                            if (trackInfo != null) {
                                trackArtist = trackInfo.artist;
                                trackAlbum = trackInfo.album;
                                trackYear = trackInfo.year;
                            } else {
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                            }
                            trackShoutcast = "";
                            trackDescription = item.description;
                            infoScrollY = 0;
                            showingTrackInfo = true;
                            infoTask = null;
                            showDialog(2);
                        }
                    };
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        infoTask = assetTask;
                        try {
                            String path = pendingItem.uri;
                            // Asset URIs are relative to the playlist folder. For example, a uri
                            // "a.mp3" with folder "F" opens "F/a.mp3", and a null or empty folder
                            // uses the uri as it is.
                            String folder = playlist != null ? playlist.folder
                                    : "Audio229162/playlist_711100_617121_229162";
                            if (folder != null && ! "".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        pendingItem = null;
                                        infoTask = null;
                                        trackTitle = item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask channelTask = new RemoteInfoTask(trackInfoCallback);
                        infoTask = channelTask;
                        channelTask.execute(new String[]{pendingItem.uri});
                    }
                }
                break;
        }
    }
    /**
     * Called on return from the system write-settings screen. If access was granted, the stored
     * request moves on to the storage permission step; if not, it is dropped.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Runs the stored sound request for the matching code when the first result is a grant. An
     * empty result array, as for a dismissed request, does nothing. The pending fields are cleared
     * afterwards in every case, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * -1 means no swatch colour, so the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchType) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }
    /**
     * The new mode is stored in three places: the service, this playlist, and the preference file
     * read by getRepeatMode, so it survives restarts. commit writes synchronously. A single toast
     * object is reused, so quick repeated taps replace its text instead of queuing new toasts.
     */
    private void setRepeatMode(RepeatMode newRepeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, newRepeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings grant, so writing is treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    /**
     * A missing telephony service counts as having a radio; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the item is not live, and, for ringtones only, that the device has a phone radio.
     * Each failure shows a toast. SetRingtoneService does the actual work from the item, folder
     * and type sent in the intent.
     */
    private void setAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * The stored value must be one of RepeatMode's names, because valueOf throws
     * IllegalArgumentException otherwise. setRepeatMode stores name(), so its own writes read back
     * correctly. With no stored value, OFF is used.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Builds the share text for one item. With a title, any album, artist and year present are
     * added in parentheses, separated by commas, and remote items add their URI. With no title,
     * the URI alone is used. For example, title "Night", album "Dark", no artist and year "1999"
     * give "Night (Dark, 1999)". The result is then wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String station = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                station = title;
                if (audioItem.isRemote()) {
                    if (station.length() > 0) {
                        station += " ";
                    }
                    station += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    station = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, station);
    }
    /**
     * True when the service holds a list that matches this screen's list; both the service and the
     * playlist must exist.
     */
    private boolean isPlayingOwnPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist.isSameAs(serviceList)) {
                result = true;
            }
        }
        return result;
    }
    /**
     * True only when the cache service is bound, the URI is non-empty, and a file exists at the
     * service's path for that URI.
     */
    boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }
    /**
     * Hands a new playlist to the service while keeping the service's current track. If the
     * service holds a different list whose content differs from the new one, nothing is handed
     * over. Otherwise the current index comes from the service's list when its entry matches the
     * service's current item. If not, the index is searched in the new list by item and then by
     * URI, and an index that is not valid in the new list is not applied.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.equals(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // For example, if the service's list is at index 3 but the service's current
                    // item is not that entry, the index is searched afresh. An item missing from
                    // the new list by both item and URI gives -1, and the new list keeps its own
                    // index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            ! AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is carried across even when the lists were already equal,
                // so the new list records whether the service is playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            // When the service has no playlist at all, the new list is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }
    /**
     * The playlist reaches the manager through the static setCurrentPlaylist, not as an extra, so
     * it must be set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.action.SAVE", null,
                this, Audio229162_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio229162_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * The manager reports back with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
     * an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.action.LOAD", null,
                this, Audio229162_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Gives the manager a starting playlist that carries the asset folder, the stored modes and
     * this class name. It also passes the four resource array ids and PLAYLIST_FILENAME, with
     * SAVE_AFTER_EXPANDING set. The PLAYLIST_EXPANDED broadcast then installs the list and stops
     * the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio229162_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio229162/playlist_711100_617121_229162";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio229162_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio229162_track_files);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio229162_track_titles);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio229162_track_descriptions);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio229162_track_types);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }
    /**
     * The text is kept in statusText so onSaveInstanceState can store it and onCreate can show it
     * again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    /**
     * If the refresh item exists, the spinner is shown at once and the flag cleared. Otherwise the
     * flag stays set until onCreateOptionsMenu finds the item and calls this method again.
     */
    private void startRefreshProgress() {
        refreshInProgress = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
    }
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }
    /**
     * Records the request, then acts at once if the storage permission is already held. Without
     * it, either a rationale dialog is shown first or the permission is requested directly. In
     * both cases the request code is the sound type, so onRequestPermissionsResult can finish the
     * job using pendingTrackIndex.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which holds the same
                                        // value set at the top of this method unless a cancel has
                                        // reset it since.
                                        ActivityCompat.requestPermissions(
                                                Audio229162.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Explains the need first. OK opens the system write-settings screen for this app, and its
     * answer arrives in onActivityResult with REQUEST_WRITE_SETTINGS. Cancel or dismissal drops
     * the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }
    /**
     * Both buttons share one listener, which tells them apart by the choice argument. A dismissal
     * by back or an outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder
                .setMessage(message)
                .setPositiveButton(R.string.confirm_ok_button, clickListener)
                .setNegativeButton(R.string.confirm_cancel_button, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }
    /**
     * Accepts only the three RingtoneManager types used in this class; any other type throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        int messageId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageId);
    }
    /**
     * Yields "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }
    /**
     * Creates the adapter on first use, with this activity as its three listeners; after that it
     * only gives the adapter the new playlist. It also restores the scroll position saved by
     * saveListIndex, defaulting to the top.
     */
    private void refreshList() {
        if (recycler == null) { return; }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio229162));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(
                Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (needsInitialLoad && playlist != null && audioService != null) {
            boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
            // Auto-play on first launch only starts when the service is stopped, or paused on a
            // different list. It never interrupts playback already running.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                playTrack(0);
            }
            needsInitialLoad = false;
        }
    }
    /**
     * Stores the first fully visible row. -1, meaning no row is fully visible, is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager == null) { return; }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.commit();
            }
        }
    }
    /**
     * Moves the playlist cursor, then starts playback only when the adapter has an item at that
     * index and the service is known. The play intent carries the index. If the service is not yet
     * bound, the same intent is used to bind so later calls can reach it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = playlistAdapter != null? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
            startService(intent);
            // Makes the next status update look up the title view again.
            titleView = null;
            if (! serviceBound) {
                serviceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Reconciles the cache service's records with the files on disk and with what the playback
     * service is doing, and asks for a redraw when anything changed. It runs off the main thread
     * and reads the activity's fields, so activity must be set before execute. It checks for
     * cancellation between items and stops when cancelled.
     */
    final class UpdateCacheTask extends AsyncTask {
        Audio229162 activity;
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When isCacheAvailable is false, fileExists below is always false, so every item
                // recorded as downloaded is marked not downloaded.
                boolean removeUnused = NetworkState.isCacheAvailable();
                boolean requeue = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    AudioItem current = null;
                    boolean servicePlaylistMatches =
                            activity.playlist.isSameAs(
                                    activity.audioService.getPlaylist());
                    if (servicePlaylistMatches) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        // An empty item matches none of the rows, so when the service is playing
                        // another list, no row counts as current.
                        current = AudioItem.empty();
                    }
                    int total = activity.playlist.size();
                    for (int i = 0; i < total; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentMatches = item.isSameAs(current);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            (removeUnused && activity.cachedFileExists(uri));
                                    if (! fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                // An item still marked PLAYING or STREAMING is reset to STOPPED
                                // once it is no longer the service's current item of this list.
                                // Queued items are restarted only when isDownloadAllowed is true.
                                CacheState status = cacheItem.state;
                                // Queued items are requeued only if they are downloadable and not
                                // live streams, the same rule the download menu actions use.
                                if (requeue && status == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (status == CacheState.PLAYING
                                        || status == CacheState.STREAMING) {
                                    if (! servicePlaylistMatches || ! currentMatches) {
                                        activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // status as set above.
                            if (servicePlaylistMatches && currentMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int total = activity.playlist.size();
                    for (int i = 0; i < total; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            (removeUnused && activity.cachedFileExists(uri));
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // The result tells onPostExecute whether the rows must be redrawn.
            return new Boolean(updated);
        }
        @Override
        protected void onPostExecute(Object object) {
            Boolean refresh = (Boolean) object;
            if (! isCancelled() && refresh) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }
    /**
     * Non-null while an info fetch is requested or running. onSaveInstanceState stores it, and
     * onCreate reads it back as gettingTrackInfo.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so the dialog cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * The last failure message from MetadataTask, compared with stream URLs in isNewLastBad.
     * volatile makes a write on one thread visible to reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * Clears the fetch state at once, then replaces the progress dialog with the info dialog on
     * the main thread. With real server data, the title gains the server's song title, and the
     * server-status section lists online state, listener counts and bitrate, one per line. For
     * streams, artist, album and year are always cleared.
     */
    private void showTrackInfo(final AudioItem audioItem,
                               final TrackMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // TrackMetadata.empty() is compared by identity and marks "no server data". In
                    // that case only the title is shown.
                    if (info != null && info != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        String body = info.getSongTitle();
                        // A non-empty server song title is appended after a blank line. For
                        // example, title "Night" with body "Live" becomes "Night", a blank line,
                        // then "Live".
                        if (body.length() > 0) {
                            trackTitle = audioItem.title + separator + separator + body;
                        } else {
                            trackTitle = audioItem.title;
                        }
                        // The status reads as online for any non-zero info.status and offline for
                        // 0.
                        shoutcastText =
                                (info.status != 0
                                    ? getString(R.string.metadata_status_online)
                                    :  getString(R.string.metadata_status_offline))
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = audioItem.title;
                    }
                    trackShoutcast = shoutcastText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewLastBad(audioItem.uri);
                }
            });
        }
    }
    /**
     * True for a non-null URL that differs from the last failure. A null URL returns false, so no
     * fetch is made for it.
     */
    private boolean isNewLastBad(String url) {
        boolean result = url != null && !url.equals(lastBadHtml);
        return result;
    }
    /**
     * Updates the list and seek bar from the playback service's broadcasts, but only while the
     * service is playing this screen's list; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingOwnPlaylist()) { return; }
            // Any state change redraws every row.
            if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStatus =
                        intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                int playerType =
                        intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not currently displayed on this screen.
            } else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {
                // Not currently displayed on this screen.
            } else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the title text, and setStatusText keeps it so
                // state saving carries it over.
                String errorMessage = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                 }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Applies the playlist manager's results. For a load or an expansion, it first checks whether
     * the service held this list, before the field is replaced. It then adopts the manager's list
     * with the stored repeat and shuffle modes, syncs it with the service and shows it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistsMatch = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio229162_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is saved back at once; the expanded branch below does not save
                    // it here.
                    savePlaylist();
                    // When the service had no list or this same list, it is given the new
                    // instance, even if syncServicePlaylist already did so.
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsMatch = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio229162_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The spinner stops whether or not the manager had a playlist ready.
                stopRefreshProgress();
            } else if ("com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.Audio229162.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus name, because valueOf throws
                    // otherwise. Only an expansion error stops the spinner; load and save errors
                    // are ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}

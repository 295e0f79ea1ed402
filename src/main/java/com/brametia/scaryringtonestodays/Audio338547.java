/*
 * Shows one audio playlist in a RecyclerView and drives a separately running AudioService through
 * intents, while a bound connection lets it read the service's state and hand it lists. The list
 * comes either straight from resource arrays or, when the tracks need expansion, from
 * Audio338547_PlaylistManager, which answers load, expand and save requests with broadcasts that
 * replace the playlist field, sync it into the service and refresh the adapter. onStart binds the
 * player and registers three receivers, and onStop saves, unbinds and unregisters them, so
 * service-dependent methods test audioService for null. Shuffle and repeat modes live in a private
 * preferences file and are pushed into both the local list and the service's list. Context menu
 * actions set a track as ringtone, notification or alarm sound after a write-settings check and a
 * storage permission request, then hand the work to SetRingtoneService.
 */
package com.brametia.scaryringtonestodays;

import android.app.Activity;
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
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

/**
 * Serves as the click listener for the transport and mode buttons and as both row listeners of the
 * PlaylistAdapter that refreshList creates with this activity passed in, so row taps, long-press
 * menus and the control bar all end up in the methods below.
 */
public class Audio338547 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Extra key put on the bind intent in onStart and on the play intent in onClick, both times
     * with the value 0; AudioServiceReceiver reads the same key from state broadcasts.
     */
    protected static final String STREAM_PLAYER = "com.brametia.scaryringtonestodays.extra.PLAYER_TYPE";
    /**
     * Keys from here down to STATUS_TEXT are Bundle keys written in onSaveInstanceState and read
     * back in onCreate, so a renamed key must change in both places or the value comes back as
     * null, false or 0.
     */
    private static final String SHOW_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_PAGE = "LastBad7Html";
    /**
     * These two keys store enum names in the ACTIVITY_PREFS_FILE preferences; getShuffleMode and
     * getRepeatMode pass them to valueOf, so a stored value must stay an exact constant name.
     */
    private static final String PLAYLIST_MODE_EXTRA = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_EXTRA = "REPEAT_MODE";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLY_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * These three keys go to the activity's default preferences from getPreferences, not to
     * ACTIVITY_PREFS_FILE; savePlaylistState writes all three, and refreshList reads back the list
     * position to restore the scroll.
     */
    private static final String PLAYLIST_STATE_DATA = "playerState";
    private static final String PLAYLIST_TRACK_POSITION = "currentTrack";
    private static final String PLAYLIST_LIST_POSITION = "listIndex";
    /**
     * CUSTOM_ID and CUSTOM_PLAYLIST_KEY are joined with a slash into playlist.folder in onCreate
     * and expandPlaylist; that folder is the prefix for opening asset tracks and is passed on to
     * SetRingtoneService.
     */
    private static final String CUSTOM_ID = "Audio338547";
    /**
     * File name given to the playlist manager for every load, save and expand request, so all
     * three operate on the same stored list.
     */
    private static final String CUSTOM_PLAYLIST_FILENAME = "Audio338547_playlist.json";
    /**
     * Handed to the cache service through requestLoad as soon as cacheConnection connects.
     */
    private static final String CUSTOM_CACHE_FILENAME = "Audio338547_cache.dat";
    private static final String CUSTOM_PLAYLIST_KEY = "playlist_711100_617121_338547";
    /**
     * Private preferences file that holds the shuffle and repeat mode names, read and written
     * through getPrefs.
     */
    private static final String ACTIVITY_PREFS_FILE = "com.brametia.scaryringtonestodays.AudioActivity";
    /**
     * Request code for the system write-settings screen; it differs from 1, 2 and 3, which
     * setAsSound uses as runtime permission request codes, so onActivityResult and
     * onRequestPermissionsResult keep the two flows apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Uri whose metadata fetch last failed. The error runnable sets it, it survives recreation
     * through the Bundle, and onPrepareDialog skips a new network fetch when the same live uri is
     * asked for again. Declared volatile so a write is seen by any thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAppIndex, and the share code
     * uses it to look up the app name for the fallback text.
     */
    int colorIndex = -1;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog (id 2) is open; its Done button and cancel listener set it
     * back to false, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The six trackInfo strings are what dialog 2 displays; showTrackInfo fills them, and they are
     * saved and restored so the dialog can be rebuilt after recreation without refetching.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information dialog 3 is fetching; onPrepareDialog(3) reads it to start the fetch.
     * A non-null value at restore sets hasItems in onCreate, which turns the playlist load age to
     * 0.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo and the error paths set it back to null.
     */
    TrackInfoTask infoLoader;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * List shown by the adapter; null until onCreate builds it or a playlist manager broadcast
     * delivers one, so its users check for null first.
     */
    private Playlist playlist;

    // Pending set-as-sound request, kept while a permission is being requested.
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds the context menu group, 1 ringtone, 2 notification, 3 alarm, and
     * pendingRequestType holds the playlist index of the chosen track despite its name; -1 in
     * either means nothing pending. Both are set before a prompt because the result arrives in a
     * later callback.
     */
    private int pendingRequestType = -1;

    /**
     * Set by playerConnection when the bind completes and cleared in onDestroy; between onStart
     * and the connection it can still be null, which is why callers test it.
     */
    private AudioService audioService;
    /**
     * Guards unbindService in onStop and tells playTrack whether it still needs to bind.
     */
    private boolean serviceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cleared by cacheConnection when the cache service disconnects.
     */
    private PlaylistLoader statusLoader;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    /**
     * Null unless cacheConnection is connected; the download, cancel and delete actions fall back
     * to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so a reconciliation pass does not keep running for a stopped
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences in every onStart; the intents and fields sent to the
     * service here carry 0 as the player type.
     */
    private PlayerType playerType =  PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start as white with alpha 0xDF and are replaced by applyToolbarColors;
     * activeColor tints the transport controls and enabled mode indicators, inactiveColor the
     * disabled ones.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Set before bindService so a second onStart or playTrack call does not bind again before
     * onServiceConnected sets serviceBound; onStop resets it so the next onStart binds afresh.
     */
    private boolean serviceStarted = false;
    /**
     * Feature switches, all true here, that decide which context menu entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them;
     * shareMenuEnabled controls the toolbar share item instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flips on each blinker tick, so the current-time label alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * When true, the first track starts as soon as both the service and the list are ready, in
     * onServiceConnected or refreshList, after which it is cleared; onCreate sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True when the track arrays need expanding by the playlist manager. It decides whether
     * onCreate loads through the manager, whether onStop saves the list and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it when the
     * playlist is found expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it once the refresh item is found. Saved across recreation so a rotation during expansion
     * keeps the spinner.
     */
    private boolean progressActive;
    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks touch
     * views and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 if no display was available.
     */
    private int rotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text put in the track title, kept even when the view is missing so it can be saved in
     * the Bundle and compared against the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Runs when the bind from onStart or playTrack completes; it fills audioService, refreshes the
     * controls and reconciles the shown list with whatever the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder bndr) {
            // The service's bind result must be a ServiceBinder; serviceRef.get() yields the
            // running AudioService instance.
            ServiceBinder binder = (ServiceBinder) bndr;
            Audio338547.this.audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Called only after audioService is assigned, because updateSeekBar reads the
            // position, duration and title from it.
            updateSeekBar();
            // onStop stopped the blinker and made the label visible, so a service that is still
            // paused on reconnect restarts the blinking here.
            if (Audio338547.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && Audio338547.this.audioService != null) {
                // Try to restore playlist state from the service.
                final Playlist serviceList = Audio338547.this.audioService.getPlaylist();
                // Three outcomes: an empty service receives this list without autoplay; a service
                // holding the same list is adopted, so the adapter shows the service's current
                // index and progress; a service playing some other list is left alone, and
                // isPlayingThisPlaylist then keeps this screen's controls disabled.
                if (serviceList == null || serviceList.size() == 0) {
                    // Service isn't playing anything yet, so send it the current play list.
                    Audio338547.this.audioService.setPlaylist(playlist);
                    Audio338547.this.audioService.playerType = 0;
                    Audio338547.this.audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // Restore the playlist state from the service.
                    playlist = serviceList;
                    Audio338547.this.audioService.playerType = 0;
                    Audio338547.this.audioService.setAutoPlay(false);
                    // The adapter is pointed at the adopted object too, otherwise rows would keep
                    // reading the list that was replaced.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Starts the first track once the service exists, for a request made before the
                // bind finished.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Indicators are redrawn after connecting, since getShuffleMode and getRepeatMode can
            // fall back to the service's modes when no preferences are available.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            final Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it keeps the service and asks it to load this
     * activity's cache file, and on disconnect it clears the bound flag and statusLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder bndr) {
            ServiceBinder binder = (ServiceBinder) bndr;
            AudioCacheService audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Audio338547.this.audioCacheService = audioCacheService;
            cacheBound = true;
            audioCacheService.requestLoad(Audio338547.CUSTOM_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            statusLoader = null;
        }
    };

    /**
     * Refreshes the seek bar and current time once, then reposts itself after 1000 ms while the
     * service reports playing, so ticking stops by itself on pause or stop. A position of -1 means
     * no position is available and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String current = TimeFormatter.format(position);
                    setCurrentTime(current);
                } else {
                    seekBar.setProgress(position);
                    String current = "0:00";
                    setCurrentTime(current);
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The ids looked up throughout this class come from audio_main and the music_controls layout
     * inflated into it.
     */
    @SuppressWarnings("RedundantMethodOverride")
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Names of the activities treated as parents, read from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] parentClasses = resources.getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio338547_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A window color of -1 means none was supplied and the control bar keeps its background;
     * otherwise the color is stored and painted behind the music controls. The toolbar color goes
     * on to applyToolbarColors, where -1 again means resolve from the theme.
     */
    @Override
    @SuppressWarnings({"ConstantConditions", "SameParameterValue"})
    protected void onToolbarSwatchReady(int currentWindowColor, int currentToolbarColor) {
        if (currentWindowColor != -1) {
            toolbarColor = currentWindowColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(currentToolbarColor);
    }

    /**
     * Tints the transport controls with activeColor and the shuffle and repeat indicators with
     * inactiveColor. When no toolbar color is given, the text color of the toolbar theme is used;
     * if that theme attribute is missing, activeColor keeps its previous value.
     */
    @SuppressWarnings({"ConstantConditions", "SameParameterValue"})
    private void applyToolbarColors(int currentToolbarColor) {
        if (currentToolbarColor == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                currentToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = currentToolbarColor;
            }
        } else {
            activeColor = currentToolbarColor;
        }
        // inactiveColor equals activeColor unless the toolbar theme can derive a dimmer variant
        // through ThemeUtils.getInactiveColor.
        inactiveColor = activeColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator later switch them to activeColor for enabled modes.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The banner is loaded here and in onCreate, both times into contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio338547_activity_title);

        // The control bar is a ViewStub inflated with music_controls; an inflated id of -1
        // (View.NO_ID) keeps the id of the layout's own root. If inflation returns null the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Buttons are cached in fields; updatePlayPauseButtons repeats the lookup if a field is
        // still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The recycler view must exist in the layout, because it is dereferenced without a check
        // here and in playTrack and the receivers.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // colorIndex starts at -1, so the app index is resolved on first creation.
        if (colorIndex == -1)
            this.colorIndex = AppUtils.getAppIndex(this);

        // hasItems records that an info fetch was under way when the state was saved; it lowers
        // the playlist load age to 0 below.
        boolean hasItems = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_PAGE);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
                hasItems = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLY_Y, 0);

            // The restored title is shown at once, before the service reconnects and updates it.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        // pendingRefresh is not saved, so an auto-play request does not survive recreation.
        pendingRefresh = false;

        final boolean loaded = Audio338547_PlaylistManager.isLoading(this);
        // While the playlist manager is loading or expanding, its broadcast delivers the list, so
        // a file or resource load starts only when it is idle.
        if (!loaded) {
            // The playlist isn't in memory. Try loading it from a file.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio338547_track_types, R.array.Audio338547_track_files);
            if (playlistExpandable) {
                // Start the loading process.
                this.needRefreshAction = true;
                // Maximum age in milliseconds for the stored playlist: 86400000 ms is 24 hours on
                // a plain start, and 0 when the track info dialog was showing or an info fetch was
                // pending at the last save. The manager answers with a loaded or not-loaded
                // broadcast.
                final long ttl = !showingTrackInfo && !hasItems ? 86400000L : 0L;
                loadPlaylistService(ttl);
            } else {
                // A fixed playlist is built directly from resource arrays. The folder combines the
                // activity id and playlist key; asset tracks are opened relative to it.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = CUSTOM_ID + "/" + CUSTOM_PLAYLIST_KEY;
                final Playlist.PlaylistExpander resourceExpander = expander
                        .withResources(this, R.array.Audio338547_track_files,
                                R.array.Audio338547_track_titles, R.array.Audio338547_track_descriptions,
                                R.array.Audio338547_track_types);
                // The fixed list gets the stored shuffle and repeat modes and this class name
                // before it is built, so it matches what the indicators show.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                // refreshList creates the adapter on this first pass and restores the saved scroll
                // position.
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is recomputed; after
            // recreation the Bundle values restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio338547_track_types, R.array.Audio338547_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet, so this only sets progressActive and
            // onCreateOptionsMenu starts the spinner later.
            if (Audio338547_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Applies theme colors immediately so the controls are tinted before any toolbar swatch
        // arrives through onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Binds to the player and registers the three receivers. Each receiver is created only when
     * its field is null, and onStop unregisters it and nulls the field, so registration stays
     * paired across start and stop cycles.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running; serviceStarted blocks a
        // repeat bind before the connection arrives.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent runtime = new Intent("com.brametia.scaryringtonestodays.audio.action.START", null,
                    this, AudioService.class);
            runtime.putExtra(STREAM_PLAYER, 0);
            bindService(runtime, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter covers the service's state, now-playing text, position, track and error
        // broadcasts; AudioServiceReceiver narrows them further by playlist.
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

        // Playlist manager results arrive here; PlaylistManagerReceiver turns them into a new
        // list, a new expansion or a stopped spinner.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls when the service is already bound; otherwise the seek bar stays
        // disabled until onServiceConnected runs.
        updateSeekBar();
    }

    /**
     * Only an expandable playlist reacts on return to the screen: status EXPANDED starts a new
     * expansion, SAVED reloads the stored file with a 24-hour age limit, and any other status does
     * nothing further.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio338547_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistService(86400000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll and playback state on each pause so refreshList can restore the scroll on
     * the next creation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Order matters: the list is saved while the playlist field is intact, then the player is
     * unbound and both bind flags reset so the next onStart binds again, then the receivers are
     * unregistered so no broadcast reaches a stopped screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two save requests for the same file are
        // not sent together.
        if (this.playlistExpandable && !Audio338547_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blink timer would keep ticking on this stopped screen. onServiceConnected starts it
        // again after the rebind in onStart if the service is still paused.
        if (this.blinker != null) {
            this.blinker.stop();
            if (this.currentTimeView != null)
                this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // Dropping the cached views makes the next updateSeekBar look them up again; a null
        // trackTitleView also lets it refresh the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Rebuilds the seek bar from the service. The bar is enabled only when the service is playing
     * this playlist; with a loaded track it takes the duration as its maximum, shows the current
     * and total times and restarts the progress ticker while playing, and with no track it sits at
     * 0.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                //-----------------------------------------------------------------
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // is the case after playTrack or onStop cleared it.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    final int position = audioService.getPosition();
                    String currentText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTime(currentText);
                    final int total = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as 0:00, as is a position of -1.
                    final String totalText = total != -1 ? TimeFormatter.format(total) : "0:00";
                    setTotalTime(totalText);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Installed on every call, replacing the previous listener. Only drags by the user
                // seek, and only while the service still plays this list; the time label follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @SuppressWarnings("EmptyMethod")
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @SuppressWarnings("EmptyMethod")
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // Buttons are refreshed last so they agree with the service state the bar was just
                // built from.
                updatePlayPauseButtons(audioService.isPlaying());
                //-----------------------------------------------------------------
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when asked for and the service is
     * playing this list, so a service playing another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        showPauseButton = showPauseButton && isPlayingThisPlaylist();

        // Show either the play or the pause button.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the service exists and holds a list that isSameAs the shown one; the controls
     * that talk to the service check this first.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the current index first, so even without a service the list marks the chosen row. With
     * a service, it hands over the list, then sends the play action with the index through
     * startService so playback is not tied to the binding. If not yet bound it also binds with the
     * same intent; otherwise it refreshes the seek bar at once.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is looked up through the adapter, so an index the adapter has no item for sends
        // nothing to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Start playing the media file.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            start.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
            startService(start);
            // Clearing the cached title view makes the next updateSeekBar take the new title from
            // the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(start, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        // Play resumes at the list's current index, or 0 without a list, after handing the list
        // over; it sends STREAM_PLAYER 0 like the bind intent.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                start.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                start.putExtra(STREAM_PLAYER, 0);
                startService(start);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pause);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stop);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list it skips tracks itself; otherwise only the
            // local current index moves and rows redraw, and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent skip = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(skip);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    // Force the RecyclerView to update any changed progress bars and visible indicators.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent skip = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(skip);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    // Force the RecyclerView to update any changed progress bars and visible indicators.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            final Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles one step per tap: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
            // ALL_TRACKS back to OFF.
            final Playlist.RepeatMode mode = getRepeatMode();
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns "audio_event", the lower-cased activity type with a suffix.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels for error toasts; any other value
     * throws IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * The item id carries the playlist index and the group id carries the action. Groups 1–3 and 4
     * match the ids added in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 marks an entry that does not belong to a row, so it goes to the
        // superclass.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Share sends plain text built by buildNowPlaying through ACTION_SEND; an unknown
            // index or a missing list shows an error toast instead.
            case 4:
                if (!shareEnabled)
                    break;

                Intent share = null;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String nowPlaying = buildNowPlaying(audioItem);
                        if (nowPlaying.length() == 0)
                            nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, colorIndex));
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (share != null)
                    startActivity(share);
                break;
            // For the three sound groups the group number doubles as the permission request code.
            // If settings can be written the flow continues in setAsSound; otherwise the user is
            // first sent to the write-settings screen. A disabled group does nothing and still
            // counts as handled.
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 18:
                // Reset the saved position of the track.
                boolean updateBookmarks = false;
                if (audioService != null && playlist != null) {
                    // When the row is the service's current track of this list, playback also
                    // seeks to 0; in both branches the cache entry's size is set to 0 when the
                    // cache service is bound, and rows redraw only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setSize(playlist.getUri(index), 0);
                        updateBookmarks = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                            updateBookmarks = true;
                        }
                    }
                    if (updateBookmarks) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Stop and pause (groups 17 and 16) act only when the row is the service's current
            // track of this list; otherwise the choice is ignored.
            case 17:
                if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(index))
                    break;
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent stop = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stop);
                break;
            case 16:
                if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(index))
                    break;
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent pause = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pause);
                break;
            // Groups 14 and 15 both play the chosen row through playTrack.
            case 15:
            case 14:
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Cancels a running download of the row's uri; needs both a list and a bound cache
            // service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item1 = playlist.getItem(index);
                    if (item1 != null)
                        audioCacheService.cancelDownload(item1.uri);
                }
                break;
            // The third startDownload argument and the AUTOPLAY extra are both false here; group
            // 11 makes the same request with true.
            case 12:
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(index);
                    // Only downloadable, non-live items are fetched. Without a bound cache
                    // service the request goes to the service by intent.
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item1.uri, false, false);
                        } else {
                            Intent download = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item1.uri);
                            download.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            // Same as group 12 but with autoplay set, through both the third startDownload
            // argument and the AUTOPLAY extra.
            case 11:
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item1.uri, false, true);
                        } else {
                            Intent download = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item1.uri);
                            download.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
                            startService(download);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Deletes the row's cached file, through the bound cache service or, without one, a
            // DELETE intent to AudioCacheService.
            case 19:
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item1.uri);
                        } else {
                            Intent delete = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item1.uri);
                            startService(delete);
                        }
                    }
                }
                break;
            // Track info stores the row as pendingItem and shows progress dialog 3;
            // onPrepareDialog picks the item up and starts the fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        item1.type.isLive();
                        pendingItem = item1;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Any group reached here, including disabled ones that broke out early, reports the
        // selection as consumed.
        return true;
    }

    /**
     * Builds the long-press menu for one row. Each entry stores the row index as its item id and
     * the action as its group, which onContextItemSelected reads back. An invalid index gives no
     * menu; the ringtone entry also needs telephony, and track info appears only when the row has
     * an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }


        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * False when there is no telephony service or its phone type is PHONE_TYPE_NONE, as on a
     * device without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return !(tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From API level M, writing system settings needs a separate user grant checked through
     * Settings.System.canWrite; earlier levels are treated as granted.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Stores the group and row index, then asks for confirmation. Yes opens the write-settings
     * screen for this package and the flow resumes in onActivityResult; No or backing out clears
     * both pending values so a later result does nothing.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        // Save these until after the user has given permission to write
        // to the settings file.
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                // This permission can't be requested directly, so open the settings screen.
                                Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                                startActivityForResult(writeSettings, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * The result code from the settings screen is not used; the grant is checked again directly.
     * If granted and something is pending, the flow moves on to setAsSound, which asks for storage
     * permission next; otherwise the pending values are cleared. The result is forwarded to the
     * superclass in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1)
                        setAsSound(pendingRequestCode, pendingRequestType);
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            break;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Second step of setting a sound. The group and row index are stored again because
     * onRequestPermissionsResult needs the index. Without storage permission the system prompt is
     * shown with the group as request code, after an explanation dialog when Android asks for one.
     * With permission setRingtone runs at once, for example group 2 and row 5 give setRingtone(5,
     * TYPE_NOTIFICATION), and the pending values are cleared.
     */
    private void setAsSound(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio338547.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A group outside 1 to 3 matches no case and only clears the pending values.
            switch (requestCode) {
                case 1:		// Ringtone
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:		// Notification sound
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:		// Alarm sound
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which value; the cancel
     * listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(R.string.confirm_ok_button, listener)
                .setNegativeButton(R.string.confirm_cancel_button, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * May be called from a fetch callback off the main thread, so all dialog and field work is
     * posted to the handler. The loader and pending item are cleared first, so a later cancel of
     * the progress dialog finds no running task.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata shoutcastInfo) {
        infoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastLabels = "";
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);
                    // Metadata counts only when it is non-null and not the same object as
                    // TrackMetadata.empty(), compared by reference.
                    if (shoutcastInfo != null && shoutcastInfo != TrackMetadata.empty()) {
                        String p = System.getProperty("line.separator");
                        // The stream's song title is added below the item title after a blank
                        // line: item title "Night" and song "Wind" give "Night", an empty line,
                        // then "Wind". An empty song title leaves the item title alone.
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? (item.title + p + p + shoutcastInfo.getSongTitle()) : item.title;

                        // Status reads online for a non-zero status value and offline for 0,
                        // followed by lines for current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcastLabels = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastLabels = shoutcastLabels + p +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) + p +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + p +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + p +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastLabels;

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be true before showDialog(2), since onPrepareDialog fills the
                    // view only while it is set.
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Creates the two managed dialogs: id 2 is the track info dialog whose view is kept in
     * trackInfoView, id 3 an indeterminate progress dialog shown while info is fetched. Android
     * calls this once per id until removeDialog, while onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.Audio338547_activity_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Done and cancel both clear the flag, so the dialog is not filled
                                // again after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog; with no loader
                // left, a cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface cancelDialog) {
                        // Cancel any incomplete download.
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * View of the current track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Case 2 fills the info dialog; case 3 starts the fetch for pendingItem. Because this runs on
     * every show, including the automatic one after recreation, a restored pendingItem starts a
     * new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView trackTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                 // Artist, album, year, stream and description sections follow one rule: heading,
                 // divider line and text are visible only when the text is non-empty, and gone
                 // otherwise.
                 View heading = trackInfoView.findViewById(R.id.artist_heading);
                 View line = trackInfoView.findViewById(R.id.artist_line);
                 trackTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                 if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoArtist);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                 } else {
                     if (heading != null)
                        heading.setVisibility(View.GONE);
                     if (line != null)
                        line.setVisibility(View.GONE);
                     if (trackTextView != null)
                     trackTextView.setVisibility(View.GONE);
                 }

                 heading = trackInfoView.findViewById(R.id.album_heading);
                 line = trackInfoView.findViewById(R.id.album_line);
                 trackTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                 if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoAlbum);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                 } else {
                     if (heading != null)
                        heading.setVisibility(View.GONE);
                     if (line != null)
                        line.setVisibility(View.GONE);
                     if (trackTextView != null)
                     trackTextView.setVisibility(View.GONE);
                 }

                 heading = trackInfoView.findViewById(R.id.year_heading);
                 line = trackInfoView.findViewById(R.id.year_line);
                 trackTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                 if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoYear);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                 } else {
                     if (heading != null)
                        heading.setVisibility(View.GONE);
                     if (line != null)
                        line.setVisibility(View.GONE);
                     if (trackTextView != null)
                     trackTextView.setVisibility(View.GONE);
                 }

                 heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                 line = trackInfoView.findViewById(R.id.shoutcast_line);
                 trackTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                 if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoShoutcast);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                 } else {
                     if (heading != null)
                        heading.setVisibility(View.GONE);
                     if (line != null)
                        line.setVisibility(View.GONE);
                     if (trackTextView != null)
                     trackTextView.setVisibility(View.GONE);
                 }

                 heading = trackInfoView.findViewById(R.id.description_heading);
                 line = trackInfoView.findViewById(R.id.description_line);
                 trackTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                 if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (trackTextView != null) {
                        trackTextView.setText(trackInfoDescription);
                        trackTextView.setVisibility(View.VISIBLE);
                        // Need to post this message so the scroll will take effect correctly.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                 } else {
                     if (heading != null)
                        heading.setVisibility(View.GONE);
                     if (line != null)
                        line.setVisibility(View.GONE);
                     if (trackTextView != null)
                     trackTextView.setVisibility(View.GONE);
                 }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get stream metadata; other items get tag information from the
                    // asset file or the remote uri.
                    if (item.type.isLive()) {
                        // A uri that failed last time is not fetched again; the dialog opens with
                        // empty metadata straight away.
                        if (!isDifferentFromLastBad(item.uri)) {
                            showTrackInfo(item, TrackMetadata.empty());
                            return;
                        }

                        pendingItem = item;
                        final MetadataTask.MetadataCallback callback = new MetadataTask.MetadataCallback() {
                            @Override
                            public void onMetadata(final TrackMetadata shoutcastInfo) {
                                showTrackInfo(item, shoutcastInfo);
                            }

                            // On failure the uri is recorded as lastBadHtml, so the next request
                            // for the same stream skips the network, and the dialog still opens
                            // with the title and description.
                            @Override
                            public void onError(final String url, final int code) {
                                infoLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            lastBadHtml = url;
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }

                        };

                        final MetadataTask task = new MetadataTask(callback);
                        infoLoader = task;
                        task.execute(item.uri);
                    } else {
                        pendingItem = item;
                        final TrackInfoCallback callback = new Audio338547$17(this, item);

                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            infoLoader = task;
                            try {
                                // An asset is opened relative to the playlist folder: uri "a.mp3"
                                // with folder "Audio338547/playlist_711100_617121_338547" opens
                                // "Audio338547/playlist_711100_617121_338547/a.mp3". A null or
                                // empty folder leaves the uri as it is.
                                String assetFilename = item.uri;
                                String assetPath = playlist != null ? playlist.folder : null;
                                assetFilename = assetPath == null || "".equals(assetPath) ?
                                        assetFilename : assetPath + "/" + assetFilename;

                                final AssetManager assetManager = getAssets();
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor, as with a compressed asset.
                                final AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetFilename);
                                task.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());

                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = "";
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-live items are read from their uri by RemoteInfoTask.
                            final RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoLoader = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With nothing pending, such as after recreation, the progress dialog is
                    // dismissed and the user told.
                    if (handler != null) {
                        handler.post(new Audio338547$19(this));
                    }
                }
                break;
        }
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.infoLoader != null) {
            this.infoLoader.cancel(true);
            this.infoLoader = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * The pending item is saved only when non-null, since onCreate treats its presence as a fetch
     * in progress. The scroll offset is read from the live view only while the dialog is showing;
     * otherwise no value is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        outState.putString(LAST_BAD_PAGE, lastBadHtml);
        outState.putBoolean(SHOW_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLY_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // Spinner, refresh menu and expandable flags are saved so the toolbar and load path look
        // the same after recreation.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    /**
     * False for a null uri or one equal to the last failed uri; any other uri is worth fetching.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty path and a file on disk at the location
     * the service maps the path to.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * The view is looked up once and cached; onStop keeps this reference, unlike the seek bar and
     * title views.
     */
    private void setCurrentTime(String currentText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentText);
    }

    private void setTotalTime(String totalText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalText);
    }

    /**
     * Toggles the current-time label each tick. Paused starts it, while preparing, playing and
     * stopped stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // A tick with blinkVisible false hides the label and the next one shows it; the
                // code that stops the blinker sets the label visible again so it is not left
                // hidden.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the controls from the player's broadcasts. Every broadcast is ignored while the
     * service is not playing this list, so playback of another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be a PlaybackState constant name, since valueOf throws on a
                // null or unknown value.
                String state = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                intent.getIntExtra(STREAM_PLAYER, 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to 0:00 before any position is known.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Playing rebuilds the seek bar, which also sets the new duration and restarts
                    // the progress ticker.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // Stopped resets bar and time, shows play and clears the title, unless the
                    // title already reads the no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                //------------------------------------------------------------------------
                // Force the RecyclerView to update any changed progress bars and visible indicators.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                //------------------------------------------------------------------------
            } else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String current = TimeFormatter.format(position);
                    setCurrentTime(current);
                }
            } else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows the no_track string. While the service is stopped,
                // new text blanks the title unless it currently reads no_track: with statusText
                // "Song" the title becomes "".
                String text = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.NOW_PLAYING_TEXT");
                String title;
                if (text == null || text.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    title = text;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String message = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF when nothing is stored. The fallback to the
     * list's, then the service's mode runs only when no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String repeatStr = prefs.getString(REPEAT_MODE_EXTRA, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatStr);
        }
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

    /**
     * Applies the mode to the service and the list, redraws the indicator and stores the name with
     * commit, which writes synchronously. A null or empty message shows no toast, as from the
     * options menu.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_EXTRA, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat-one uses its own icon and repeat-all the plain repeat icon, both finally tinted
     * activeColor; OFF uses the plain icon with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int resourceId;

            switch (mode) {
                case ONE_TRACK:
                    resourceId = R.drawable.ic_repeat_one_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(resourceId));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    resourceId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(resourceId));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    resourceId = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(resourceId));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String shuffleStr = prefs.getString(PLAYLIST_MODE_EXTRA, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleStr);
        }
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

    /**
     * Switching to SHUFFLE reorders the local list at once; switching to SEQUENTIAL only records
     * the mode here. The mode is also written to the service's list, the indicator and
     * preferences.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioList = audioService != null ? audioService.getPlaylist() : null;
        if (audioList != null) {
            audioList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only if its order differs from this list's, so
                // a shared list is not shuffled twice.
                if (playlist == null || !audioList.hasSameOrder(playlist))
                    audioList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_EXTRA, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE keeps the current icon with activeColor; any other mode restores the shuffle icon
     * with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;

            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so repeated taps change its text instead of creating a new toast each
     * time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Show a toast letting the user know the state has changed.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * This file is separate from the activity's default preferences used by savePlaylistState and
     * refreshList.
     */
    private SharedPreferences getPrefs() {
        // Store the shuffle and repeat data in private activity-specific preferences.
        return this.getSharedPreferences(ACTIVITY_PREFS_FILE, Activity.MODE_PRIVATE);
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The share item is forced onto the toolbar with its icon when shareMenuEnabled, otherwise
     * removed. The refresh item is kept only when needRefreshAction, and a spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        //-------------------------------------------------------------------------------------
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        //-------------------------------------------------------------------------------------

        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's three-argument variant with the inflater and menu already
        // set up.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so changes
     * made through the indicator buttons show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //-------------------------------------------------------------------------------------
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        //-------------------------------------------------------------------------------------

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = true;
        int id = item.getItemId();

        //-------------------------------------------------------------------------------------
        if (id == R.id.shuffle_mode_off) {
            // Menu mode changes pass a null message, so no toast; the item still goes to the
            // superclass and its result is returned.
            final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(mode, null);
            rc = super.onOptionsItemSelected(item);
        } else if (id == R.id.shuffle_mode_on) {
            final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(mode, null);
            rc = super.onOptionsItemSelected(item);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat entries apply only when a list exists; without one the item goes to the
            // superclass.
            if (playlist != null) {
                final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
            } else
                rc = super.onOptionsItemSelected(item);
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
            } else
                rc = super.onOptionsItemSelected(item);
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
            } else
                rc = super.onOptionsItemSelected(item);
        } else if (id == R.id.share) {
            String nowPlaying = "";
            // With a loaded track, the text is listening_to with the service's title unless that
            // is empty or no_track, plus the uri for a remote item; without one, the list's
            // current item is formatted by buildNowPlaying. Empty text falls back to the app name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                final AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying = nowPlaying + " ";
                    nowPlaying = nowPlaying + item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                final AudioItem item2 = playlist.getCurrentItem();
                nowPlaying = buildNowPlaying(item2);
            }
            if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, colorIndex));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(share);
        } else if (id == R.id.goto_current_track) {
            // Only shows a toast.
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stop);
            }
        } else if (id == R.id.refresh) {
            // Saves the scroll and playback state before starting a new expansion, which also
            // starts the spinner.
            savePlaylistState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
        } else {
            rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    /**
     * Request codes 1 to 3 are the sound groups from setAsSound; a grant sets the sound for the
     * pending row index, a denial or empty result does nothing, and both pending values are
     * cleared afterwards whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Produces "title (artist, album, year)" with empty parts left out. For example, with title
     * "Howl" and year "1999" the result is "Howl (1999)". A remote item gets its URL appended.
     * Without a title the uri is used. The result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlaying(final AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlaying = item.title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean useParens = false;
                if (artist != null && artist.length() > 0)
                    useParens = true;
                if (album != null && album.length() > 0)
                    useParens = true;
                if (year != null && year.length() > 0)
                    useParens = true;
                // With artist "Poe", no album and year "1999", the parentheses read "(Poe, 1999)";
                // without an artist, the album leads, and a lone year stands alone.
                if (useParens) {
                    nowPlaying = nowPlaying + " (";
                    if (artist != null && artist.length() > 0) {
                        nowPlaying = nowPlaying + artist;
                        if (album != null && album.length() > 0)
                            nowPlaying = nowPlaying + ", " + album;
                        if (year != null && year.length() > 0)
                            nowPlaying = nowPlaying + ", " + year;
                    } else {
                        if (album != null && album.length() > 0) {
                            nowPlaying = nowPlaying + album;
                            if (year != null && year.length() > 0)
                                nowPlaying = nowPlaying + ", " + year;
                        } else {
                            if (year != null && year.length() > 0)
                                nowPlaying = nowPlaying + year;
                        }
                    }
                    nowPlaying = nowPlaying + ")";
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying = nowPlaying + " ";
                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        String nowPlayingText = getString(R.string.listening_to, nowPlaying);
        return nowPlayingText;
    }

    /**
     * Sets a track as a system sound through SetRingtoneService. It requires mounted external
     * storage, a list and a valid index; a live stream is refused, as is a ringtone on a device
     * without telephony, each with a toast.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        final String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the list folder for resolving asset
                            // tracks and the RingtoneManager type; its outcome comes back as a
                            // broadcast to the receiver registered in onStart.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the refresh item is missing because the menu is not built yet, only progressActive is set
     * so onCreateOptionsMenu starts the spinner later; with the item present the action view is
     * expanded and progressActive becomes false.
     */
    private void startRefreshAnimation() {
        final boolean delayed = this.refreshMenuItem == null;
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
        this.progressActive = delayed;
    }

    /**
     * Collapses the spinner if the item exists and clears a deferred request either way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        this.progressActive = false;
    }

    /**
     * Receives the set-sound service's success and error broadcasts; registered in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Starts an expansion in the playlist manager. A list built without resource arrays, carrying
     * the folder, stored modes and class name, is handed over through the manager's static
     * setCurrentPlaylist before the service starts with the four resource array ids and the file
     * name. The result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent start = new Intent("com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                com.brametia.scaryringtonestodays.Audio338547_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = CUSTOM_ID + "/" + CUSTOM_PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio338547_PlaylistManager.setCurrentPlaylist(expander.build());

        start.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio338547_track_files);
        start.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio338547_track_titles);
        start.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio338547_track_descriptions);
        start.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio338547_track_types);
        start.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", CUSTOM_PLAYLIST_FILENAME);
        // Asks the manager to write the expanded list to the file, which is why the expanded
        // branch of the receiver does not save again.
        start.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(start);
        startRefreshAnimation();
    }

    /**
     * Hands the current list to the manager through its static slot, then asks it to write the
     * list to the playlist file; the list may be null if nothing was loaded.
     */
    private void savePlaylist() {
        Intent start = new Intent("com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.action.SAVE", null, this,
                com.brametia.scaryringtonestodays.Audio338547_PlaylistManager.class);
        start.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", CUSTOM_PLAYLIST_FILENAME);
        Audio338547_PlaylistManager.setCurrentPlaylist(playlist);
        startService(start);
    }

    /**
     * Asks the manager for the stored list, accepted only if no older than maxAge milliseconds;
     * the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylistService(long maxAge) {
        Intent start = new Intent("com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.action.LOAD", null, this,
                com.brametia.scaryringtonestodays.Audio338547_PlaylistManager.class);
        start.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", CUSTOM_PLAYLIST_FILENAME);
        start.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(start);
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playback state name and current index when a list exists. commit writes synchronously, so
     * the values are stored before the method returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEdit = prefs.edit();
                if (prefEdit != null) {
                    prefEdit.putInt(PLAYLIST_LIST_POSITION, listIndex);
                    if (this.playlist != null) {
                        prefEdit.putString(PLAYLIST_STATE_DATA, playlist.playbackState.name());
                        prefEdit.putInt(PLAYLIST_TRACK_POSITION, playlist.getCurrentIndex());
                    }
                    prefEdit.commit();
                }
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service. If the service is playing a matching list, the
     * current track is found again by item or, failing that, by uri, so playback position is
     * kept.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service already holds this exact list nothing needs re-pointing; a
                // different list that is not the same playlist leaves the service untouched.
                if (!serviceList.equals((Object) playlist)) {
                    if (!serviceList.isSameAs(newPlaylist))
                        return;
                    // Point the new playlist at the track the service is playing.
                    int currentIndex = serviceList.getCurrentIndex();
                    // The index is recomputed when the service's list has no current index or its
                    // item there is not the service's current item. Example: the service plays an
                    // item listed at index 3 of its old list; if the new list holds the same item
                    // at 4, indexOf gives 4, and a miss falls back to matching by uri.
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        int newIndex = -1;
                        final AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            newIndex = newPlaylist.indexOf(serviceTrack);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                        }
                        currentIndex = newIndex;
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's playback state so rows show the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Both remaining paths end by giving the service the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists replace the field, take the
     * stored modes, are synced into the service and shown; a missing stored list starts an
     * expansion; expansion results and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before the field is replaced; true when the
                // service has no list or holds the old one. It stays false without a service, so
                // the later audioService calls guarded by it never run on null.
                boolean currentPlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    currentPlaylist = serviceList == null || serviceList.isSameAs(playlist);
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio338547_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back to the file at once.
                    savePlaylist();
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Update the controls.
                    updateSeekBar();
                    // A paused service is shown blinking again, as after a reconnect.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored list, so the tracks are expanded from scratch.
                expandPlaylist();
            } else if ("com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    currentPlaylist = serviceList == null || serviceList.isSameAs(playlist);
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio338547_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.Audio338547.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name; only an expansion error
                // needs action here, ending the spinner.
                final String statusString = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache records with the playlist off the main thread. Downloaded flags are cleared
     * when the file is gone or the cache is unavailable, queued downloads start, and playing or
     * streaming states are set to follow the service. Returns true if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the list and both services through it
         * without a null check.
         */
        Audio338547 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                //--------------------------------------------------------------------
                // Check whether the cache is available and whether downloads are allowed.
                boolean available = NetworkState.isCacheAvailable();
                boolean downloadWhenNetworksAvailable = NetworkState.isDownloadAllowed();
                final AudioItem currentItem;
                if (activity.audioService != null) {
                    // Statuses follow the service only when it holds this list; otherwise
                    // AudioItem.empty() is used as the current item so matches can be computed
                    // without a null item.
                    boolean isCurrentPlayer = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    currentItem = isCurrentPlayer ? activity.audioService.getCurrentItem(): AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        // Cancellation is checked before each item, so a cancel from onStop ends
                        // the loop at the next item.
                        if (isCancelled())
                            break;

                        final AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        final String path = item.uri;
                        boolean matches = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(path)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(path);
                            boolean downloaded = cachedItem.downloaded;
                            if (downloaded && (!available || !activity.cachedFileExists(path))) {
                                // The cached file can't be used, so mark the item as not downloaded.
                                activity.audioCacheService.setDownloaded(path, false);
                                changed = true;
                            }
                            CacheItem.CacheState state = cachedItem.state;
                            // A queued download starts only when downloads are allowed and the
                            // item is downloadable and not live.
                            if (downloadWhenNetworksAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    // Start the queued download.
                                    activity.audioCacheService.startDownload(item.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlayer || !matches) {
                                    // This track is no longer playing.
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current item is marked streaming or playing while it plays
                        // and paused while paused; since this runs on every pass, a playing or
                        // paused current track always reports a change.
                        if (isCurrentPlayer && matches) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    final int count = activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled())
                            break;

                        final AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        final String path = item.uri;
                        if (activity.audioCacheService.hasItem(path)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(path);
                            boolean downloaded = cachedItem.downloaded;
                            if (downloaded && (!available || !activity.cachedFileExists(path))) {
                                // The cached file can't be used, so mark the item as not downloaded.
                                activity.audioCacheService.setDownloaded(path, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // We can't change any UI here, since we're on a worker thread.
            return new Boolean(changed);
        }

        /**
         * Rows redraw only when the pass changed something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        // Force the RecyclerView to update any changed progress bars and visible indicators.
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

////////////////////////////////////////////////////////////////

    private void refreshList() {
        // Creates the adapter on the first call, with this activity as both listeners and the row
        // layout, and later only swaps its list. Then it restores the saved scroll row and, if a
        // start is pending, plays the first track when the service is stopped or paused on another
        // list.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio338547);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PLAYLIST_LIST_POSITION, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingRefresh && playlist != null && audioService != null) {
            boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
                playTrack(0);
            pendingRefresh = false;
        }
    }
}

/*
 * Runs a soundboard screen that lists tracks defined by resource arrays in a RecyclerView, plays
 * them through a bound playback service, and lets the user set a track as a ringtone, notification
 * or alarm sound, or share it. The playlist is built straight from the arrays, or, when they are
 * expandable, obtained from a playlist manager service that loads a saved JSON copy or expands the
 * resources and answers with broadcasts handled by PlaylistManagerReceiver. onStart binds the
 * playback service and registers three receivers; onStop saves the playlist, unbinds and
 * unregisters them, so the receivers exist only between those two calls. Track details are fetched
 * by background tasks started from onPrepareDialog and shown in a dialog whose contents are
 * carried across recreation by onSaveInstanceState and onCreate.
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
import android.content.res.AssetManager;
import android.media.AudioManager;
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
 * Acts as the click listener for its own player buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows, so the adapter calls back into onItemClick and
 * onCreateItemContextMenu with a playlist index.
 */
public class Audio229118 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means the app index has not been looked up yet; onCreate fills it once from
     * AppUtils.getAppIndex, and the share paths use it to get the app name for their fallback
     * text.
     */
    int appId = -1;

    private static boolean sFlag = true;

    /**
     * The list shown on screen. It is replaced by the manager's playlist after a load or expand,
     * and by the service's own instance when the service already holds an equal playlist, so the
     * adapter and the service can then work on one object.
     */
    private Playlist playlist;
    /**
     * Keeps the toolbar swatch's primary color; it changes only when the swatch reports a value
     * other than -1.
     */
    private int toolbarColor;

    /**
     * Bound in onStart and in playTrack; its callbacks set audioService and serviceBound.
     */
    private ServiceConnection playerConnection;
    /**
     * Each receiver is non-null only from its registration in onStart until onStop unregisters it,
     * and the null checks in onStart rely on this to avoid registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onServiceConnected and set to null only in onDestroy, so the reference outlives the
     * unbind in onStop; every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null the cache sync does no work, and the download and
     * delete menu actions start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;

    /**
     * Wraps the runnable built in the constructor that flashes the elapsed-time label.
     */
    private BlinkTimer blinkHandler;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether a parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Cancelled and cleared in onStop so no sync runs while the activity is stopped.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * True only for a fresh launch with no saved state. Whichever of onServiceConnected or
     * refreshList first sees both a playlist and a service may start track 0, and then clears this
     * flag so it happens at most once.
     */
    private boolean needsInitialLoad;

    /**
     * Set just before the activity is destroyed for a configuration change; while true,
     * onUserLeaveHint and onDestroy leave playback running.
     */
    private boolean retainingInstance;


    /**
     * Updated by progressUpdater and by POSITION_CHANGED broadcasts only when non-null; onStop
     * sets it to null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily from R.id.time_current by the first progress update that needs it, and then
     * reused.
     */
    private TextView timeCurrentView;

    /**
     * Dialog id passed to showDialog for the track details dialog, which onCreateDialog builds and
     * onPrepareDialog fills from the track fields below.
     */
    private static final int DLG_ID_TRACK_INFO = 2;

    /**
     * Dialog id of the indeterminate progress dialog; each time it is shown, onPrepareDialog
     * starts the fetch for pendingItem.
     */
    private static final int DLG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Inflated in onCreateDialog; onSaveInstanceState reads its scroll view to save the offset.
     */
    private View trackInfoView;

    /**
     * True while the details dialog is open. It is saved across recreation, and in onCreate it
     * makes the saved-playlist load use a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The title, album, artist, year, stream status and description fields feed the details
     * dialog; a null or empty value hides that section's heading, rule and text.
     */
    String trackTitle;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    /**
     * Multi-line stream status built by showTrackInfo for live streams with metadata; the non-live
     * path sets it to an empty string.
     */
    String trackShoutcast;

    String trackDescription;

    /**
     * Vertical scroll offset of the details text. It is saved while the dialog shows, reapplied
     * after layout, and reset to 0 whenever new details arrive.
     */
    int scrollY;

    /**
     * The fetch task currently running; cancelling the progress dialog or destroying the activity
     * cancels it and clears this field.
     */
    TrackInfoTask infoTask;

    /**
     * Item whose details are being fetched. It is saved in the instance state so that onCreate can
     * tell a fetch was pending when the activity was recreated.
     */
    AudioItem pendingItem;

    /**
     * Holds the text reported by the last metadata fetch that failed with error code -3 or -1;
     * hasNewBadHtml compares a stream URL against it to decide whether to fetch again. volatile
     * makes writes visible across threads.
     */
    volatile String lastBadHtml;

    /**
     * Found in onCreateOptionsMenu only when the refresh action is kept, and null otherwise, so
     * the animation helpers then only update refreshAnimating.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the track arrays are expanded by the playlist manager; it is saved in the instance
     * state and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Records that the refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshAnimating;

    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when this
     * is false.
     */
    private boolean needsRefreshAction;

    /**
     * Last message written into the track title field; it is saved and written back in onCreate.
     */
    private String statusText;

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission or settings
     * request; -1 means nothing is pending, and every outcome path resets it.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist index of the track waiting to be set as a sound, paired with pendingRequestCode; -1
     * means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;

    /**
     * Reused by setRepeatMode, so repeated presses replace the text of one toast instead of
     * queueing several.
     */
    private Toast toast = null;

    /**
     * Cached lookup of R.id.track_title; onStop and playTrack clear it so the next setStatusText
     * looks it up again.
     */
    private TextView trackTitleView;

    private int noTrackIndex = -536870913;

    private int noTrackIndexAlt = -536870913;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;

    /**
     * Stops onStart from calling bindService again while a bind is already under way; it is reset
     * only in onStop after unbinding.
     */
    private boolean serviceStartRequested = false;

    /**
     * Gates both the ringtone context menu entry and the action taken when that entry is chosen;
     * the next three flags do the same for notification, alarm and share.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = false;

    /**
     * Whether the toolbar share item is shown as an action; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean shareVisible = false;

    /**
     * Flipped on every blink tick, so the elapsed-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on that thread; the dialog code
     * posts its follow-up work here.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; onPause compares it with the current rotation to tell
     * a rotation apart from leaving the screen.
     */
    private int rotation = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio229118_activity_title );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the activities that can act as this screen's parent, read from a string-array
        // resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Builds both service connections, the blink runnable and the progress updater up front, so
     * onStart and playTrack can bind with playerConnection before any service exists.
     */
    public Audio229118()
    {
        super();
        this.playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(
                ComponentName className,
                IBinder binder )
            {
                // The binder carries a reference to the running service; the cast expects an
                // AudioService behind it.
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;

                // With a playlist and a service present, a non-empty service playlist equal to
                // this one replaces the local object, so rows show the state the service updates.
                // An empty or missing service playlist receives this playlist. A non-empty but
                // different service playlist is left in place.
                if ( (playlist != null) &&
                    (audioService != null) ) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    if ( (playerPlaylist != null) &&
                        (playerPlaylist.size() != 0) ) {
                        if ( playlist.isSameAs( playerPlaylist ) ) {
                            playlist = playerPlaylist;
                            // Player type 1 is the value this class passes in every hand-off to
                            // the service, including the PLAYER_TYPE extra set in onStart.
                            audioService.playerType = 1;
                            audioService.setAutoPlay( false );
                            PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.setPlaylist( playerPlaylist );
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 1;
                        audioService.setAutoPlay( false );
                    }
                    // On a fresh launch only (no saved state), the first track starts as soon as
                    // the service is available, if it is stopped or paused on another playlist.
                    // The flag is cleared so that a later reconnect does not restart playback.
                    if ( needsInitialLoad ) {
                        // Example: if the service is paused on this same playlist, nothing
                        // restarts; if it is paused on another playlist, or stopped, track 0
                        // starts here.
                        boolean isCurrentPlaylist =
                            playlist.isSameAs( audioService.getPlaylist() );
                        if (
                            audioService.isStopped() ||
                            (audioService.isPaused() && !isCurrentPlaylist ) )
                        {
                            playTrack( 0 );
                        }
                        needsInitialLoad = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected( ComponentName arg0 )
            {
                // Only the flag changes; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(
                ComponentName className,
                IBinder binder )
            {
                cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                // Once connected, the cache service is asked to load its records from the cache
                // data file named after this screen.
                cacheBound = true;
                cacheService.requestLoad("Audio229118_cache.dat");
            }

            @Override
            public final void onServiceDisconnected( ComponentName arg0 )
            {
                cacheBound = false;
                // The loader is dropped together with the cache connection.
                playlistLoader = null;
            }
        };
        this.blinkHandler = new BlinkTimer( new Runnable() {

            @Override
            public final void run()
            {
                // Until timeCurrentView has been found, the tick does nothing, and blinkVisible
                // does not flip either.
                if ( timeCurrentView != null ) {
                    timeCurrentView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE );
                    blinkVisible = !blinkVisible;
                }
            }

        } );
        // Copies the service position into the seek bar and time label, then reposts itself one
        // second later while the service is playing. It stops rescheduling by itself once playback
        // stops and does nothing while the service or seek bar is missing.
        this.progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                if ( audioService != null ) {
                    if ( seekBar != null ) {
                        {
                            int position = audioService.getPosition();
                            // -1 means the service has no position. The seek bar still receives
                            // -1, but the label shows "0:00" instead of a formatted negative time.
                            if ( position != -1 ) {
                                seekBar.setProgress( position );
                                if ( timeCurrentView == null ) {
                                    timeCurrentView =
                                        (TextView)findViewById(
                                            R.id.time_current );
                                }
                                if ( timeCurrentView != null ) {
                                    timeCurrentView.setText(
                                        TimeFormatter.format( position ) );
                                }
                            }
                            else {
                                seekBar.setProgress( position );
                                if ( timeCurrentView == null ) {
                                    timeCurrentView =
                                        (TextView)findViewById(
                                            R.id.time_current );
                                }
                                if ( timeCurrentView != null ) {
                                    timeCurrentView.setText( "0:00" );
                                }
                            }
                        }
                        // Rescheduling through the seek bar ties the next tick to that view's
                        // message queue.
                        if ( audioService.isPlaying() ) {
                            seekBar.postDelayed( progressUpdater, 1000 );
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onToolbarSwatchReady( int primaryColor, int accentColor )
    {
        // -1 means the swatch produced no color, so the previous value is kept.
        if ( primaryColor != -1 ) {
            toolbarColor = primaryColor;
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the banner into the content ad area after the base class's delayed ad step.
        AdManager.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // The base onCreate runs first; it inflates the layout through setContentView, which must
        // happen before the findViewById calls below.
        super.onCreate( savedInstanceState );

        setToolbarTitle( R.string.Audio229118_activity_title );

        // Initialize the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row size changes never resize the list itself, so the RecyclerView can skip relayout of
        // its own bounds.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( appId == -1 ) {
            // The app index is looked up only once per instance.
            appId = AppUtils.getAppIndex( this );
        }

        boolean askGettingTrackInfo = false;
        // Restores the dialog and menu state written by onSaveInstanceState; the keys must match
        // those used there exactly, including "LastBad7Html".
        if ( savedInstanceState != null ) {
            showingTrackInfo =
                savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A saved pending item means a details fetch was running when the activity was
            // destroyed.
            askGettingTrackInfo = pendingItem != null;
            trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackYear = savedInstanceState.getString( "TrackInfoYear" );
            trackShoutcast =
                savedInstanceState.getString( "TrackInfoShoutcast" );
            trackDescription =
                savedInstanceState.getString( "TrackInfoDescription" );
            // Defaults to 0 because onSaveInstanceState writes the offset only while the details
            // dialog is showing.
            scrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // A restored message goes back into the track title field only when one was saved.
            if ( statusText != null ) {
                setStatusText( statusText );
            }
            refreshAnimating =
                savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needsRefreshAction =
                savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable =
                savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // Any saved state, even an empty bundle, counts as a recreation and suppresses the
        // automatic first play.
        needsInitialLoad = savedInstanceState == null;

        // When the manager is idle, this call decides here how to obtain the playlist; otherwise
        // it only mirrors the manager's current work in the menu and waits for its broadcast.
        if ( !Audio229118_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio229118_track_types,
                    R.array.Audio229118_track_files );
            if ( playlistExpandable ) {
                needsRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, the same limit onRestart passes.
                long maxSavedLoadAge = 24 * 60 * 60 * 1000; // 24 hours
                // When a details dialog was open or a fetch was pending, 0 is passed as the
                // maximum age instead.
                if ( showingTrackInfo || askGettingTrackInfo ) {
                    maxSavedLoadAge = 0;
                }
                // Load the saved playlist
                loadSavedPlaylist( maxSavedLoadAge );
            }
            else {
                // Non-expandable arrays are built into the playlist directly from the four
                // resource arrays and their asset folder, and shown at once without a round trip
                // through the manager.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.folder =
                    "Audio229118/playlist_711100_617121_229118";
                Playlist.PlaylistExpander tracks =
                    expander.withResources(
                        this,
                        R.array.Audio229118_track_files,
                        R.array.Audio229118_track_titles,
                        R.array.Audio229118_track_descriptions,
                        R.array.Audio229118_track_types );
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        }
        else {
            // After recreation the restored flags stand; only a fresh launch derives them again
            // from the arrays.
            if ( savedInstanceState == null ) {
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio229118_track_types,
                        R.array.Audio229118_track_files );
                needsRefreshAction = playlistExpandable;
            }
            // Only expanding shows the refresh animation; a load in progress does not.
            if ( Audio229118_PlaylistManager.isExpanding(this) ) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Recorded so that onPause can detect a rotation.
        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            rotation = display.getRotation();
        }

    }

    /**
     * Called when the user navigates away, for example with the home key. Playback stops unless
     * the activity is only being recreated for a configuration change.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if ( (audioService != null) &&
            !retainingInstance ) {
            // Stop playback when the user leaves the activity
            if ( audioService.isPlaying() ) {
                // Playback is stopped by sending the service its own stop action with startService
                // rather than by calling it directly.
                Intent stopServiceIntent =
                    new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass() );
                startService( stopServiceIntent );
            }
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        // The framework saves the view state first; the keys below are read back in onCreate.
        super.onSaveInstanceState( outState );

        // Stored only when set, so onCreate reads a missing key as no fetch pending.
        if ( pendingItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        }
        outState.putString( "LastBad7Html",
            lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is captured only while the dialog shows. Otherwise the key is absent
        // and onCreate falls back to 0.
        if ( showingTrackInfo ) {
            if ( trackInfoView != null ) {
                View scrollViewer = trackInfoView.findViewById( R.id.scrollview );
                if ( scrollViewer != null )
                {
                    scrollY = scrollViewer.getScrollY();
                    outState.putInt( "TrackInfoScrollY",
                        scrollY );
                }
            }
        }
        outState.putString( "TrackInfoTitle", trackTitle );
        outState.putString( "TrackInfoAlbum", trackAlbum );
        outState.putString( "TrackInfoArtist", trackArtist );
        outState.putString( "TrackInfoYear", trackYear );
        outState.putString( "TrackInfoShoutcast", trackShoutcast );
        outState.putString( "TrackInfoDescription", trackDescription );
        outState.putBoolean( "StartProgressWhenActionReady",
            refreshAnimating );
        outState.putBoolean( "NeedRefreshAction",
            needsRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable",
            playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onStart()
    {
        // Re-reading the player type on each start picks up a preference change made while the
        // activity was stopped.
        super.onStart();
        // The player type is re-read on every start, because the preference may change while the
        // activity is stopped.
        streamType = PodcastPreferences.getPlayerType( this );
        // serviceStartRequested blocks a second bind when onStart runs again before the first bind
        // completes.
        if ( !serviceBound &&
            !serviceStartRequested ) {
            // Connect to the playback service (if not already bound)
            serviceStartRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE 1 travel in the bind intent.
            Intent intent =
                new Intent(
                    "com.brametia.scaryringtonestodays.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class );
            intent.putExtra(
                "com.brametia.scaryringtonestodays.extra.PLAYER_TYPE",
                1 );
            this.bindService(
                intent,
                this.playerConnection,
                Context.BIND_AUTO_CREATE );
        }
        // The receiver listens for state, now-playing text, position, track and error broadcasts
        // from the playback service.
        if ( audioServiceReceiver == null ) {
            IntentFilter filter =
                new IntentFilter(
                    "com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED" );
            filter.addAction( "com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.brametia.scaryringtonestodays.broadcast.ERROR" );
            // The default category is added to each filter.
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                registerReceiver( audioServiceReceiver, filter );
            }
        }
        // Receives the set-ringtone service's success and error results.
        if ( setRingtoneReceiver == null ) {
            IntentFilter filter =
                new IntentFilter(
                    "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.brametia.scaryringtonestodays.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                registerReceiver( setRingtoneReceiver, filter );
            }
        }
        // Receives the five playlist manager outcomes that drive playlist replacement and the
        // refresh animation.
        if ( playlistManagerReceiver == null ) {
            IntentFilter filter =
                new IntentFilter(
                    "com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                registerReceiver( playlistManagerReceiver, filter );
            }
        }
    }

    @Override
    protected void onPause()
    {
        // A pause after a rotation keeps playing, because the activity is recreated and rebinds;
        // any other pause with playback running sends the stop action.
        super.onPause();
        if ( audioService != null ) {
            if ( audioService.isPlaying() ) {
                // Stop playback unless the rotation has changed
                Display display =
                    ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if ( display != null ) {
                    int newRot = display.getRotation();
                    // Equal rotations mean the pause is not caused by a rotation; after a
                    // rotation, the recreated activity records the new value in its onCreate.
                    if ( rotation == newRot ) {
                        {
                            Intent stopServiceIntent =
                                new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass() );
                            startService( stopServiceIntent );
                        }
                    }
                }
            }
        }
        // Stores the first fully visible row so refreshList can scroll back to it.
        saveListIndex();
        // The framework calls onRetainCustomNonConfigurationInstance after onStop, so a flag set
        // there is still true in onDestroy; clearing it at the next pause restores normal
        // stop-on-leave behavior.
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults )
    {
        // Request codes 1, 2 and 3 are the sound types passed by setAsSoundWithPermission; code 3
        // (alarm) maps to sound type 4 in setAsSound.
        switch ( requestCode ) {

            case 1: {
                // An empty grantResults array, as for an interrupted request, counts as a denial
                // and sets nothing.
                if ( grantResults.length > 0
                    && grantResults [ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingTrackIndex, 1 );
                }
                break;
            }

            case 2: {
                if ( grantResults.length > 0
                    && grantResults [ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingTrackIndex, 2 );
                }
                break;
            }

            case 3: {
                if ( grantResults.length > 0
                    && grantResults [ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingTrackIndex, 4 );
                }
                break;
            }

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
        // The pending request is cleared whatever the outcome, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A destroy that is not part of a configuration change stops any running playback, the
        // same rule as onUserLeaveHint.
        if ( audioService != null ) {
            if ( !retainingInstance ) {
                if ( audioService.isPlaying() ) {
                    Intent stopServiceIntent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( stopServiceIntent );
                }
            }
        }
        // Cancelling the running fetch stops its callback from trying to show a dialog on a
        // destroyed activity.
        if ( infoTask != null ) {
            infoTask.cancel( true );
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if ( playlistExpandable ) {
            // Saves the playlist when the activity stops, unless the manager is saving or expanding
            // it, which avoids two overlapping writes to the same file.
            if ( !Audio229118_PlaylistManager.isSavingOrExpanding(this) ) {
                savePlaylist();
            }
        }
        // The cache sync is cancelled so it cannot notify the adapter after the activity stops.
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }
        // Both flags are reset after unbinding, so the next onStart binds again.
        if ( serviceBound ) {
            unbindService( playerConnection );
            serviceBound = false;
            serviceStartRequested = false;
        }
        // Unregistering here pairs with the registration in onStart; the null fields then let
        // onStart register fresh receivers.
        if ( audioServiceReceiver != null ) {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null ) {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }


    @Override
    protected void onRestart()
    {
        // After returning from the stopped state, the activity picks up a manager result produced
        // while it was away: EXPANDED triggers a new expansion, and SAVED triggers a reload
        // limited to 24 hours.
        super.onRestart();
        if ( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio229118_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                // Returns here so that an expansion is never followed by a saved-playlist load.
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                loadSavedPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The activity is about to be destroyed due to a configuration change
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private Runnable progressUpdater;

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            // The check runs before the action is read, so even error broadcasts for another
            // playlist are dropped.
            if ( !isPlayingThisPlaylist() ) {
                // The broadcast is for a different playlist; ignore it
                return;
            }
            // Any state change redraws every row, so play and pause indicators follow the service.
            if ( "com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals( action ) ) {
                String serviceState =
                    intent.getStringExtra( "com.brametia.scaryringtonestodays.extra.STATE" );
                int playerType =
                    intent.getIntExtra(
                        "com.brametia.scaryringtonestodays.extra.PLAYER_TYPE",
                        0 );
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals( action ) ) {
                {
                    // Position broadcasts update the seek bar and label the same way
                    // progressUpdater does, but a missing seek bar skips the label as well.
                    if ( seekBar != null ) {
                        int seekPosition =
                            intent.getIntExtra(
                                "com.brametia.scaryringtonestodays.extra.SEEK_POSITION",
                                0 );
                        seekBar.setProgress( seekPosition );
                        if ( timeCurrentView == null ) {
                            timeCurrentView =
                                (TextView)findViewById( R.id.time_current );
                        }
                        if ( timeCurrentView != null ) {
                            timeCurrentView.setText(
                                TimeFormatter.format( seekPosition ) );
                        }
                    }
                }
            } else if ( "com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
            } else if ( "com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals( action ) ) {
            } else if ( "com.brametia.scaryringtonestodays.broadcast.ERROR".equals( action ) ) {
                // If an error status message was broadcast, show it in the field
                // that ordinarily displays the track name
                String errorMessage =
                    intent.getStringExtra( "com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE" );
                if ( errorMessage != null ) {
                    setStatusText( errorMessage );
                }
            }
        }
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            }
            else if ( "com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals( action ) ) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Evaluated before playlist is replaced, so the comparison uses the old list. A
                // service with no playlist also counts, so it receives the loaded one.
                boolean playListIsPlaying =
                    (audioService != null) &&
                    (
                        (audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs( playlist )
                    );
                // The repeat and shuffle modes stored by this screen override whatever modes the
                // loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                    Audio229118_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The merge transfers the service's current track and state onto the loaded
                    // playlist before it is shown.
                    mergeServicePlaylist( playlist );
                    refreshList();
                    // A loaded playlist is written straight back through the manager with the
                    // modes just applied.
                    savePlaylist();
                    if ( playListIsPlaying ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 1;
                    }
                }
            }
            else if ( "com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // No usable saved copy exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ( "com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Same hand-over as a load, but with no save here, because expandPlaylist already
                // asks the manager to save after expanding.
                boolean playListIsPlaying =
                    (audioService != null) &&
                    (
                        (audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs( playlist )
                    );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                    Audio229118_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist( playlist );
                    refreshList();
                    if ( playListIsPlaying ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 1;
                    }
                }
                // The animation stops once expansion finishes, even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ( "com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            }
            else if ( "com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // The manager reports which operation failed as a PlaylistStatus name; only an
                // expansion failure affects the screen, by ending the refresh animation.
                String statusIndicator =
                    intent.getStringExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS" );
                if ( statusIndicator != null ) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(
                            statusIndicator );
                    switch ( status ) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    private ServiceConnection cacheConnection;

    /**
     * The playlist reaches the manager through its static current-playlist slot, not the intent;
     * it is set before startService so the manager has it when it handles SAVE, and the intent
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent serviceIntent =
            new Intent(
                "com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.action.SAVE",
                null,
                this,
                Audio229118_PlaylistManager.class );
        serviceIntent.putExtra(
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
            "Audio229118_playlist.json" );
        Audio229118_PlaylistManager.setCurrentPlaylist( playlist );
        startService( serviceIntent );
    }

    /**
     * Carry the service's current track and state over to a newly obtained
     * playlist and hand it to the service.
     */
    private void mergeServicePlaylist( Playlist newPlaylist )
    {
        // Requires both a connected service and a new playlist; a service with no playlist simply
        // receives the new one.
        if ( (audioService != null) && (newPlaylist != null) ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                // If the service's playlist equals the one this activity had, the new playlist
                // takes its place as it is. Only a matching playlist from elsewhere has its
                // current track remapped.
                if ( !servicePlaylist.equals( (Object)playlist ) ) {
                    // A service playing an unrelated playlist is left alone: nothing is copied and
                    // the new playlist is not handed over.
                    if ( !servicePlaylist.isSameAs( newPlaylist ) ) {
                        return;
                    }
                    // The service playlist's index is used only if its item matches the service's
                    // current item; otherwise the current item is searched for in the new
                    // playlist, first as an item and then by URI. Example: a stale index 3 with
                    // the playing item at position 5 of the new list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( (index == -1) ||
                        !AudioItem.areSame(
                            servicePlaylist.getItem( index ),
                            audioService.getCurrentItem() ) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if ( newPlaylist.isValidIndex( index ) ) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // The playback state is carried over whenever the service had a playlist, even when
                // no track was remapped.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always ends up holding the new playlist, except on the early return
            // above.
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 1;
        }
    }

    /**
     * True only when the cache service is connected, the URI is non-empty and a file exists at the
     * cache path; null and empty URIs are rejected before getFilePath is called.
     */
    private boolean isCachedFileAvailable( String uri )
    {
        return (cacheService != null) &&
            (uri != null) &&
            (uri.length() > 0) &&
            new File( cacheService.getFilePath( uri ) ).exists();
    }


    /**
     * Background pass that reconciles each track's cache record with its file on disk and with the
     * playback state, returning a Boolean telling whether any record changed. It reads the
     * activity's fields from the worker thread, so activity must be set before the task runs.
     */
    final class CacheSyncTask extends AsyncTask
    {

        Audio229118 activity;

        @Override
        protected final Object doInBackground( Object [] params )
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ( (currentPlaylist != null) &&
                (activity.cacheService != null) ) {
                // Both network flags are read once, so the whole pass uses one snapshot of them.
                boolean cacheEnabled = NetworkState.isCacheAvailable();
                boolean playlistMayBeRemote = NetworkState.isDownloadAllowed();
                if ( activity.audioService != null ) {
                    boolean playingThisPlaylist =
                        activity.playlist.isSameAs(
                            activity.audioService.getPlaylist() );
                    // When the service plays another playlist, a placeholder item replaces the
                    // current track; the state-mirroring branch below also requires
                    // playingThisPlaylist.
                    AudioItem currentTrack = playingThisPlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for ( int i = 0; i < trackCount; ++i ) {
                        // Cancellation is checked before each track, and the loop exits at the
                        // first cancelled check, returning what has changed so far.
                        if ( !isCancelled() ) {
                            AudioItem playlistItem = activity.playlist.getItem( i );
                            if ( playlistItem != null ) {
                                String fromUri = playlistItem.uri;
                                boolean currentTrackIsThis = playlistItem.isSameAs( currentTrack );
                                if ( activity.cacheService.hasItem( fromUri ) ) {
                                    CacheItem cacheItem =
                                        activity.cacheService.getItem( fromUri );
                                    // A downloaded record is cleared when caching is unavailable
                                    // or the file has gone, so rows stop offering a cached copy.
                                    if ( cacheItem.downloaded ) {
                                        // Clear the flag when the cached file is missing
                                        if ( !(cacheEnabled && activity.isCachedFileAvailable( fromUri )) ) {
                                            activity.cacheService.setDownloaded( fromUri, false );
                                            changed = true;
                                        }
                                    }
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Queued items start downloading only when the download queue
                                    // is enabled and the item is downloadable and not a live stream.
                                    if ( playlistMayBeRemote && (cacheState == CacheItem.CacheState.QUEUED) ) {
                                        if ( playlistItem.isDownloadable() &&
                                            !playlistItem.type.isLive() ) {
                                            activity.cacheService.startDownload(
                                                playlistItem.uri,
                                                false, false );
                                        }
                                    }
                                    else if ( (cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING) ) {
                                        // A record left in PLAYING or STREAMING for a track that
                                        // is not the one the service is playing becomes STOPPED.
                                        if ( !playingThisPlaylist ||
                                            !currentTrackIsThis ) {
                                            activity.cacheService.setStatus( fromUri, CacheItem.CacheState.STOPPED );
                                            changed = true;
                                        }
                                    }
                                }
                                // Example: if row 2 is the service's current track and the service
                                // is paused, row 2's record becomes PAUSED; if it is playing from
                                // a stream, it becomes STREAMING.
                                if ( playingThisPlaylist &&
                                    currentTrackIsThis ) {
                                    // Mirror the service state in the cache item
                                    if ( activity.audioService.isPlaying() ) {
                                        boolean streaming = activity.audioService.isStreaming();
                                        if ( streaming ) {
                                            activity.cacheService.setStatus( fromUri, CacheItem.CacheState.STREAMING );
                                            changed = true;
                                        }
                                        else {
                                            activity.cacheService.setStatus( fromUri, CacheItem.CacheState.PLAYING );
                                            changed = true;
                                        }
                                    }
                                    else if ( activity.audioService.isPaused() ) {
                                        activity.cacheService.setStatus( fromUri, CacheItem.CacheState.PAUSED );
                                        changed = true;
                                    }
                                }
                            }
                        }
                        else {
                            break;
                        }
                    }
                }
                else {
                    // Without a playback service, only the downloaded flags are checked; play
                    // states are left as they are.
                    int trackCount = activity.playlist.size();
                    for ( int i = 0; i < trackCount; ++i ) {
                        if ( !isCancelled() ) {
                            AudioItem playlistItem = activity.playlist.getItem( i );
                            if ( playlistItem != null ) {
                                String fromUri = playlistItem.uri;
                                if ( activity.cacheService.hasItem( fromUri ) &&
                                    activity.cacheService.getItem( fromUri ).downloaded &&
                                    !(cacheEnabled && activity.isCachedFileAvailable( fromUri )) ) {
                                    activity.cacheService.setDownloaded( fromUri, false );
                                    changed = true;
                                }
                            }
                        }
                        else {
                            return new Boolean( changed );
                        }
                    }
                }
            }
            else if ( activity.playlist != null ) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean( changed );
        }

        @Override
        protected final void onPostExecute( Object booleanResult )
        {
            // Rows are redrawn only for a completed pass that changed something.
            if ( !isCancelled() &&
                ((Boolean)booleanResult).booleanValue() ) {
                if ( activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Collapsing the action view ends the spinner; the flag is cleared so onCreateOptionsMenu does
     * not restart it.
     */
    private void stopRefreshAnimation()
    {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * With no menu item yet, refreshAnimating stays true and onCreateOptionsMenu starts the
     * animation later; with the item present it starts now and the flag becomes false.
     */
    private void startRefreshAnimation()
    {
        boolean stopMe = true;
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            stopMe = false;
        }
        refreshAnimating = stopMe;
    }

    /**
     * Ask the playlist manager to load the saved playlist, accepting a saved
     * copy no older than the given age.
     */
    private void loadSavedPlaylist(
        long maxSavedLoadAge )
    {
        // The manager receives the JSON file name and the maximum accepted age in milliseconds,
        // and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent =
            new Intent(
                "com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.action.LOAD",
                null,
                this,
                Audio229118_PlaylistManager.class );
        loadIntent.putExtra(
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
            "Audio229118_playlist.json" );
        loadIntent.putExtra(
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxSavedLoadAge );
        this.startService( loadIntent );
    }

    /**
     * Ask the playlist manager to build the playlist from the track resources.
     */
    private void expandPlaylist()
    {
        // Built on the application context, so the request does not hold this activity.
        Intent expandIntent =
            new Intent(
                "com.brametia.scaryringtonestodays.Audio229118.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio229118_PlaylistManager.class );
        // A playlist carrying only the folder, source and modes is placed in the manager's static
        // slot; the intent carries the resource ids of the four track arrays for the manager to
        // expand.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.folder =
            "Audio229118/playlist_711100_617121_229118";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio229118_PlaylistManager.setCurrentPlaylist( expander.build() );
        expandIntent.putExtra(
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio229118_track_files );
        expandIntent.putExtra(
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio229118_track_titles );
        expandIntent.putExtra(
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio229118_track_descriptions );
        expandIntent.putExtra(
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio229118_track_types );
        expandIntent.putExtra(
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
            "Audio229118_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save again.
        expandIntent.putExtra(
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true );
        startService( expandIntent );
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int playlistIndex )
    {
        // The group id of each entry names the action (1 ringtone, 2 notification, 3 alarm, 4
        // share) and the item id carries the playlist index; onContextItemSelected decodes both.
        if ( (playlist != null) && playlist.isValidIndex( playlistIndex ) ) {
            AudioItem audioItem = playlist.getItem( playlistIndex );
            if ( audioItem != null ) {
                menu.setHeaderTitle( audioItem.title );
            }
            else menu.setHeaderTitle( R.string.audio_context_menu_title );
            // The ringtone entry appears only on devices whose telephony service reports a phone
            // type.
            if ( ringtoneAllowed &&
                isPhoneAvailable() ) {
                menu.add(
                    1,
                    playlistIndex,
                    0,
                    R.string.audio_context_menu_ringtone );
            }
            if ( notificationAllowed ) {
                menu.add(
                    2,
                    playlistIndex,
                    0,
                    R.string.audio_context_menu_notification_sound );
            }
            if ( alarmAllowed ) {
                menu.add(
                    3,
                    playlistIndex,
                    0,
                    R.string.audio_context_menu_alarm_sound );
            }
            if ( shareAllowed ) {
                menu.add(
                    4,
                    playlistIndex,
                    0,
                    R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int id = item.getItemId();
        // An item id of -1 carries no playlist index, so the base class handles it.
        if ( id == -1 )
        {
            return super.onContextItemSelected( item );
        }
        // The group id selects the action below, and the item id is the playlist index of the row.
        int ringtoneType = item.getGroupId();

        switch ( ringtoneType )
        {
            case 6:
            {
                // Sets pendingItem and shows dialog 3 (DLG_ID_GETTING_TRACK_INFO); that dialog's
                // onPrepareDialog starts the fetch.
                if ( playlist != null )
                {
                    AudioItem audioItem =
                        playlist.getItem( id );
                    if ( audioItem != null )
                    {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog( 3 );
                    }
                }
                break;
            }
            case 1:
            {
                if ( ringtoneAllowed )
                {
                    // On Android 6.0 and later, the system write-settings access must be granted
                    // first; the pending fields then carry the request through the settings screen
                    // to onActivityResult.
                    if ( canWriteSettings() ) {
                        setAsSoundWithPermission( 1, id );
                    }
                    else {
                        requestWriteSettingsAndSetSound( 1, id );
                    }
                }
                break;
            }
            case 2:
            {
                if ( notificationAllowed )
                {
                    if ( canWriteSettings() ) {
                        setAsSoundWithPermission( 2, id );
                    }
                    else {
                        requestWriteSettingsAndSetSound( 2, id );
                    }
                }
                break;
            }
            case 3:
            {
                if ( alarmAllowed )
                {
                    if ( canWriteSettings() ) {
                        setAsSoundWithPermission( 3, id );
                    }
                    else {
                        requestWriteSettingsAndSetSound( 3, id );
                    }
                }
                break;
            }
            case 4:
            {
                if ( shareAllowed )
                {
                    // The share text comes from the item's title and details, falling back to the
                    // app-name message when it is empty.
                    Intent shareIntent = null;
                    if ( playlist != null )
                    {
                        AudioItem playlistItem = playlist.getItem( id );
                        if ( playlistItem != null )
                        {
                            String slapString =
                                buildNowPlayingText( playlistItem );
                            if ( slapString.length() == 0 ) {
                                slapString =
                                    getString(
                                        R.string.listening_to,
                                        AppUtils.getAppName( this, appId ) );
                            }
                            shareIntent = new Intent( Intent.ACTION_SEND );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra(
                                Intent.EXTRA_TEXT,
                                slapString );
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG ).show();
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG ).show();
                    }
                    if ( shareIntent != null ) {
                        startActivity( shareIntent );
                    }
                }
                break;
            }
            case 11:
            {
                if ( playlist != null )
                {
                    AudioItem audioItem =
                        playlist.getItem( id );
                    // Downloads are offered only for downloadable, non-live items. Group 11
                    // downloads and plays when done, and group 12 only downloads; each goes
                    // through the connected cache service or, failing that, a DOWNLOAD intent with
                    // FROM_URI and AUTOPLAY extras.
                    if ( (audioItem != null) &&
                        audioItem.isDownloadable() &&
                        !audioItem.type.isLive() ) {
                        // Download the file and play when complete
                        if ( cacheService != null ) {
                            cacheService.startDownload(
                                audioItem.uri,
                                false, true );
                        } else {
                            Intent downloadIntent =
                                new Intent(
                                    "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class );
                            downloadIntent.putExtra(
                                "com.brametia.scaryringtonestodays.extra.FROM_URI",
                                audioItem.uri );
                            downloadIntent.putExtra(
                                "com.brametia.scaryringtonestodays.extra.AUTOPLAY",
                                    true );
                            startService( downloadIntent );
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12:
            {
                if ( playlist != null )
                {
                    AudioItem audioItem =
                        playlist.getItem( id );
                    if ( (audioItem != null) &&
                        audioItem.isDownloadable() &&
                        !audioItem.type.isLive() ) {
                        // Download the file without playing it
                        if ( cacheService != null ) {
                            cacheService.startDownload(
                                audioItem.uri,
                                false, false );
                        } else {
                            Intent downloadIntent =
                                new Intent(
                                    "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class );
                            downloadIntent.putExtra(
                                "com.brametia.scaryringtonestodays.extra.FROM_URI",
                                audioItem.uri );
                            downloadIntent.putExtra(
                                "com.brametia.scaryringtonestodays.extra.AUTOPLAY",
                                    false );
                            startService( downloadIntent );
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // A download can be cancelled only through a connected cache service; there is no
                // intent fallback.
                if ( (playlist != null) &&
                    (cacheService != null) ) {
                    AudioItem audioItem =
                        playlist.getItem( id );
                    if ( audioItem != null )
                    {
                        cacheService.cancelDownload(
                            audioItem.uri );
                    }
                }
                break;
            }
            case 14:
            case 15:
            {
                // Both groups start the chosen row through playTrack.
                playTrack( id );
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause and stop act only when the row is the current track of a playlist the
                // service is playing; otherwise the selection is still reported as handled.
                if ( (audioService != null) &&
                    (playlist != null) &&
                    playlist.isSameAs( audioService.getPlaylist() ) &&
                    playlist.isCurrentIndex( id )
                ) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay( false );
                    Intent pauseIntent =
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( pauseIntent );
                }
                break;
            }
            case 17:
            {
                if ( (audioService != null) &&
                    (playlist != null) &&
                    playlist.isSameAs( audioService.getPlaylist() ) &&
                    playlist.isCurrentIndex( id )
                ) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay( false );
                    Intent stopIntent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( stopIntent );
                }
                break;
            }
            case 18:
            {
                if ( (audioService != null) &&
                    (playlist != null) ) {
                    boolean reset = false;
                    // On the current track, playback seeks to 0 and the cached size is zeroed; on
                    // any other track, only the cached size is zeroed, which needs the cache
                    // service. Rows are redrawn only when something was reset.
                    if ( playlist.isSameAs( audioService.getPlaylist() ) &&
                        playlist.isCurrentIndex( id ) ) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay( false );
                        audioService.seekTo( 0 );
                        if ( cacheService != null ) {
                            cacheService.setSize( playlist.getUri( id ), 0 );
                        }
                        reset = true;
                    }
                    else if ( cacheService != null ) {
                        cacheService.setSize( playlist.getUri( id ), 0 );
                        reset = true;
                    }
                    if ( reset ) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                if ( playlist != null )
                {
                    AudioItem audioItem =
                        playlist.getItem( id );
                    if ( audioItem != null )
                    {
                        // Deletion goes through the connected cache service, or through a DELETE
                        // intent to AudioCacheService when none is bound.
                        if ( cacheService != null ) {
                            cacheService.deleteItem(
                                audioItem.uri );
                        }
                        else {
                            Intent deleteIntent =
                                new Intent(
                                    "com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class );
                            deleteIntent.putExtra(
                                "com.brametia.scaryringtonestodays.extra.FROM_URI",
                                audioItem.uri );
                            startService( deleteIntent );
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected( item );
        }
        // Every group handled above reports the selection as consumed, even when its conditions
        // skipped the action.
        return true;
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;
        switch ( id )
        {

            case DLG_ID_GETTING_TRACK_INFO:
            {
                {
                    // Cancelling the progress dialog cancels the fetch and drops the pending item;
                    // removeDialog discards the instance so the next show builds a fresh one.
                    ProgressDialog progress = new ProgressDialog( this );
                    progress.setMessage( getString( R.string.getting_track_info ) );
                    progress.setIndeterminate( true );
                    progress.setOnCancelListener( new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel( DialogInterface dialog )
                        {
                            if ( infoTask != null )
                            {
                                infoTask.cancel( true );
                                infoTask = null;
                                pendingItem = null;
                                removeDialog( DLG_ID_GETTING_TRACK_INFO );
                            }
                        }
                    } );
                    dialog = progress;
                }
                break;
            }

            case DLG_ID_TRACK_INFO:
            {
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                AlertDialog.Builder builder =
                    new AlertDialog.Builder( this ).setTitle(R.string.Audio229118_activity_title)
                        .setView( trackInfoView )
                        .setPositiveButton(R.string.confirm_done_button,
                            new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick( DialogInterface dialog, int which )
                            {
                                // Clearing the flag on dismiss or cancel keeps onCreate from
                                // treating the dialog as open after a later recreation.
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } );
                dialog = builder.create();
                break;
            }

            default: {
                dialog = super.onCreateDialog( id );
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        switch ( id ) {
            // Runs each time the progress dialog is shown, so every show starts a new fetch for
            // pendingItem.
            case DLG_ID_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingItem;
                if ( audioItem != null ) {
                    // A live stream's metadata is fetched only when its URL differs from
                    // lastBadHtml; otherwise the details show at once with empty metadata.
                    if ( audioItem.type.isLive() ) {
                        if ( hasNewBadHtml( audioItem.uri ) ) {
                            pendingItem = audioItem;
                            MetadataTask.MetadataCallback shoutCastCallback =
                                new MetadataTask.MetadataCallback() {
                                @Override
                                public final void onMetadata(
                                    final TrackMetadata metadataItem )
                                {
                                    showTrackInfo( audioItem, metadataItem );
                                }

                                @Override
                                public final void onError(
                                    final String html,
                                    final int errorCode )
                                {
                                    // Only error codes -3 and -1 update lastBadHtml; every error
                                    // still ends by showing the details without metadata.
                                    if ( (errorCode == -3) ||
                                        (errorCode == -1) ) {
                                        lastBadHtml = html;
                                    }
                                    showTrackInfo( audioItem, TrackMetadata.empty() );
                                }
                            };
                            // Live streams: request the Shoutcast metadata
                            {
                                MetadataTask fetchTask =
                                        new MetadataTask( shoutCastCallback );
                                infoTask = fetchTask;
                                String metadataUrl = audioItem.uri;
                                fetchTask.execute( new String[] { metadataUrl } );
                            }
                        }
                        else {
                            showTrackInfo( audioItem, TrackMetadata.empty() );
                        }
                    }
                    else {
                        pendingItem = audioItem;

                        // The callback takes the artist, album and year from the fetched info, or
                        // empty strings when none came back, adds the item's own title and
                        // description, and replaces the progress dialog with the details dialog.
                        TrackInfoCallback infoCallback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo( TrackInfo trackInfo )
                            {
                                removeDialog( DLG_ID_GETTING_TRACK_INFO );
                                pendingItem = null;
                                trackTitle = audioItem.title;
                                if ( trackInfo != null ) {
                                    trackArtist = trackInfo.artist;
                                    trackAlbum = trackInfo.album;
                                    trackYear = trackInfo.year;
                                }
                                else {
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                }
                                trackShoutcast = "";
                                trackDescription = audioItem.description;
                                scrollY = 0;
                                showingTrackInfo = true;
                                infoTask = null;
                                showDialog( DLG_ID_TRACK_INFO );
                            }
                        };

                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // Example: folder "Audio229118/playlist_711100_617121_229118" and URI
                        // "a.mp3" open "Audio229118/playlist_711100_617121_229118/a.mp3".
                        if ( audioItem.isAsset() ) {
                            AssetInfoTask assetTask = new AssetInfoTask( infoCallback );
                            infoTask = assetTask;
                            try {
                                AssetManager assets = getAssets();
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ( (folder != null) && !"".equals( folder ) ) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = assets.openFd( uri );
                                assetTask.execute( new AssetFileDescriptor[] { afd } );
                            } catch ( IOException ioe ) {
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if ( handler != null ) {
                                    handler.post( new Runnable() {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog( DLG_ID_GETTING_TRACK_INFO );
                                            pendingItem = null;
                                            infoTask = null;
                                            trackTitle = audioItem.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = audioItem.description;
                                            scrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog( DLG_ID_TRACK_INFO );
                                        }
                                    } );
                                }
                            }
                        }
                        else {
                            // Any other track is fetched by its URI in a remote info task.
                            RemoteInfoTask remoteTask = new RemoteInfoTask( infoCallback );
                            infoTask = remoteTask;
                            remoteTask.execute( new String[] { audioItem.uri } );
                        }
                    }
                }
                else  if ( handler != null ) {
                    handler.post( new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog( DLG_ID_GETTING_TRACK_INFO );
                            Toast.makeText( Audio229118.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
                        }
                    } );
                }
                break;
            }

            case DLG_ID_TRACK_INFO: {
                // The fields are written only while showingTrackInfo is set; otherwise the dialog
                // keeps whatever it held before.
                if ( showingTrackInfo ) {
                    if ( trackInfoView != null ) {
                            TextView textView =
                                    (TextView)trackInfoView.findViewById( R.id.title_text );
                            if ( textView != null ) {
                                // A null or empty title shows the "no title" string instead.
                                String text =
                                    ((trackTitle != null) && (trackTitle.length() > 0)) ?
                                        trackTitle :
                                        getString( R.string.track_has_no_title );
                                textView.setText( text );
                            }
                            {
                                // The artist, album, year, stream and description sections all
                                // follow one rule: non-empty text shows the heading, rule and
                                // text, while null or empty text hides all three with GONE so no
                                // blank gap is left.
                                View heading = trackInfoView.findViewById( R.id.artist_heading );
                                View line = trackInfoView.findViewById( R.id.artist_line );
                                textView =
                                        (TextView)trackInfoView.findViewById( R.id.artist_text );
                                String text = trackArtist;
                                if ( (text != null) &&
                                        (text.length() > 0) ) {
                                    if ( heading != null ) {
                                        heading.setVisibility( View.VISIBLE );
                                    }
                                    if ( line != null ) {
                                        line.setVisibility( View.VISIBLE );
                                    }
                                    if ( textView != null ) {
                                        {
                                            textView.setText( text );
                                            textView.setVisibility( View.VISIBLE );
                                        }
                                    }
                                }
                                else {
                                    if ( heading != null ) {
                                        heading.setVisibility( View.GONE );
                                    }
                                    if ( line != null ) {
                                        line.setVisibility( View.GONE );
                                    }
                                    if ( textView != null ) {
                                        textView.setVisibility( View.GONE );
                                    }
                                }
                            }
                            {
                                View heading = trackInfoView.findViewById( R.id.album_heading );
                                View line = trackInfoView.findViewById( R.id.album_line );
                                textView =
                                        (TextView)trackInfoView.findViewById( R.id.album_text );
                                String text = trackAlbum;
                                if ( (text != null) &&
                                        (text.length() > 0) ) {
                                    if ( heading != null ) {
                                        heading.setVisibility( View.VISIBLE );
                                    }
                                    if ( line != null ) {
                                        line.setVisibility( View.VISIBLE );
                                    }
                                    if ( textView != null ) {
                                        {
                                            textView.setText( text );
                                            textView.setVisibility( View.VISIBLE );
                                        }
                                    }
                                }
                                else {
                                    if ( heading != null ) {
                                        heading.setVisibility( View.GONE );
                                    }
                                    if ( line != null ) {
                                        line.setVisibility( View.GONE );
                                    }
                                    if ( textView != null ) {
                                        textView.setVisibility( View.GONE );
                                    }
                                }
                            }
                            {
                                View heading = trackInfoView.findViewById( R.id.year_heading );
                                View line = trackInfoView.findViewById( R.id.year_line );
                                textView =
                                        (TextView)trackInfoView.findViewById( R.id.year_text );
                                String text = trackYear;
                                if ( (text != null) &&
                                        (text.length() > 0) ) {
                                    if ( heading != null ) {
                                        heading.setVisibility( View.VISIBLE );
                                    }
                                    if ( line != null ) {
                                        line.setVisibility( View.VISIBLE );
                                    }
                                    if ( textView != null ) {
                                        {
                                            textView.setText( text );
                                            textView.setVisibility( View.VISIBLE );
                                        }
                                    }
                                }
                                else {
                                    if ( heading != null ) {
                                        heading.setVisibility( View.GONE );
                                    }
                                    if ( line != null ) {
                                        line.setVisibility( View.GONE );
                                    }
                                    if ( textView != null ) {
                                        textView.setVisibility( View.GONE );
                                    }
                                }
                            }
                            {
                                View heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                                View line = trackInfoView.findViewById( R.id.shoutcast_line );
                                textView =
                                        (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                                String text = trackShoutcast;
                                if ( (text != null) &&
                                        (text.length() > 0) ) {
                                    if ( heading != null ) {
                                        heading.setVisibility( View.VISIBLE );
                                    }
                                    if ( line != null ) {
                                        line.setVisibility( View.VISIBLE );
                                    }
                                    if ( textView != null ) {
                                        {
                                            textView.setText( text );
                                            textView.setVisibility( View.VISIBLE );
                                        }
                                    }
                                }
                                else {
                                    if ( heading != null ) {
                                        heading.setVisibility( View.GONE );
                                    }
                                    if ( line != null ) {
                                        line.setVisibility( View.GONE );
                                    }
                                    if ( textView != null ) {
                                        textView.setVisibility( View.GONE );
                                    }
                                }
                            }
                            {
                                View heading = trackInfoView.findViewById( R.id.description_heading );
                                View line = trackInfoView.findViewById( R.id.description_line );
                                textView =
                                        (TextView)trackInfoView.findViewById( R.id.description_text );
                                String text = trackDescription;
                                if ( (text != null) &&
                                        (text.length() > 0) ) {
                                    if ( heading != null ) {
                                        heading.setVisibility( View.VISIBLE );
                                    }
                                    if ( line != null ) {
                                        line.setVisibility( View.VISIBLE );
                                    }
                                    if ( textView != null ) {
                                        {
                                            textView.setText( text );
                                            textView.setVisibility( View.VISIBLE );
                                            final ScrollView scrollViewer =
                                                (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                                            if ( scrollViewer != null ) {
                                                // The saved offset is applied in a posted runnable
                                                // so it runs after the text has been laid out.
                                                scrollViewer.post(
                                                    new Runnable() {
                                                        @Override
                                                        public final void run()
                                                        {
                                                            scrollViewer.scrollTo( 0, scrollY );
                                                        }
                                                    } );
                                            }
                                        }
                                    }
                                }
                                else {
                                    if ( heading != null ) {
                                        heading.setVisibility( View.GONE );
                                    }
                                    if ( line != null ) {
                                        line.setVisibility( View.GONE );
                                    }
                                    if ( textView != null ) {
                                        textView.setVisibility( View.GONE );
                                    }
                                }
                            }
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.soundboard_list_options_menu, menu );
        {
            // With shareVisible, the share item is pinned to the toolbar with its icon; otherwise
            // it is removed from the menu.
            if ( shareVisible ) {
                MenuItem shareMenuItem = menu.findItem( R.id.share );
                if ( shareMenuItem != null ) {
                    {
                        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                        shareMenuItem.setShowAsAction( 2 );
                        {
                            shareMenuItem.setShowAsAction( 2 );
                            shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
                        }
                    }

                }
            }
            else menu.removeItem( R.id.share );
        }

        // The refresh item is kept only when the playlist can be refreshed; an animation requested
        // before the menu existed starts now.
        if ( needsRefreshAction ) {
            {
                refreshMenuItem = menu.findItem( R.id.refresh );
                if ( refreshAnimating ) {
                    startRefreshAnimation();
                }
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Marks the repeat submenu entry matching the stored repeat mode.
        MenuItem menuItem =
            menu.findItem(
                R.id.repeat_mode );
        if ( menuItem != null ) {
            SubMenu submenu = menuItem.getSubMenu();
            if ( submenu != null ) {
                int menuRes = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode )
                {
                    case OFF:
                        menuRes = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuRes = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuRes = R.id.repeat_mode_all;
                        break;
                }
                menuItem =
                    submenu.findItem(
                        menuRes );
                if ( menuItem != null ) {
                    menuItem.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = true;
        switch ( item.getItemId() ) {

            case R.id.stop: {
                if ( audioService != null ) {
                    Intent stopIntent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( stopIntent );
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG ).show();
                break;
            }

            case R.id.refresh: {
                {
                    // The scroll position is saved before the rebuild so refreshList can restore
                    // it.
                    saveListIndex();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode =
                    Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode =
                    Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                // Each repeat entry applies its mode only when a playlist exists; otherwise the
                // base class handles the item.
                if ( playlist != null ) {
                    Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                    setRepeatMode( repeatMode, null );
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if ( playlist != null ) {
                    Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( repeatMode, null );
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if ( playlist != null ) {
                    Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode( repeatMode, null );
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {
                String text = "";
                // Example: a service with a remote track and now-playing text "X" gives
                // listening_to formatted with "X", then a space and the track's URI; a now-playing
                // text equal to the "no track" string is skipped.
                if ( (audioService != null) &&
                    audioService.hasTrack() ) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ( (nowPlaying != null) &&
                        (nowPlaying.length() > 0) &&
                        !nowPlaying.equals( getString( R.string.no_track ) )
                    ) {
                        text = getString( R.string.listening_to, nowPlaying );
                    }
                    AudioItem audioItem =
                        audioService.getCurrentItem();
                    if ( (audioItem != null) &&
                        audioItem.isRemote() ) {
                        if ( text.length() > 0 ) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else {
                    // Without a track in the service, the text falls back to the playlist's
                    // current item, if it has one.
                    if ( (playlist != null) &&
                        (playlist.getCurrentIndex() != -1) ) {
                        text =
                            buildNowPlayingText(
                                playlist.getCurrentItem() );
                    }
                }
                // Empty text falls back to the listening_to message with the app name.
                if ( text.length() == 0 ) {
                    text =
                        getString(
                            R.string.listening_to,
                            AppUtils.getAppName( this, appId ) );
                }
                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    text );
                startActivity( shareIntent );
                break;
            }

            default: {
                handled = false;
            }
        }
        if ( !handled ) {
            handled = super.onOptionsItemSelected( item );
        }
        return handled;
    }

    /**
     * Example: title "Wind", artist "A", year "1999" and no album give "Wind (A, 1999)"; a remote
     * item adds a space and its URI; an item without a title uses its URI alone; a null item gives
     * an empty title. The result is always wrapped in listening_to.
     */
    private String buildNowPlayingText(
        AudioItem audioItem )
    {
        String trackTitle = "";
        if ( audioItem != null ) {
            String title = audioItem.title;
            if ( (title != null) &&
                (title.length() > 0) ) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist =
                    (artist != null) &&
                    (artist.length() > 0);
                boolean hasAlbum =
                    (album != null) &&
                    (album.length() > 0);
                boolean hasYear =
                    (year != null) &&
                    (year.length() > 0);
                if ( hasArtist || hasAlbum || hasYear ) {
                    title += " (";
                    if ( hasArtist ) {
                        title += artist;
                        if ( hasAlbum ) {
                            title += ", ";
                            title += album;
                        }
                        if ( hasYear ) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if ( hasAlbum ) {
                        title += album;
                        if ( hasYear ) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if ( hasYear ) {
                        title += year;
                    }
                    title += ")";
                }
                trackTitle = title;
                if ( audioItem.isRemote() ) {
                    if ( trackTitle.length() > 0 ) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if ( (uri != null) &&
                    (uri.length() > 0) ) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        return getString( R.string.listening_to, trackTitle );
    }

    private void showTrackInfo(
        final AudioItem audioItem,
        final TrackMetadata metadataItem )
    {
        // The fetch state is cleared at once; the dialog work is posted to the handler.
        infoTask = null;
        pendingItem = null;
        if ( handler != null ) {
            handler.post(
                new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog( DLG_ID_GETTING_TRACK_INFO );
                        String trackShoutcast = "";
                        String trackTitle = "";
                        // The identity comparison with TrackMetadata.empty() tells a fetched
                        // result apart from the placeholder passed when no fetch was made.
                        if ( (metadataItem != null) &&
                            (metadataItem != TrackMetadata.empty()) ) {
                            String lineSeparator =
                                System.getProperty( "line.separator" );

                            {
                                // A non-empty song title is appended below the item title after
                                // two line separators.
                                if ( metadataItem.getSongTitle().length() > 0 ) {
                                    trackTitle =
                                        audioItem.title + lineSeparator + lineSeparator +
                                            metadataItem.getSongTitle();
                                }
                                else trackTitle = audioItem.title;
                            }

                            // The stream status reads online for a non-zero status and offline for
                            // 0, followed by lines for current and unique listeners, peak
                            // listeners, maximum listeners and bitrate.
                            trackShoutcast =
                                getString(
                                    (metadataItem.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline ) +
                                    lineSeparator +
                                    getString(
                                        R.string.metadata_current_listeners,
                                        Integer.valueOf( metadataItem.currentListeners ),
                                        Integer.valueOf( metadataItem.uniqueListeners ) ) +
                                    lineSeparator +
                                    getString(
                                        R.string.metadata_peak_listeners,
                                        Integer.valueOf( metadataItem.peakListeners ) ) +
                                    lineSeparator +
                                    getString(
                                        R.string.metadata_max_listeners,
                                        Integer.valueOf( metadataItem.maxListeners ) ) +
                                    lineSeparator +
                                    getString(
                                        R.string.metadata_bitrate,
                                        Integer.valueOf( metadataItem.bitrate ) );
                        } else
                        {
                            trackTitle = audioItem.title;
                        }
                        // Local variables shadow the fields, so the qualified names write the
                        // results back to the activity.
                        Audio229118.this.trackShoutcast = trackShoutcast;
                        Audio229118.this.trackTitle = trackTitle;
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = audioItem.description;
                        scrollY = 0;
                        showingTrackInfo = true;
                        showDialog( DLG_ID_TRACK_INFO );
                        hasNewBadHtml( audioItem.uri );
                    }
                } );
        }
    }

    /**
     * Bind and start the audio playback service
     * @param trackIndex the track to start playing
     */
    private void playTrack(
        int trackIndex )
    {
        if ( playlist != null ) {
            // The current index moves even when no service is connected, so the next play uses it.
            playlist.setCurrentIndex( trackIndex );
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        if ( adapter != null ) {
            // The item is taken from the adapter, so before refreshList has installed one, nothing
            // is sent to the service.
            audioItem = (AudioItem)adapter.getItem( trackIndex );
        }
        if ( (audioItem != null) &&
            (audioService != null) ) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 1;
            audioService.setAutoPlay( false );
            Intent startServiceIntent =
                new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass() );
            startServiceIntent.putExtra(
                "com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
                trackIndex );
            startService( startServiceIntent );
            trackTitleView = null;
            // When the service is not yet bound, it is bound with the same play intent so the
            // connection callback can follow.
            if ( !serviceBound ) {
                serviceStartRequested = true;
                bindService(
                    startServiceIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE );
            }
        }
    }

    @Override
    public void onItemClick( final int index )
    {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if ( index < 0 ) return;
        playTrack( index );
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName()
    {
        // Lower-cases the activity type and appends "_event", giving "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    public void onClick( View button )
    {
        if ( button != null ) {
            int id = button.getId();
            // Play resumes the playlist's current index, or 0 when there is no playlist, after
            // handing the playlist to the service.
            if ( id  == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 1;
                    Intent playIntent =
                        new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass() );
                    playIntent.putExtra(
                        "com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0 );
                    playIntent.putExtra(
                        "com.brametia.scaryringtonestodays.extra.PLAYER_TYPE",
                        1 );
                    startService( playIntent );
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    Intent pauseIntent =
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( pauseIntent );
                }
            }
            else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    Intent stopIntent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( stopIntent );
                }
            }
            else if ( id == R.id.prev ) {
                // When the service plays this playlist, the service moves to the previous track;
                // otherwise only the local cursor moves and the rows are redrawn, without starting
                // playback.
                if ( isPlayingThisPlaylist() )
                {
                    Intent prevIntent =
                        new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( prevIntent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( id == R.id.next ) {
                // Next follows the same rule as previous, moving the local cursor in MANUAL
                // advance mode when the service is elsewhere.
                if ( isPlayingThisPlaylist() )
                {
                    Intent nextIntent =
                        new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( nextIntent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.advance(
                            Playlist.AdvanceMode.MANUAL );
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( id == R.id.indicator_shuffle ) {
                String statusText = "";
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    statusText =
                        getString( R.string.audio_shuffle_is_on );
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    statusText =
                        getString( R.string.audio_shuffle_is_off );
                }
            }
            else if ( id == R.id.indicator_repeat ) {
                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, storing the
                // new mode and showing its status toast.
                String statusText = "";
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode )
                {
                    case OFF:
                    {
                        repeatMode =
                            Playlist.RepeatMode.ONE_TRACK;
                        statusText =
                            getString(
                                R.string.repeating_current_song );
                        setRepeatMode( repeatMode, statusText );
                        break;
                    }
                    case ONE_TRACK:
                    {
                        repeatMode =
                            Playlist.RepeatMode.ALL_TRACKS;
                        statusText =
                            getString(
                                R.string.repeating_all_songs );
                        setRepeatMode( repeatMode, statusText );
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatMode =
                            Playlist.RepeatMode.OFF;
                        statusText =
                            getString(
                                R.string.repeat_is_off );
                        setRepeatMode( repeatMode, statusText );
                        break;
                    }
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both exist and playlist.isSameAs accepts the service's playlist; the
        // playback broadcasts and the previous and next buttons depend on it.
        return
            (audioService != null) &&
            (playlist != null) &&
            playlist.isSameAs(
                audioService.getPlaylist() );
    }

    private void requestWriteSettingsAndSetSound(
        final int ringtoneType,
        final int trackIndex )
    {
        // The request is stored before the dialog shows, because the answer arrives later in
        // onActivityResult.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
            getString(
                R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick( DialogInterface dialog, int which )
                {
                    switch ( which )
                    {
                        // The positive button opens the system write-settings screen for this
                        // package; its result returns with request code 50.
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent =
                                new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            intent.setData( Uri.parse( "package:com.brametia.scaryringtonestodays" ) );
                            startActivityForResult(
                                intent,
                                Audio229118.WRITE_SETTINGS_ACTIVITY_REQUEST_CODE );
                            break;
                        }
                        // Declining or cancelling the dialog drops the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel( DialogInterface dialog )
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            } );
    }

    private boolean canWriteSettings()
    {
        // Below Android 6.0 the access needs no runtime grant, so the result is true.
        boolean result = true;
        if ( Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.M ) {
            result = Settings.System.canWrite( this );
        }
        return result;
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent intent )
    {
        switch ( requestCode )
        {
            case Audio229118.WRITE_SETTINGS_ACTIVITY_REQUEST_CODE:
            {
                // Settings access is checked again on return; the pending sound is set only if
                // both pending fields are still set.
                if ( canWriteSettings() )
                {
                    if ( (pendingRequestCode != -1) &&
                        (pendingTrackIndex != -1) )
                    {
                        setAsSoundWithPermission(
                            pendingRequestCode, pendingTrackIndex );
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        // The base class also sees every result, including code 50.
        super.onActivityResult( requestCode, resultCode, intent );
    }

    private boolean isPhoneAvailable()
    {
        // A missing telephony service counts as available; PHONE_TYPE_NONE, as on devices without
        // a phone radio, gives false.
        boolean result = true;
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        if ( telephonyManager != null ) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private void showPermissionDialog(
        final String message,
        final DialogInterface.OnClickListener okCancelCallback,
        final DialogInterface.OnCancelListener cancelCallback )
    {
        // The same listener serves both buttons and tells them apart by the which argument.
        AlertDialog.Builder builder =
            new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( R.string.confirm_ok_button, okCancelCallback )
                .setNegativeButton( R.string.confirm_cancel_button, okCancelCallback )
                .setOnCancelListener( cancelCallback );
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Check the storage permission and set the track as a sound, or request
     * the permission first when it is missing.
     * @param trackIndex the index of the track to be set
     */
    private void setAsSoundWithPermission(
        int ringtoneType,
        final int trackIndex )
    {
        // Stored first so the rationale dialog's button and the permission result can find the
        // request.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        if ( ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
            PackageManager.PERMISSION_GRANTED )
        {
            // When the system says a rationale should be shown, an explanation dialog asks first,
            // and its positive button requests the permission with the pending type as request
            // code.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showPermissionDialog(
                    getString(
                        R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(
                            DialogInterface dialog, int which )
                        {
                            switch ( which )
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(
                                        Audio229118.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode );
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel( DialogInterface dialog )
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    } );
                return;
            }
            // Without a rationale, the permission is requested at once; the request code is the
            // sound type, 1 to 3, which onRequestPermissionsResult maps back.
            ActivityCompat.requestPermissions(
                Audio229118.this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                ringtoneType );
        }
        else {
            // Example: alarm type 3 becomes sound type 4, and getSoundTypeName(4) then names it as
            // an alarm sound.
            switch ( ringtoneType )
            {
                case 1:
                {
                    setAsSound( trackIndex, 1 );
                    break;
                }
                case 2:
                {
                    setAsSound( trackIndex, 2 );
                    break;
                }
                case 3:
                {
                    setAsSound( trackIndex, 4 );
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Kept apart from request codes 1 to 3, which carry sound types through permission requests.
     */
    private static final int WRITE_SETTINGS_ACTIVITY_REQUEST_CODE = 50;

    /**
     * Set the track at the given index as a ringtone, notification or alarm
     * sound through the SetRingtoneService.
     * @param trackIndex the index of the track to be set
     */
    private void setAsSound(
        int trackIndex,
        int ringtoneType )
    {
        // Setting a sound requires mounted external storage; otherwise a toast names the sound
        // type.
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals( state ) )
        {
            if ( playlist != null )
            {
                AudioItem audioItem = null;
                if ( playlist.isValidIndex( trackIndex ) )
                {
                    audioItem = playlist.getItem( trackIndex );
                }
                if ( audioItem != null )
                {
                    // Live streams cannot be set as a sound, and a ringtone needs a phone radio;
                    // each case ends with a toast.
                    if ( audioItem.type.isLive() )
                    {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName( ringtoneType ) ),
                            Toast.LENGTH_LONG ).show();
                        return;
                    }
                    if ( !isPhoneAvailable() &&
                        (ringtoneType == 1) )
                    {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG ).show();
                        return;
                    }
                    // The service receives the item, the playlist's asset folder and the sound
                    // type, and reports back through SetRingtoneReceiver's actions.
                    Intent intent =
                        new Intent(
                            this,
                            SetRingtoneService.class );
                    intent.putExtra(
                        "com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM",
                        audioItem );
                    intent.putExtra(
                        "com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder );
                    intent.putExtra(
                        "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType );
                    startService( intent );
                }
                else
                {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName( ringtoneType ) ),
                Toast.LENGTH_LONG ).show();
        }
    }

    private String getSoundTypeName(
        int ringtoneType )
    {
        int resourceId = -1;
        // Only 1, 2 and 4 are accepted, so callers must map alarm type 3 to 4 first; any other
        // value throws IllegalArgumentException.
        switch ( ringtoneType )
        {
            case 1:
            {
                resourceId =
                    R.string.ringtone;
                break;
            }
            case 2:
            {
                resourceId =
                    R.string.notification_sound;
                break;
            }
            case 4:
            {
                resourceId =
                    R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType );
            }
        }
        return getString( resourceId );
    }

    private void saveListIndex()
    {
        if ( layoutManager != null ) {
            // RecyclerView.NO_POSITION, returned when no row is fully visible, is stored as 0.
            int indexToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( indexToSave == RecyclerView.NO_POSITION )
                indexToSave = 0;
            // Saved in this activity's own preferences under "listIndex"; commit writes
            // synchronously, before the activity moves on.
            SharedPreferences sharedPreferences = this.getPreferences( Context.MODE_PRIVATE );
            if ( sharedPreferences != null ) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", indexToSave );
                    editor.commit();
                }
            }
        }
    }

    /**
     * After a new playlist is obtained, submit it to the recyclerView
     */
    private void refreshList()
    {
        if ( recyclerView == null )
        {
            return;
        }

        // The adapter is created on the first call; later calls swap its playlist so the list
        // keeps its adapter.
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio229118 ));
        }
        else {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences( Context.MODE_PRIVATE );
        if ( sharedPreferences != null ) {
            // The saved first visible row, or 0 when none was saved, is scrolled into view.
            int index = sharedPreferences.getInt( "listIndex", 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( index );
            }
        }
        // On the first load, start the first track when the service is
        // stopped, or paused on another playlist
        if ( needsInitialLoad ) {
            if (
                (playlist != null ) &&
                (audioService != null )
            ) {
                Playlist servicePlaylist =
                    audioService.getPlaylist();
                boolean isCurrentPlaylist =
                    playlist.isSameAs( servicePlaylist );
                if (
                    audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist ) )
                {
                    playTrack( 0 );
                }
                // The flag is cleared only when both the playlist and the service were present;
                // otherwise onServiceConnected makes the decision later.
                needsInitialLoad = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences =
            getSharedPreferences(
                "com.brametia.scaryringtonestodays.SoundBoardActivity",
                Context.MODE_PRIVATE );
        if ( sharedPreferences != null ) {
            // The mode is stored by name in a shared preferences file, defaulting to OFF; the
            // fallback chain below applies only when no preferences object comes back.
            String savedValue =
                sharedPreferences.getString(
                    Audio229118.keyRepeatMode,
                    Playlist.RepeatMode.OFF.name() );
            repeatMode =
                Playlist.RepeatMode.valueOf( savedValue );
        }
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null ) {
                repeatMode =
                    audioService.getRepeatMode();
            }
            else {
                repeatMode =
                    Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Preference key for the stored repeat mode, read by getRepeatMode and written by
     * setRepeatMode.
     */
    private static final String keyRepeatMode = "REPEAT_MODE";

    private void setRepeatMode(
        Playlist.RepeatMode repeatMode, String statusText )
    {
        // The mode goes to the service, the playlist and the preferences, so a playlist loaded
        // later also picks it up through getRepeatMode.
        if ( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences =
            getSharedPreferences(
                "com.brametia.scaryringtonestodays.SoundBoardActivity",
                Context.MODE_PRIVATE );
        if ( sharedPreferences != null ) {
            SharedPreferences.Editor editor =
                sharedPreferences.edit();
            if ( editor != null ) {
                editor.putString(
                    Audio229118.keyRepeatMode,
                    repeatMode.name() );
                editor.commit();
            }
        }

        // The menu paths pass null and change the mode silently; the repeat button passes a
        // message shown in the reused toast.
        if ( (statusText != null) &&
            (statusText.length() > 0) ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( statusText );
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Yields SEQUENTIAL, the mode applied to every playlist built or loaded in this class.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null ) {
                shuffleMode =
                    audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setStatusText(
        String text )
    {
        // Stored so that onSaveInstanceState can keep it; the message then replaces the text of
        // the track title field.
        statusText = text;
        if ( trackTitleView == null )
        {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText( text );
        }
    }

    private boolean hasNewBadHtml(
        String url )
    {
        // True for any non-null URL different from lastBadHtml, so a stream whose last fetch
        // failed with its URL recorded is not fetched again; a null URL gives false.
        return (url != null) && !url.equals( lastBadHtml );
    }

}

/*
 * Shows a list of audio tracks, plays them through a bound playback service and lets tracks be set
 * as ringtone, notification or alarm sound. onCreate either builds the playlist straight from
 * resource arrays or asks Audio229165_PlaylistManager to load or expand it. That answer arrives
 * later as a broadcast handled by PlaylistManagerReceiver, which replaces the shared playlist
 * field, hands it to the service and refreshes the RecyclerView adapter. onStart binds the service
 * and registers the broadcast receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so the receivers act only between those two calls. Permission and settings requests keep
 * their track in pendingTrackIndex and permissionRequestType across the asynchronous round trip,
 * and track details are fetched by background tasks and shown in a reused dialog.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

import com.brametia.scaryringtonestodays.CacheItem.CacheState;
import com.brametia.scaryringtonestodays.Playlist.AdvanceMode;
import com.brametia.scaryringtonestodays.Playlist.RepeatMode;
import com.brametia.scaryringtonestodays.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as click listener for the transport buttons and as item-click and
 * context-menu listener for PlaylistAdapter; updateAdapter passes this activity to the adapter, so
 * row taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio229165 extends AndromoActivity
                         implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that checks the cache service's record for every playlist item against what
     * is on storage and against the playback service's state, and reports through its result
     * whether any record changed. owner must be assigned before execute, because doInBackground
     * reads owner's fields without checking owner for null.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio229165 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            int size = 0;
            boolean mediaExists = false;
            boolean playingThisPlaylist = false;
            AudioItem currentItem = null;
            // Set to true whenever a record is rewritten; onPostExecute redraws the list only in
            // that case, so an unchanged pass causes no rebind.
            Boolean didSomething = new Boolean(false);
            // Without a playlist or a bound cache service the pass changes nothing and returns
            // false.
            if (owner.playlist != null && owner.cacheService != null) {
                // Both global checks are read once before the loop, so every item in one pass is
                // judged against the same answers.
                mediaExists = NetworkState.isCacheAvailable();
                boolean downloadQueued = NetworkState.isDownloadAllowed();
                // With a playback service bound, the pass also corrects play-state marks; without
                // one, the later branch only re-checks downloaded flags.
                if (owner.audioService != null) {
                    playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    size = owner.playlist.size();
                    // isCancelled is tested before each item, so cancel(true) from onStop ends the
                    // scan between items even on a long list.
                    for (int count = 0; count < size && !isCancelled(); count++) {
                        AudioItem audioItem = null;
                        String location = null;
                        boolean isCurrentItem = false;
                        audioItem = owner.playlist.getItem(count);
                        if (audioItem != null) {
                            location = audioItem.uri;
                            isCurrentItem = audioItem.isSameAs(currentItem);
                            // Only uris the cache service already tracks get their download flag
                            // and queue state checked; the play-state step further down runs for
                            // the current item even when it has no record.
                            if (owner.cacheService.hasItem(location)) {
                                CacheItem cacheItem = owner.cacheService.getItem(location);
                                if (cacheItem.downloaded) {
                                    // A record still marked downloaded is cleared when storage is
                                    // unavailable or the file at cacheService.getFilePath is gone,
                                    // so a deleted or unmounted file no longer shows as cached.
                                    if (!mediaExists || !owner.cachedFileExists(location)) {
                                        owner.cacheService.setDownloaded(location, false);
                                        didSomething = new Boolean(true);
                                    }
                                }
                                CacheState queueStatus = cacheItem.state;
                                // A QUEUED entry is started only while downloads are allowed and
                                // the item is downloadable and not live; the last argument false
                                // differs from the download-and-play menu entry, which passes
                                // true.
                                if (downloadQueued && queueStatus == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLive()) {
                                            owner.cacheService.startDownload(audioItem.uri, false, false);
                                        }
                                    }
                                } else if (queueStatus == CacheState.PLAYING || queueStatus == CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        owner.cacheService.setStatus(location, CacheState.STOPPED);
                                        didSomething = new Boolean(true);
                                    }
                                }
                            }
                            // The service's current item gets its live state written: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused; a stopped service leaves the mark as it is.
                            if (isCurrentItem && playingThisPlaylist) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(location, CacheState.STREAMING);
                                        didSomething= new Boolean(true);
                                    } else {
                                        owner.cacheService.setStatus(location, CacheState.PLAYING);
                                        didSomething = new Boolean(true);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(location, CacheState.PAUSED);
                                    didSomething = new Boolean(true);
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service the pass only clears downloaded flags whose files
                    // are missing, using the same rule as above.
                    size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        String location = null;
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            location = audioItem.uri;
                            if (owner.cacheService.hasItem(location)) {
                                if (owner.cacheService.getItem(location).downloaded) {
                                    if (!mediaExists || !owner.cachedFileExists(location)) {
                                        owner.cacheService.setDownloaded(location, false);
                                        didSomething = new Boolean(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The raw AsyncTask type makes the result an Object; onPostExecute casts it back to
            // Boolean.
            return didSomething;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after the background pass; a cancelled task or an unchanged
            // pass leaves the list alone, and a missing RecyclerView or adapter is skipped.
            Boolean didSomething = (Boolean)result;
            if (!isCancelled()) {
                if (didSomething) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playback service broadcasts registered in onStart and mirrors them in the list,
     * the seek bar and the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            int timeMs = 0;
            String action = intent.getAction();
            // Every broadcast is dropped while the service's playlist is not this playlist, so
            // positions and errors from other playback never reach this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // A state change rebinds every row of the list through notifyDataSetChanged.
            if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                int playerType = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is in milliseconds, defaulting to 0 when absent, and goes
                    // to the seek bar and, formatted by TimeFormatter, to the current-time view;
                    // nothing is updated unless a seek bar is set.
                    if (seekBar != null) {
                        timeMs = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(timeMs);
                        // The time view is found lazily and cached in currentTimeView, where
                        // progressUpdater and the blink timer reuse it.
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(timeMs));
                        }
                    }
                } else {
                    // An error message goes through setStatusText, which also keeps it in
                    // statusText so onSaveInstanceState carries it into a recreated activity.
                    // Other registered actions, such as TRACK_CHANGED, pass through without
                    // effect.
                    if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setStatusText(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers to the load, expand and save requests this activity
     * sends, replacing the shared playlist field when a new one is ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Starts as true so that a bound service holding no playlist counts as playing this
            // one and receives the new playlist; with no service bound the flag below stays false.
            boolean sameAsService = true;
            String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service plays this playlist is decided before the field is replaced,
                // because isSameAs compares against the old playlist object.
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        sameAsService = audioService.getPlaylist().isSameAs(playlist);
                    }
                    isPlayingThisPlaylist = sameAsService;
                }
                // Modes are read before the swap: repeat from shared preferences and shuffle from
                // getShuffleMode, and both overwrite whatever the loaded playlist carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static slot rather than the
                // intent; null there leaves the current playlist and adapter untouched.
                Playlist playlistFromService = Audio229165_PlaylistManager.getCurrentPlaylist();
                if (playlistFromService != null) {
                    playlist = playlistFromService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: syncServicePlaylist carries the service's current track into
                    // the new list before updateAdapter shows it, and savePlaylist writes the
                    // merged result back through the manager.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                return;
            } else {
                // When nothing could be loaded, the list is rebuilt from the resource arrays
                // instead, and the result comes back as PLAYLIST_EXPANDED.
                if ("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    // Handled like a load, except that nothing is saved here, because
                    // expandPlaylist already asked the manager to save after expanding, and the
                    // refresh spinner stops whether or not a playlist arrived.
                    if ("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean isPlayingThisPlaylist2 = false;
                        if (audioService != null) {
                            if (audioService.getPlaylist() != null) {
                                sameAsService = audioService.getPlaylist().isSameAs(playlist);
                            }
                            isPlayingThisPlaylist2 = sameAsService;
                        }
                        RepeatMode repeatMode2 = getRepeatMode();
                        ShuffleMode shuffleMode2 = getShuffleMode();
                        Playlist playlistFromService2 = Audio229165_PlaylistManager.getCurrentPlaylist();
                        if (playlistFromService2 != null) {
                            playlist = playlistFromService2;
                            playlist.repeatMode = repeatMode2;
                            playlist.shuffleMode = shuffleMode2;
                            syncServicePlaylist(playlist);
                            updateAdapter();
                            if (isPlayingThisPlaylist2) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 1;
                            }
                        }
                        hideRefreshProgress();
                    } else {
                        // Only the ERROR action gets past this test; PLAYLIST_SAVED needs no
                        // reaction.
                        if (!"com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                                && "com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String status = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
                            if (status != null) {
                                // PlaylistStatus.valueOf throws IllegalArgumentException for a
                                // status name it does not know. Of the error states, only
                                // ERROR_EXPANDING changes the screen, by stopping the spinner
                                // started in expandPlaylist.
                                switch (PlaylistStatus.valueOf(status)) {
                                    case ERROR_SAVING:
                                    case ERROR_LOADING:
                                        break;
                                    case ERROR_EXPANDING:
                                        hideRefreshProgress();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Item whose details the track-info progress dialog is fetching; onSaveInstanceState stores it
     * under GettingTrackInfo so onCreate can restore it, and showTrackInfo and the result
     * callbacks clear it.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for the track-info dialog, kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata request failed with status -3 or -1; hasNewError
     * compares against it so that stream is not queried again. volatile makes a write from one
     * thread visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * The info dialog's contents live in fields rather than in its views, so onPrepareDialog can
     * refill the reused dialog and onSaveInstanceState can carry them across a recreation;
     * infoScrollY is the description's scroll offset.
     */
    int infoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * These codes serve as the stored permissionRequestType, as the requestCode given to
     * requestPermissions and as the cases of onRequestPermissionsResult; handleSaveRequest maps
     * them to sound types 1, 2 and 4.
     */
    private static final int REQUEST_CHECK_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CHECK_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CHECK_ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Passed to the cache service's requestLoad as soon as that service connects.
     */
    private static final String CACHE_FILENAME = "Audio229165_cache.dat";
    /**
     * One name is shared by the load, save and expand requests, so all three act on the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio229165_playlist.json";
    /**
     * Asset folder of the embedded tracks; it becomes the playlist's folder, and asset paths are
     * built as this folder, a slash and the item's uri.
     */
    private static final String PLAYLIST_EMBEDDED_PATH = "Audio229165/playlist_711100_617121_229165";

    /**
     * Ids of the two managed dialogs created in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog is removed before the info dialog is shown.
     */
    private static final int TID_GETTING_TRACK_INFO = 3;
    private static final int TID_SHOW_TRACK_INFO = 2;

    /**
     * The group id selects the action and each entry's item id is the track position, so
     * onContextItemSelected recovers both. onCreateItemContextMenu adds the first four groups; the
     * handler also accepts the others.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY_ONE = 14;
    private static final int MENU_GROUP_PLAY_FROM_ONE = 15;
    private static final int MENU_GROUP_PAUSE_CURRENT = 16;
    private static final int MENU_GROUP_STOP_CURRENT = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE_CACHED = 19;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static ParentChecker parentHelper;
    private static boolean defaultEnabled;

    private int unsetPositionA;
    private int unsetPositionB;
    /**
     * True only when onCreate ran without saved state; the first of onServiceConnected and
     * updateAdapter to see both a playlist and a bound service plays the start-up track and clears
     * it.
     */
    private boolean initialLoad;
    /**
     * Set when the framework retains state for a configuration change, so onDestroy leaves
     * playback running; onPause resets it on every pause, before the framework can set it again.
     */
    private boolean retainingInstance;
    /**
     * serviceBound tracks a live connection and serviceBindRequested a bind already under way;
     * onStart binds only when both are false, and onStop resets both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareMenu;
    /**
     * refreshSpinning records a spinner requested while no refresh menu item existed, so
     * onCreateOptionsMenu can start it later; needRefreshAction decides whether that menu item is
     * kept at all.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it switches
     * onCreate, onRestart and onStop between the manager path and a directly built list.
     */
    private boolean playlistExpandable;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppIndex; the share text uses it to look
     * up the app name.
     */
    int iconResId;
    private Toast toast;
    boolean showingTrackInfo;
    private boolean titleBlinkVisible;
    private PlayerType playerType;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistLoader pendingService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track and request type of a permission or settings flow under way; -1 in either means none,
     * and the dialogs and result handlers reset both when the flow ends.
     */
    private int pendingTrackIndex;
    /**
     * Refresh menu item, or null when the menu has none; showRefreshProgress and
     * hideRefreshProgress act on it directly.
     */
    private MenuItem refreshItem;
    private int permissionRequestType;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list; PlaylistManagerReceiver replaces it, and after
     * onServiceConnected it can be the very object the service plays, so an index change made here
     * moves the service's list too.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Created in the constructor on the main thread that builds the activity, so posted runnables
     * run there; showTrackInfo and the info callbacks use it to reach that thread.
     */
    private final Handler handler;
    /**
     * Display rotation seen in onCreate; onPause compares it with the current rotation to tell a
     * rotation from leaving the screen.
     */
    private int lastRotation;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private String statusText;

    static {
        defaultEnabled = true;
        parentHelper = new ParentChecker();
    }

    /**
     * Connection for the playback service bound in onStart and playTrackAt.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object itself, so the calls below go
            // straight to it rather than through intents.
            audioService = ((AudioService)(((ServiceBinder) binder).serviceRef.get()));
            serviceBound = true;
            // Nothing is synchronised before a playlist exists; once one arrives,
            // syncServicePlaylist hands it over.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    // A service list that is non-empty and isSameAs this playlist is adopted, so
                    // both share one object and one current index; an empty or missing list
                    // receives this playlist instead; a different non-empty list is left as it is.
                    if ((playlist != null) && !(playlist.size() == 0)) {
                        if (Audio229165.this.playlist.isSameAs(playlist)) {
                            Audio229165.this.playlist = playlist;
                            audioService.playerType = 1;
                            // Auto-play is switched off every time this screen hands tracks to
                            // the service, so a new list does not start playing by itself.
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(Audio229165.this.playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    }
                    // The first bind after a fresh start plays track 0 once, if the service is
                    // stopped or paused on some other playlist. initialLoad is then cleared, so
                    // rebinding does not replay it.
                    if(initialLoad) {
                        boolean sameService = Audio229165.this.playlist.isSameAs(audioService.getPlaylist());
                        if(audioService.isStopped()) {
                            playTrackAt(0);
                        } else {
                            if (audioService.isPaused()) {
                                if(!(sameService)) {
                                    playTrackAt(0);
                                }
                            }
                        }
                        initialLoad = false;
                    }
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache records are loaded from CACHE_FILENAME as soon as the cache service
            // connects.
            cacheService = ((AudioCacheService)(((ServiceBinder) binder).serviceRef.get()));
            cacheBound = true;
            cacheService.requestLoad(CACHE_FILENAME);
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingService = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, applying the flag before
     * inverting it: starting from false, the first run hides the view and the second shows it.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label, then reposts itself every
     * 1000 ms while the service plays, so the loop stops by itself once playback stops. A position
     * of -1 resets the label to 0:00, and without a seek bar nothing runs or reposts.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            int position = -1;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }

        }
    };

    /**
     * Defaults: the ringtone, notification and alarm entries are offered and sharing is not, -1
     * marks no permission request and no icon index yet, and playerType is STREAM until onStart
     * reads the preference.
     */
    public Audio229165() {
        super();
        this.iconResId = -1;
        this.unsetPositionA = -536870913;
        this.unsetPositionB = -536870913;
        this.permissionRequestType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.showRingtoneOption = true;
        this.showNotificationOption = true;
        this.showAlarmOption = true;
        this.showShareOption = false;
        this.showShareMenu = false;
        this.titleBlinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
    }

    /**
     * Builds the share text for one item. Non-empty artist, album and year follow the title in
     * parentheses, joined by commas: title Wolf, artist Ann and year 1999 give Wolf (Ann, 1999). A
     * remote item's uri is appended after a space; without a title the uri alone is used, and a
     * null item gives an empty core. The core is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String pref = "";
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    pref = title + " (";
                    if (hasArtist) {
                        pref = pref + artist;
                        if (hasAlbum) {
                            pref = pref + ", " + album;
                        }
                        if (hasYear) {
                            pref = pref + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            pref = pref + album;
                            if (hasYear) {
                                pref = pref + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                pref = pref + year;
                            }
                        }
                    }
                    pref = pref + ")";
                    title = pref;
                }
                pref = title;
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    pref = title + item.uri;
                }
                nowPlayingText = pref;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request first so the asynchronous permission answer can find it. With
     * WRITE_EXTERNAL_STORAGE granted it acts at once, mapping request 1, 2, 3 to sound types 1, 2,
     * 4, and clears the request; otherwise it shows the rationale dialog when the system asks for
     * one, or requests the permission directly with the request type as code.
     */
    private void handleSaveRequest(int eventType, int trackIndex) {
        this.permissionRequestType = eventType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (eventType) {
                case REQUEST_CHECK_RINGTONE_PERMISSION:
                    setAsRingtoneOrSound(trackIndex, 1);
                    break;
                case REQUEST_CHECK_NOTIFICATION_PERMISSION:
                    setAsRingtoneOrSound(trackIndex, 2);
                    break;
                case REQUEST_CHECK_ALARM_PERMISSION:
                    setAsRingtoneOrSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            this.permissionRequestType = -1;
            this.pendingTrackIndex = -1;
            return;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      public final void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  permissionRequestType = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The stored type becomes the request code, so
                                                  // onRequestPermissionsResult routes the answer back
                                                  // to the same sound type.
                                                  ActivityCompat.requestPermissions(Audio229165.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestType);
                                                  break;
                                              default:
                                                  permissionRequestType = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      public final void onCancel(DialogInterface dialog) {
                                          permissionRequestType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, eventType);
            }
        }
    }

    /**
     * Called from the stream metadata callbacks with the item and its metadata. Task and item are
     * cleared at once, so a state save no longer records a pending fetch, and all dialog work is
     * posted to the handler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(TID_GETTING_TRACK_INFO);
                    // Null metadata or the TrackMetadata.empty() instance, compared by identity,
                    // leaves only the title; otherwise the song title and a block of listener and
                    // bitrate lines are built.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String shoutcastText = "";
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is placed under the track title, separated by a
                        // blank line.
                        if (metadata.getSongTitle().length() > 0)  {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online.
                        if (metadata.status != 0) {
                            shoutcastText = getString(R.string.metadata_status_online);
                        } else {
                            shoutcastText = getString(R.string.metadata_status_offline);
                        }
                        // Each figure goes through a format string and sits on its own line, using
                        // the platform line separator.
                        shoutcastText += newLine + getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners});
                        shoutcastText += newLine + getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners});
                        shoutcastText += newLine + getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners});
                        shoutcastText += newLine + getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked for streams, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing the info dialog after removing the progress one lets onPrepareDialog
                    // fill it from the fields just set.
                    showDialog(TID_SHOW_TRACK_INFO);
                    hasNewError(item.uri);
                }
            });
        }
    }

    /**
     * True when the url differs from lastBadHtml, false for null or for a repeat: with lastBadHtml
     * holding uri u, hasNewError(u) is false and onPrepareDialog skips the network request for u.
     */
    private boolean hasNewError(String url) {
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * False when the cache service is unbound or the location is null or empty; otherwise it
     * checks the path the cache service gives for that uri.
     */
    private boolean cachedFileExists(String location) {
        return (cacheService != null) && (location != null) && (location.length() > 0)
                && new File(cacheService.getFilePath(location)).exists();
    }

    /**
     * Writing system settings needs a separate grant only from API 23 on; earlier versions are
     * treated as always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * After a confirmation, opens the system write-settings screen for this app; the result comes
     * back in onActivityResult under REQUEST_CODE_MANAGE_WRITE_SETTINGS, which resumes the stored
     * request.
     */
    private void requestWriteSettingsPermission(int eventType, int trackIndex) {
        this.permissionRequestType = eventType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              public final void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          permissionRequestType = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                                          startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                                          break;
                                      default:
                                          permissionRequestType = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              public final void onCancel(DialogInterface dialog) {
                                  permissionRequestType = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * One listener serves both buttons, so callers must switch on which; a back press or outside
     * tap calls the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickHandler, final DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(message)
               .setPositiveButton(R.string.confirm_ok_button, clickHandler)
               .setNegativeButton(R.string.confirm_cancel_button, clickHandler)
               .setOnCancelListener(cancelHandler)
               .create();
        dialog.show();
    }

    /**
     * Only a reported PHONE_TYPE_NONE counts as no phone; a null TelephonyManager is treated as
     * having one. The answer hides and refuses the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            return false;
        } else {
            return true;
        }
    }

    private String getAnalyticsEventName() {
        String className = "Soundboard";
        String eventName = className.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view, looked up
     * lazily; playTrackAt and onStop drop the cached view so the next call looks it up again.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Sets the playlist's current index, then starts the service with a play intent carrying the
     * position. Nothing is sent unless the adapter has an item at that position and the service
     * reference exists. A started service keeps running after an unbind, and the bind that follows
     * is made only when no connection is live.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                // Action and target class come from the service object, so the intent reaches
                // whichever service class is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, 1);
                }
            }
        }
    }

    /**
     * eventType is 1, 2 or 4, the codes getRingtoneTypeName names. SetRingtoneService does the
     * work from the item, the playlist folder and the type; this method only screens out unmounted
     * storage, bad indexes, live streams and a ringtone on a device without phone service.
     */
    private void setAsRingtoneOrSound(int position, int eventType) {
        String state = Environment.getExternalStorageState();
        if(!(Environment.MEDIA_MOUNTED.equals(state))) {
            String description = getRingtoneTypeName(eventType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{description}), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist != null) {
            boolean exactIndex = false;
            AudioItem item = null;
            exactIndex = playlist.isValidIndex(position);
            if(exactIndex) {
                item = playlist.getItem(position);
            }
            if(item != null) {
                if(!(item.type.isLive())) {
                    // Only the ringtone needs a phone; notification and alarm sounds pass even
                    // with no phone service.
                    if((hasPhoneService()) || !(eventType == 1)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", eventType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(eventType)}), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than 1, 2 or 4 throws IllegalArgumentException, so callers must pass one of
     * the three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A playlist carrying
     * folder, source, modes and class name is placed in the manager's static slot before
     * startService, and the arrays travel as resource ids. The manager is asked to save
     * afterwards, and PLAYLIST_EXPANDED or ERROR later stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio229165_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_EMBEDDED_PATH;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist expanded = expander.build();
        Audio229165_PlaylistManager.setCurrentPlaylist(expanded);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229165_track_files);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229165_track_titles);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229165_track_descriptions);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229165_track_types);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. Callers assign the playlist field
        // before calling, so the equality test below compares the service's list with the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not equal the activity's own, the service's
                // current index is translated into the new playlist. A service playing an
                // unrelated playlist is left alone, and nothing is pushed.
                if (!oldPlaylist.equals((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the service's current
                    // item. Otherwise the item is searched by identity, then by uri, and an
                    // index of -1 leaves the new playlist's current index unchanged.
                    if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // Examples: an old index 3 still on the service's current item carries over as
                    // 3; an old index of -1 with that item at 5 in the new list gives 5; an item
                    // found nowhere leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the method gets this
                // far with a service list, even an equal one.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no list at all simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Creates the adapter on first use with this activity as its listeners, or swaps the playlist
     * into the existing adapter, then scrolls to the row saved by saveListIndex under listIndex.
     */
    private void updateAdapter() {
        SharedPreferences prefs = null;
        int index = 0;
        if (recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio229165);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // The start-up playback below needs a fresh start, a playlist and a bound service;
        // onServiceConnected applies the same rule, and whichever gets there first clears
        // initialLoad.
        if(!(initialLoad) || (playlist == null) || (audioService == null)) {
            return;
        }
        boolean sameService = playlist.isSameAs(audioService.getPlaylist());
        if(audioService.isStopped()) {
            index = 0;
            playTrackAt(index);
        } else {
            if (audioService.isPaused()) {
                if(!(sameService)) {
                    index = 0;
                    playTrackAt(index);
                }
            }
        }
        initialLoad = false;
    }

    /**
     * Repeat mode persists in the shared preferences written by setRepeatMode, defaulting to OFF.
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            RepeatMode defaultMode = RepeatMode.OFF;
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultMode.name()));
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if(audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * The mode is set to SEQUENTIAL up front, so every call returns SEQUENTIAL and playlists built
     * here start sequential.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        mode = ShuffleMode.SEQUENTIAL;
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if(audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row so updateAdapter can scroll back to it; -1, meaning no row
     * is fully visible, is stored as 0. commit writes synchronously.
     */
    private void saveListIndex() {
        int index;
        SharedPreferences prefs;
        if(layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when service and playlist both exist and the service's list isSameAs this one; the
     * prev and next buttons and AudioServiceReceiver use it to decide whether the service is
     * involved.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if(audioService != null) {
            if(playlist != null) {
                if(playlist.isSameAs(audioService.getPlaylist())) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    /**
     * Expands the refresh item's action view when the menu already exists and clears the flag;
     * before that, refreshSpinning stays true so onCreateOptionsMenu starts the spinner once the
     * item exists.
     */
    private void showRefreshProgress() {
        boolean startProgress = true;
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        refreshSpinning = startProgress;
    }

    private void hideRefreshProgress() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Asks the playlist manager to read PLAYLIST_FILENAME, forwarding maxAgeMillis as
     * MAX_AGE_MILLISECS: 86400000 ms (24 hours) from onCreate and onRestart, 0 when a track-info
     * dialog is being restored. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.action.LOAD", null, this, Audio229165_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static slot and the intent only names the file,
     * so the slot must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.action.SAVE", null, this, Audio229165_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio229165_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other row starts playing at once.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
        return;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio229165_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        String className = "Soundboard";
        return className;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens come from the activity_000_classes array.
     */
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        boolean reachable = parentHelper.isReachable(this, "material");
        return reachable;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: with the grant now present and a request pending, it
     * continues into handleSaveRequest, which may still ask for storage access. Example: choosing
     * the alarm entry on row 4 without the grant runs requestWriteSettingsPermission(3, 4), the
     * settings screen, this method, handleSaveRequest(3, 4) and finally setAsRingtoneOrSound(4,
     * 4).
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if((permissionRequestType != -1) && (pendingTrackIndex != -1)) {
                    handleSaveRequest(permissionRequestType, pendingTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id; a null view is ignored.
     */
    public void onClick(View view) {
        Intent intent = null;
        if(view == null) {
            return;
        }
        int id = view.getId();
        // Play pushes this playlist to the service and starts its current index, or 0 without a
        // playlist, so pressing play here moves the service off any other list.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if(playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                startService(intent);
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        } else {
            if(id == R.id.pause) {
                if(audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else {
                if(id == R.id.stop) {
                    if(audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    // When the service is on another list, prev and next only move this playlist's
                    // own cursor and redraw the rows; nothing starts playing.
                    if(id == R.id.prev) {
                        if(isPlayingThisPlaylist()) {
                            intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                            startService(intent);
                        } else {
                            boolean advancing = false;
                            if(playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if(id == R.id.next) {
                            if(isPlayingThisPlaylist()) {
                                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(intent);
                            } else {
                                boolean advancing = false;
                                if(playlist != null) {
                                    advancing = playlist.advance(AdvanceMode.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if(id == R.id.indicator_shuffle) {
                                ShuffleMode mode = null;
                                ShuffleMode currentMode = getShuffleMode();
                                if(currentMode == ShuffleMode.SEQUENTIAL) {
                                    mode = ShuffleMode.SHUFFLE;
                                    String message = getString(R.string.audio_shuffle_is_on);
                                } else {
                                    mode = ShuffleMode.SEQUENTIAL;
                                    String message = getString(R.string.audio_shuffle_is_off);
                                }
                            } else {
                                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                                // toast naming the new mode.
                                if(id == R.id.indicator_repeat) {
                                    String message = null;
                                    RepeatMode mode = null;
                                    RepeatMode currentMode = getRepeatMode();
                                    switch(currentMode) {
                                        case OFF:
                                            mode = RepeatMode.ONE_TRACK;
                                            message = getString(R.string.repeating_current_song);
                                            setRepeatMode(mode, message);
                                            break;
                                        case ONE_TRACK:
                                            mode = RepeatMode.ALL_TRACKS;
                                            message = getString(R.string.repeating_all_songs);
                                            setRepeatMode(mode, message);
                                            break;
                                        case ALL_TRACKS:
                                            mode = RepeatMode.OFF;
                                            message = getString(R.string.repeat_is_off);
                                            setRepeatMode(mode, message);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action, as set in
     * onCreateItemContextMenu. The three sound entries go through canWriteSettings: with the grant
     * they go straight to the storage check, without it to the settings screen first.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = -1;
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }
        menuItemIndex = item.getGroupId();
        switch(menuItemIndex) {
            case MENU_GROUP_RINGTONE:
                if(showRingtoneOption) {
                    if(canWriteSettings()) {
                        handleSaveRequest(REQUEST_CHECK_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CHECK_RINGTONE_PERMISSION, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if(showNotificationOption) {
                    if(canWriteSettings()) {
                        handleSaveRequest(REQUEST_CHECK_NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CHECK_NOTIFICATION_PERMISSION, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if(showAlarmOption) {
                    if(canWriteSettings()) {
                        handleSaveRequest(REQUEST_CHECK_ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CHECK_ALARM_PERMISSION, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if(showShareOption) {
                    String message = null;
                    Intent intent = null;
                    // Share builds text for that row and starts a plain-text SEND intent; a
                    // missing playlist or item gives a toast and no intent.
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if(item2 != null) {
                            message = buildNowPlayingText(item2);
                            if(message.length() == 0) {
                                message = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, iconResId)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Both play entries behave the same, starting playback at the row.
            case MENU_GROUP_PLAY_ONE:
            case MENU_GROUP_PLAY_FROM_ONE:
                playTrackAt(position);
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current item of the playlist the service
            // plays.
            case MENU_GROUP_PAUSE_CURRENT:
                if((audioService != null) && (playlist != null)) {
                    if((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                         audioService.playerType = 1;
                         audioService.setAutoPlay(false);
                         Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                         startService(intent2);
                    }
                }
                break;
            case MENU_GROUP_STOP_CURRENT:
                if((audioService != null) && (playlist != null)) {
                    if((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                         audioService.playerType = 1;
                         audioService.setAutoPlay(false);
                         Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                         startService(intent2);
                    }
                }
                break;
            // For the service's current row this seeks to 0 and calls setSize with 0 on the cache
            // record; for any other row only the cache call is made, and only with the cache
            // service bound. The list is redrawn when either happened.
            case MENU_GROUP_REWIND:
                if((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if(cacheService != null) {
                        cacheService.setSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // With the cache service bound, startDownload is called with the last argument true;
            // unbound, a DOWNLOAD intent with AUTOPLAY true starts AudioCacheService instead. Live
            // or non-downloadable items are ignored.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if(playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if(item2 != null) {
                        if(item2.isDownloadable()) {
                            if(!(item2.type.isLive())) {
                                if(cacheService != null) {
                                    cacheService.startDownload(item2.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if(playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if(item2 != null) {
                        if(item2.isDownloadable()) {
                            if(!(item2.type.isLive())) {
                                if(cacheService != null) {
                                    cacheService.startDownload(item2.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;
            // Removal calls cancelDownload and needs a bound cache service; unlike download and
            // delete there is no intent fallback.
            case MENU_GROUP_REMOVE_FROM_CACHE:
                if((playlist != null) && (cacheService != null)) {
                    AudioItem item2 = playlist.getItem(position);
                    if(item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case MENU_GROUP_DELETE_CACHED:
                if(playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if(item2 != null) {
                        if(cacheService != null) {
                            cacheService.deleteItem(item2.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Only the item is recorded and the progress dialog shown; the fetch itself starts in
            // onPrepareDialog for that dialog.
            case MENU_GROUP_INFO:
                if(playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if(item2 != null) {
                        item2.type.isLive();
                        pendingItem = item2;
                        showDialog(TID_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group reports the event consumed, even when its conditions stopped the
        // action.
        return true;
    }

    /**
     * The recycler and layout manager are set before any playlist is built, because updateAdapter
     * needs them. Saved state restores the info fields and menu flags, and initialLoad is true
     * only without it. If the manager is idle, an expandable list is requested from it and any
     * other list is built from the resource arrays and shown at once; if the manager is busy, its
     * broadcast delivers the list.
     */
    public void onCreate(Bundle savedInstanceState) {
        boolean z = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio229165_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (iconResId == -1) {
            iconResId = AppUtils.getAppIndex(this);
        }
        boolean gettingInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // LastBad7Html and the other keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        if(savedInstanceState != null) {
            z = false;
        } else {
            z = true;
        }
        initialLoad = z;
        boolean playlistLoading = false;
        playlistLoading = Audio229165_PlaylistManager.isLoadingOrExpanding(this);
        if(!(playlistLoading)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio229165_track_types, R.array.Audio229165_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;
                // A restored info dialog or fetch asks for age 0 instead of the 24 hours used
                // otherwise.
                if((showingTrackInfo) || (gettingInfo)) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_EMBEDDED_PATH;
                expander = expander.withResources(this, R.array.Audio229165_track_files, R.array.Audio229165_track_titles, R.array.Audio229165_track_descriptions, R.array.Audio229165_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the flags; a restored
            // instance keeps those from the bundle. The spinner is shown only while expanding, not
            // while loading.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio229165_track_types, R.array.Audio229165_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio229165_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The rotation recorded here is what onPause compares against.
        if(display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once and reused until removeDialog, and onPrepareDialog fills
     * them on each showing. Done and cancel on the info dialog clear showingTrackInfo so a later
     * save no longer restores it.
     */
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case TID_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                Dialog dialog = builder.setTitle(R.string.Audio229165_activity_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;

            case TID_GETTING_TRACK_INFO:
                Dialog progressDialog;
                ProgressDialog progress = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next info request builds a fresh one; with no task running, the cancel
                // does nothing more.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TID_GETTING_TRACK_INFO);
                        }
                    }
                });
                progressDialog = progress;
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * View of the last created info dialog, read by onPrepareDialog to fill it and by
     * onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;

    /**
     * The share item is kept as an always-visible action only when showShareMenu is set, and
     * refresh only when needRefreshAction is; a spinner requested before the menu existed is
     * started here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if(showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The banner is loaded again when the base class signals a delayed ad load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Playback is stopped unless the activity is being recreated for a configuration change, and
     * any info fetch is cancelled; audioService is cleared only here.
     */
    protected void onDestroy() {
        super.onDestroy();
        if(audioService != null) {
            boolean playing = false;
            if(!(retainingInstance)) {
                playing = audioService.isPlaying();
                if(playing) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        int id = item.getItemId();
        switch(id) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                break;
            }
            // The repeat entries need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    itemHandled = true;
                }
                break;
            // Refresh saves the scroll position first so the rebuilt list can return to it, then
            // expands the playlist from resources again.
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            }
            case R.id.share: {
                String message = "";
                Intent shareIntent = null;
                // When the service has no track, the share text describes this playlist's current
                // track. While it has one, it uses the service's now-playing text, skipping the
                // "no track" placeholder, and appends the uri of a remote item.
                if((audioService == null) || !(audioService.hasTrack())) {
                    if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem item2 = playlist.getCurrentItem();
                        message = buildNowPlayingText(item2);
                    }
                } else {
                    String serviceTitle = audioService.getNowPlayingText();
                    if((serviceTitle != null) && (serviceTitle.length() > 0)) {
                        String noTrackMessage = getString(R.string.no_track);
                        boolean isNoTrackMessage = serviceTitle.equals(noTrackMessage);
                        if(!(isNoTrackMessage)) {
                            message = getString(R.string.listening_to, new Object[]{serviceTitle});
                        }
                    }
                    AudioItem item3 = audioService.getCurrentItem();
                    if(item3 != null) {
                        boolean isServiceItemUrl = item3.isRemote();
                        if(isServiceItemUrl) {
                            if(message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + item3.uri;
                        }
                    }
                }
                // With no text at all, the app name fills the listening_to string.
                if(message.length() == 0) {
                    message = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, iconResId)});
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            }
            default:
                break;
        }
        return itemHandled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * While the service plays, a pause at the same display rotation as in onCreate counts as
     * leaving and stops playback; a different rotation means recreation, and playback continues.
     * Example: created at rotation 0 and paused at 0 stops; paused at 1 after rotating keeps
     * playing.
     */
    protected void onPause() {
        super.onPause();
        if(audioService != null) {
            boolean playing = false;
            playing = audioService.isPlaying();
            if(playing) {
                WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                int rotation = -1;
                Display display = windowManager.getDefaultDisplay();
                if(display != null) {
                    rotation = display.getRotation();
                    if(lastRotation == rotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        // retainingInstance is reset on every pause, so only a retain after this pause protects
        // playback in onDestroy.
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section shows its text, or is hidden with its heading and divider
     * when the text is empty; an empty title falls back to track_has_no_title. For the progress
     * dialog, this is where the fetch starts.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == TID_SHOW_TRACK_INFO) {
            if((showingTrackInfo) && (trackInfoView != null)) {
                String title = null;
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    title = trackInfoTitle;
                    if((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                String artist = null;
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                artist = trackInfoArtist;
                if((artist != null) && (artist.length() > 0)) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                String album = null;
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                album = trackInfoAlbum;
                if((album != null) && (album.length() > 0)) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumView != null) {
                        albumView.setText(album);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                String year = null;
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                year = trackInfoYear;
                if((year != null) && (year.length() > 0)) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearView != null) {
                        yearView.setText(year);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                String shoutcast = null;
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                shoutcast = trackInfoShoutcast;
                if((shoutcast != null) && (shoutcast.length() > 0)) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastView != null) {
                        shoutcastView.setText(shoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                String description = trackInfoDescription;
                if((description != null) && (description.length() > 0)) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionView != null) {
                        descriptionView.setText(description);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable so it runs after the new
                        // description has been laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post (new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Live items ask MetadataTask for stream metadata unless their uri equals lastBadHtml,
            // in which case the info dialog is shown without a request. onError records the uri
            // for status -3 or -1, so a repeat request for that stream skips the network.
            if(id == TID_GETTING_TRACK_INFO) {
                final AudioItem item = pendingItem;
                if(item != null) {
                    if(item.type.isLive()) {
                        if (hasNewError(item.uri)) {
                            pendingItem = item;
                            MetadataTask.MetadataCallback metadataCallback = new MetadataTask.MetadataCallback() {
                                public void onMetadata(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                public void onError(final String url, final int status) {
                                    if ((status == -3) || (status == -1)) {
                                        lastBadHtml = url;
                                    }
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            };

                            MetadataTask metadataTask = new MetadataTask(metadataCallback);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Other items read artist, album and year through AssetInfoTask for
                        // bundled files or RemoteInfoTask otherwise; both report to the same
                        // callback, which shows the info dialog.
                        pendingItem = item;
                        TrackInfoCallback infoNotify = new TrackInfoCallback() {
                            public final void onTrackInfo(TrackInfo info) {
                                removeDialog(TID_GETTING_TRACK_INFO);
                                pendingItem = null;
                                trackInfoTitle = item.title;
                                if(info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                infoScrollY = 0;
                                showingTrackInfo = true;
                                infoTask = null;
                                showDialog(TID_SHOW_TRACK_INFO);
                            }
                        };

                        if(item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoNotify);
                            infoTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder f and uri a.mp3 open f/a.mp3; a null or empty
                                // folder opens the uri as it is.
                                if ((folder != null) && !("".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(TID_GETTING_TRACK_INFO);
                                            pendingItem = null;
                                            infoTask = null;
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            infoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TID_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoNotify);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(TID_GETTING_TRACK_INFO);
                            Toast.makeText(Audio229165.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the repeat submenu entry matching the stored mode each time the menu is prepared.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean selectMenuItem = false;
        MenuItem item = menu.findItem(R.id.repeat_mode);
        int itemId = -1;
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if(item != null) {
                    selectMenuItem = true;
                    item.setChecked(selectMenuItem);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes by the request code set in handleSaveRequest; an empty grantResults array counts as a
     * denial. The pending request is cleared afterwards for every code.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_CHECK_RINGTONE_PERMISSION:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;
            case REQUEST_CHECK_NOTIFICATION_PERMISSION:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;
            case REQUEST_CHECK_ALARM_PERMISSION:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react: the ad is refreshed, and the manager's last status decides
     * between expanding again after EXPANDED and reloading with the 24-hour age after SAVED.
     */
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio229165_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Called by the framework when the activity is recreated for a configuration change, after
     * onStop; the flag set here keeps onDestroy from stopping playback.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is taken from its view only while it is showing; the other
     * values are written as they stand, under keys that must match those read in onCreate.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds SoundboardService with BIND_AUTO_CREATE, which creates it if needed, unless a
     * connection or bind is already in place, and registers the three receivers, each once. onStop
     * undoes each step, so broadcasts are handled only while the activity is started.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!(serviceBound)) {
            if(!(serviceBindRequested)) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START", null, this, SoundboardService.class);
                intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(!(audioReceiver == null)) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(!(setRingtoneReceiver == null)) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229165.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(!(playlistReceiver == null)) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart: an expandable playlist is saved unless the manager is already saving or
     * expanding, the cache pass is cancelled, the service is unbound and the receivers
     * unregistered. audioService keeps its reference after the unbind until onDestroy clears it.
     */
    protected void onStop() {
        super.onStop();
        if(playlistExpandable) {
            if(!(Audio229165_PlaylistManager.isSavingOrExpanding(this))) {
                savePlaylist();
            }
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A dominant colour of -1 leaves the stored toolbar colour unchanged.
     */
    protected void onToolbarSwatchReady(int dominantColor, int mutedSwatchIndex) {
        if(dominantColor != -1) {
            toolbarColor = dominantColor;
        }
    }

    /**
     * Called when the user leaves by choice, such as pressing Home; playback stops there unless
     * the activity is being retained.
     */
    protected void onUserLeaveHint() {
        if(audioService != null) {
            boolean playing = false;
            if(!(retainingInstance)) {
                playing = audioService.isPlaying();
                if(playing) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    /**
     * Supplies the audio_main layout when the base class asks for content.
     */
    protected void setContentView() {
        Audio229165.this.setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the service and the playlist, stores it where getRepeatMode reads it,
     * then shows the message. One Toast is reused, so quick repeated taps replace its text instead
     * of queuing new toasts.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if((message != null) && (message.length() > 0)) {
            if((message != null) && (message.length() > 0)) {
                if(toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if(toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

}

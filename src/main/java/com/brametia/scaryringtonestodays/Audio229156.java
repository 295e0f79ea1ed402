/*
 * Shows a soundboard screen: a RecyclerView of audio tracks that the user can play through a bound
 * playback service, step through, set to repeat, share, or set as ringtone, notification or alarm
 * sound. The playlist is either built at once from resource arrays or loaded and expanded by a
 * separate playlist manager service, whose results arrive as broadcasts handled by
 * PlaylistManagerReceiver and are then pushed into both the adapter and the playback service. The
 * playlist and audioService fields are the shared state that onServiceConnected, the receivers,
 * refreshList and the click handlers reconcile, mostly through Playlist.isSameAs. Receivers and
 * the service binding are set up in onStart and torn down in onStop. Track info and pending
 * permission requests live in fields so their multi-step dialogs and async tasks can finish later,
 * and the track info fields survive recreation through the saved-state bundle.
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
import com.brametia.scaryringtonestodays.MetadataTask.MetadataCallback;
import com.brametia.scaryringtonestodays.Playlist.AdvanceMode;
import com.brametia.scaryringtonestodays.Playlist.PlaylistSource;
import com.brametia.scaryringtonestodays.Playlist.RepeatMode;
import com.brametia.scaryringtonestodays.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click listener and as the adapter's row click and context-menu listener, so a
 * row tap lands in onItemClick and a long press in onCreateItemContextMenu, both keyed by the
 * row's position in playlist.
 */
public class Audio229156 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    ///////////////////////////////////////////////////////////////////////////
    // Parent checker
    ///////////////////////////////////////////////////////////////////////////
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // Delegates to the one static checker shared by every instance of this activity, passing
        // the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Toolbar
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Instance variables
    ///////////////////////////////////////////////////////////////////////////

    private static boolean isFirstRun = true;

    /**
     * Named preferences file that holds the repeat mode; the list scroll index is kept separately
     * in the activity's own getPreferences file.
     */
    private static final String PREFS_NAME = "com.brametia.scaryringtonestodays.SoundBoardActivity";
    /**
     * Key for the first fully visible row, written by saveScrollPosition and read back by
     * refreshList.
     */
    private static final String KEY_PREFS_LIST_INDEX = "listIndex";
    /**
     * Stores RepeatMode.name(), so renaming an enum constant makes getRepeatMode's valueOf throw
     * on values already saved.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult and kept
     * apart from the PLAY_REQUEST_* values, which serve as runtime-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private static final int DIALOG_PROGRESS = 3;  // get track info progress dialog
    private static final int DIALOG_TRACK_INFO = 2;  // get track info dialog
    /**
     * These three codes double as runtime-permission request codes and as action selectors;
     * checkStoragePermissionAndSave and onRequestPermissionsResult map 1, 2 and 3 to ringtone
     * types 1, 2 and 4.
     */
    private static final int PLAY_REQUEST_RINGTONE = 1;
    private static final int PLAY_REQUEST_NOTIFICATION = 2;
    private static final int PLAY_REQUEST_ALARM = 3;

    /**
     * -1 means no pending request. This pair carries the chosen action and row across the settings
     * screen, the rationale dialog and the permission result, and each exit path resets both to
     * -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so quickly repeated mode changes replace the shown text
     * instead of stacking new toasts.
     */
    private Toast toast = null;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is set before bindService so
     * onStart does not bind a second time while a connection is pending. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    /**
     * Feature switches read by both onCreateItemContextMenu and onContextItemSelected; the
     * ringtone entry additionally needs isPhone() when the menu is built.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    private CacheSyncTask cacheSyncTask;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingTask;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * True only on a fresh start with no saved state. Cleared by whichever of refreshList or
     * onServiceConnected first runs with both a playlist and a bound service.
     */
    private boolean autoPlayPending;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu exists; onCreateOptionsMenu replays
     * it through startProgress once the refresh item is found.
     */
    private boolean showProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set from Playlist.isExpandable; when true the list comes from the playlist manager, is saved
     * in onStop and has its manager status re-checked in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * The item whose info the progress dialog is fetching. onPrepareDialog for DIALOG_PROGRESS
     * starts a task only when this is non-null, and it is parcelled into the saved state so a
     * fetch can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text recorded from a failed metadata request; isDifferentFromLastBad compares a live item's
     * URI against it, and a match skips the network request and shows empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause; while true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean isRetaining;

    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; the dialog
     * code uses it to defer removeDialog and showDialog until the current call returns.
     */
    private final Handler handler = new Handler();

    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;

    /**
     * Snapshot shown by the track info dialog: onPrepareDialog renders these fields only while
     * showingTrackInfo is true, and each value is round-tripped through the saved-state bundle so
     * the dialog can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and replayed
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Display rotation at creation; onPause compares against it so playback stops on a plain pause
     * but continues when the pause comes from rotating the screen.
     */
    private int lastRotation = -1;

    /**
     * Last error or status shown in the title view, saved in the bundle and re-applied in
     * onCreate.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 marks it unset; onCreate fills it once from AppUtils.getAppIndex, and it is later passed
     * to AppUtils.getAppName for share text.
     */
    int accentColor = -1;


    ///////////////////////////////////////////////////////////////////////////
    // Services
    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service; the audioService null check below
            // covers the case where that reference yields null.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The service may already hold a playlist from an earlier activity instance. An empty
            // or absent service list is replaced by ours. A list that isSameAs ours is adopted
            // instead, so the adapter shows the service's current index and state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Same rule as in refreshList: track 0 starts when the service is stopped, or
                // paused on a different list, and nothing happens while it plays. The flag is
                // cleared here whichever case applied.
                if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else {
                        if (audioService.isPaused()) {
                            if (!samePlaylist) {
                                playTrack(0);
                            }
                        }
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference, and
            // serviceBinding stays as it was until onStop.
            serviceBound = false;
        }
    };


    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // As soon as the cache service connects it is asked to load this screen's cache index,
            // identified by the file name.
            cacheService.requestLoad("Audio229156_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Drops the pending loader reference together with the connection.
            pendingTask = null;
        }
    };


    /**
     * Receiver type with an empty body; any broadcast delivered to it is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Background pass that reconciles cache entries with the playlist and the player: it clears
     * downloaded flags whose files are gone, starts queued downloads and rewrites playing or
     * paused states, then redraws the list if anything changed. The caller must set owner before
     * execute, since doInBackground dereferences it straight away.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio229156 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever a cache entry is changed, and returned so onPostExecute knows whether
            // to redraw.
            boolean modified = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // merge holds while the cache is available and create while downloads are
                // allowed. A downloaded flag survives only when merge holds and the cached file
                // exists on disk. Queued downloads start only when create holds, and only for
                // downloadable, non-live items.
                boolean merge = NetworkState.isCacheAvailable();
                boolean create = NetworkState.isDownloadAllowed();

                // With a bound player both download flags and play states are reconciled; without
                // one, the else branch below only clears stale downloaded flags.
                if (owner.audioService != null) {
                    boolean isServicePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds some other list, AudioItem.empty() stands in as the
                    // current item, so no row matches and each PLAYING or STREAMING row is reset
                    // below.
                    AudioItem item = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    AudioItem pItem;
                    String keyUri;
                    CacheItem cItem;
                    CacheState state;
                    boolean current;

                    // The cancel check runs on each iteration, so cancel(true) from onStop stops
                    // the scan between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        pItem = owner.playlist.getItem(i);
                        if (pItem != null) {
                            keyUri = pItem.uri;
                            current = pItem.isSameAs(item);
                            if (owner.cacheService.hasItem(keyUri)) {
                                cItem = owner.cacheService.getItem(keyUri);
                                // Example: an entry marked downloaded whose file was deleted, or
                                // any downloaded entry while the cache is unavailable, gets
                                // setDownloaded(false) and sets modified.
                                if (cItem.downloaded && !(merge && owner.isCachedFile(keyUri))) {
                                    owner.cacheService.setDownloaded(keyUri, false);
                                    modified = true;
                                }
                                state = cItem.state;
                                // Queued entries start downloading without autoplay; live streams
                                // and non-downloadable items stay queued.
                                if (create && state == CacheState.QUEUED) {
                                    if (pItem.isDownloadable()) {
                                        if (!pItem.type.isLive()) {
                                            owner.cacheService.startDownload(pItem.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    // A row still marked playing or streaming is reset to STOPPED
                                    // unless it is the service's current item on this same list.
                                    if (!isServicePlaylist || !current) {
                                        owner.cacheService.setStatus(keyUri, CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current item's state then follows the player: STREAMING or
                            // PLAYING while it plays, PAUSED while paused; a stopped player leaves
                            // the entry as set above.
                            if (isServicePlaylist && current) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(keyUri, CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(keyUri, CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(keyUri, CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flag is checked, using the same
                    // merge-and-file-exists rule as above.
                    int count = owner.playlist.size();
                    AudioItem pItem;
                    String keyUri;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        pItem = owner.playlist.getItem(i);
                        if (pItem != null) {
                            keyUri = pItem.uri;
                            if (owner.cacheService.hasItem(keyUri)
                                    && owner.cacheService.getItem(keyUri).downloaded
                                    && !(merge && owner.isCachedFile(keyUri))) {
                                owner.cacheService.setDownloaded(keyUri, false);
                                modified = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask type returns Object.
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            // A cancelled task does not touch the adapter.
            if (isCancelled()) {
                return;
            }
            // Redraws only when something changed and the list view still exists.
            if (modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Receives player broadcasts and ignores them all unless the service is playing this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;

            // Empty branch: broadcasts about another list are dropped before the action is
            // inspected.
            if (!isPlayingOurPlaylist()) {
            } else if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                int mode = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);

                // Any state change redraws the whole list so row play and pause indicators follow
                // the service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes straight into the seek bar and through TimeFormatter, so
                    // both use the service's units; a missing extra gives 0.
                    int position = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        // The label is looked up lazily and cached; the lookup repeats only while
                        // it is still null.
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                // Error text is shown in the track title view and also stored in statusText, so it
                // survives recreation.
                String message = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }


    /**
     * Matches the two ringtone-service actions; neither branch acts on them.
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
     * Handles the playlist manager's results: a loaded or expanded list replaces the current one,
     * a failed load falls back to expansion, and expansion results or errors end the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            Playlist list;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            boolean saveService;

            if ("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // saveService is computed before the playlist field is replaced, so isSameAs
                // compares the service's list with the old playlist. Moving this after the
                // assignment would compare against the newly loaded list instead.
                saveService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat and shuffle modes are read before the loaded list is installed, so the
                // list takes the user's current modes over whatever it was saved with.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager hands the list over through a static holder rather than the intent,
                // so it is read from there on each broadcast.
                list = Audio229156_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service playlist is synced first so that the service's current index and
                    // playback state carry over. After that the list is refreshed and saved, and
                    // only then is it handed back to the service.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (saveService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays;
                // that result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Evaluated against the old playlist before replacement, as in the loaded branch.
                // This branch does not call savePlaylist because expandPlaylist asks the manager
                // to save after expanding.
                saveService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                list = Audio229156_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (saveService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Ends the spinner started by expandPlaylist; it runs even when the manager
                // returned no list.
                stopProgress();
            } else if ("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status travels as an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for an unknown name.
                status = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error stops the spinner, because only expansion
                            // starts it.
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist list) {
        // Nothing happens without a bound service or a list.
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // If the service holds the identical list, only the playback state is copied below.
                // If it holds a different list that is not isSameAs, the method returns here without
                // handing anything to the service.
                Playlist.prepare();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(list)) {
                        return;
                    }
                    // Example: the service list's index 3 no longer holds the service's current
                    // item. That item is looked up in the new list by identity, then by URI; if
                    // found at 5, list.setCurrentIndex(5) runs. If neither lookup finds it the
                    // index is -1, isValidIndex fails and the list keeps its own index.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item == null) {
                            trackIndex = -1;
                        } else {
                            // Try the item first, then its URI if not found
                            trackIndex = list.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = list.indexOfUri(item.uri);
                            }
                        }
                    }
                    if (list.isValidIndex(trackIndex)) {
                        list.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied from the service even when the lists are identical,
                // so the list records whether the service is playing, paused or stopped.
                list.playbackState = audioService.getState();
            }
            // This line is reached when the service has no playlist, or the lists are identical or
            // isSameAs. In those cases the service always receives the list with player type 1.
            audioService.setPlaylist(list);
            audioService.playerType = 1;
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Timers
    ///////////////////////////////////////////////////////////////////////////

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so the first tick with the initial
        // false hides the label and the next shows it again.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Updates the seek bar and time label from the player and reschedules itself one second later
     * only while the service is playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still goes into the bar, but the label shows 0:00 instead
                    // of a formatted time.
                    if (position == -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.format(position));
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    ///////////////////////////////////////////////////////////////////////////
    // Utility
    ///////////////////////////////////////////////////////////////////////////

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts, separated by commas.
        // Example: title "Howl", no artist, album "Night", year "1999" gives "Howl (Night, 1999)".
        // The result is finally wrapped in the listening_to string.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    result = title + " (";
                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum) {
                            result += ", " + album;
                            if (haveYear) {
                                result += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                result += ", " + year;
                            }
                        }
                    } else {
                        if (haveAlbum) {
                            result += album;
                            if (haveYear) {
                                result += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // Only titled items reach here; a remote one gets its URI appended after one
                // space.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // An untitled item falls back to its URI; with neither, the text passed to
                // listening_to stays empty.
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }


    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * service maps that URI to.
     */
    private boolean isCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Dialogs
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are built here once per id and filled in onPrepareDialog each time they are
        // shown; removeDialog forces a rebuild on the next showDialog.
        ProgressDialog progress;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Audio229156.this).setTitle(R.string.Audio229156_activity_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Done and cancel both clear showingTrackInfo, so a closed dialog
                                // is not rebuilt after recreation.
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
            case DIALOG_PROGRESS:
                progress = new ProgressDialog(Audio229156.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch and removes the dialog; with no
                        // running task the dialog is left as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // Removing the dialog makes the next showDialog rebuild the spinner
                            // and rerun onPrepareDialog, which starts a new fetch.
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView text;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section below follows one pattern: heading, divider line and text are
                // hidden together when the value is null or empty, and shown with the text set
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title falls back to the track_has_no_title string instead of
                        // hiding the row.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            text.setText(getString(R.string.track_has_no_title));
                        } else {
                            text.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The stored scroll offset is applied in a posted runnable, after the
                            // dialog has been laid out; it is replayed only when a description is
                            // present.
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // The fetch path depends on the item: live streams go to MetadataTask, assets to
                // AssetInfoTask, other items to RemoteInfoTask. Each path ends in showTrackInfo or
                // the inline callback, which clear pendingItem and swap the spinner for the info
                // dialog.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    final TrackInfoCallback listener;
                    if (item.type.isLive()) {
                        // A live URI equal to lastBadHtml skips the request and shows empty
                        // metadata at once.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;
                            MetadataTask task = new MetadataTask(new MetadataCallback() {
                                @Override
                                public void onMetadata(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String htmlText, int statusCode) {
                                    switch (statusCode) {
                                        // Only status codes -3 and -1 record the returned text in
                                        // lastBadHtml; every error still opens the dialog with
                                        // empty metadata.
                                        case -3:
                                        case -1:
                                            lastBadHtml = htmlText;
                                            break;
                                    }
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Shared completion for asset and remote lookups: it removes the spinner,
                        // copies artist, album and year from info (empty strings when info is
                        // null), clears the stream statistics text and opens the info dialog.
                        listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                removeDialog(DIALOG_PROGRESS);
                                pendingItem = null;
                                trackInfoTitle = item.title;
                                if (info != null) {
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
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                // The asset path is folder/uri when the playlist has a folder; for
                                // example folder "sounds" and uri "a.mp3" give "sounds/a.mp3",
                                // while a null or empty folder uses the uri alone.
                                String folder = playlist != null ? playlist.folder : null;
                                String filename = (folder == null || "".equals(folder))
                                        ? uri : folder + "/" + uri;
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                // If the asset cannot be opened, the info dialog still opens with
                                // only title and description; the swap is posted so it runs after
                                // this onPrepareDialog call returns.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            pendingItem = null;
                                            trackInfoTask = null;
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items are looked up by URI in the background; the result
                            // arrives through the listener above.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the spinner is removed
                    // and an error toast shown, again from a posted runnable.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                                Toast.makeText(Audio229156.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }


    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Builds and shows a two-button confirm dialog; the same okListener receives both button
        // presses, so callers branch on the which argument, and a back press goes to
        // cancelListener.
        new AlertDialog.Builder(Audio229156.this)
                .setMessage(message)
                .setPositiveButton(R.string.confirm_ok_button, okListener)
                .setNegativeButton(R.string.confirm_cancel_button, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Activity types
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart so onDestroy and onUserLeaveHint leave playback
        // alone; onPause resets it.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onRestart() {
        // For manager-backed lists the saved status decides what happens on return: EXPANDED
        // re-expands from resources, SAVED reloads the file accepting a copy up to a day old, and
        // other statuses do nothing.
        super.onRestart();

        PlaylistStatus status;
        if (playlistExpandable) {
            AdManager.refresh();
            status = Audio229156_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the RecyclerView and layout manager exist before any refreshList call,
        // and saved state is restored before the playlist path is chosen, because that choice
        // reads showingTrackInfo and pendingItem.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio229156_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that content changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Audio229156.this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAppIndex(this);
        }

        // These keys must match onSaveInstanceState exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status message is pushed back into the title view right away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play is armed only on a fresh launch, not after recreation.
        autoPlayPending = (savedInstanceState == null);

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list.
        if (!Audio229156_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio229156_track_types, R.array.Audio229156_track_files);
            if (playlistExpandable) {
                // Load, but use cached file if less than 1 day old
                needRefreshAction = true;
                // A restored info dialog or pending fetch passes 0 instead of one day (86,400,000
                // ms) as the maximum cache age.
                long maxAge = (showingTrackInfo || pendingItem != null)
                        ? 0 : TimeUnit.DAYS.toMillis(1);
                loadPlaylist(maxAge);
            } else {
                // Playlists that are not expandable are built synchronously from the resource
                // arrays under a fixed folder, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same fixed folder that expandPlaylist uses; track info asset paths and the
                // ringtone service both read it from playlist.folder.
                expander.folder = "Audio229156/playlist_711100_617121_229156";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio229156_track_files, R.array.Audio229156_track_titles,
                        R.array.Audio229156_track_descriptions,
                        R.array.Audio229156_track_types);
                resourceExpander.source = PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the restored
            // value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio229156_track_types, R.array.Audio229156_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in flight gets its spinner back, since this instance has a new
            // menu.
            if (Audio229156_PlaylistManager.isExpanding(this)) {
                // Resume refresh and display of progress spinner in actionbar
                startProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner loads into the content ad layout; onDelayedAdLoad repeats this.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation baseline for the check in onPause.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }


    /**
     * The text is stored even when the view is missing, so it can be re-applied later.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    @Override
    protected void onPause() {
        // Playback is stopped when pausing at the same rotation as at creation. Example: created
        // at rotation 0 and rotated to 1, the values differ, so the track keeps playing into the
        // new instance.
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
        }
        // Scroll position is saved here, and refreshList restores it.
        saveScrollPosition();
        isRetaining = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Mirrors the keys read in onCreate; pendingItem is parcelled only while a fetch is
        // outstanding.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured from the open dialog; when no dialog is showing the
        // key is not written and restores as 0.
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
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if permission is now granted and a request is
        // pending, the flow continues to the storage-permission step; otherwise the pending
        // request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        checkStoragePermissionAndSave(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        // The base class runs for each request code after the handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Player type preference is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START action and player type extra; BIND_AUTO_CREATE creates the service if
        // it is not running.
        if (!serviceBound && !serviceBinding) {
            Intent intent;
            serviceBinding = true;
            intent = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
            // The result arrives in audioConnection.onServiceConnected, where the playlists are
            // reconciled.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; onStop unregisters and nulls it so the next
        // onStart registers again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }


    @Override
    protected void onStop() {
        // Saves a manager-backed list unless the manager is busy saving or expanding, cancels the
        // cache scan, unbinds and unregisters what onStart set up, and ends the spinner.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio229156_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stops a running cache scan so it does not redraw the list after stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }


    @Override
    protected void onDestroy() {
        // A real destroy stops playback; a configuration-change destroy (isRetaining) leaves it
        // running. Any info fetch is cancelled and the service reference dropped.
        super.onDestroy();

        if (audioService != null && !isRetaining) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as an icon action only when showShareAction is set, and removed
        // otherwise.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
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

        // The refresh item is kept for startProgress and stopProgress; a spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                startProgress();
            }
        } else {
            refreshMenuItem = null; // Must do here because needRefreshAction may change
            menu.removeItem(R.id.refresh);
        }

        // Hands inflater and menu to the base class's three-argument variant with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        RepeatMode repeatMode;
        SubMenu subMenu;
        int id;
        // Checks the repeat submenu entry that matches the stored mode; the entry for OFF is the
        // starting choice.
        MenuItem item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:           id = R.id.repeat_mode_off; break;
                    case ALL_TRACKS:    id = R.id.repeat_mode_all; break;
                    case ONE_TRACK:     id = R.id.repeat_mode_single; break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; unhandled ones, including the shuffle entries, fall
        // through to the base class.
        int itemId = item.getItemId();
        boolean result = false;

        switch (itemId) {
            // Refresh saves the scroll position, then rebuilds the list through the playlist
            // manager with the spinner running.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Shows the no-current-track toast without consulting the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // Disabled
                result = false;
                break;
            case R.id.shuffle_mode_on:
                // Disabled
                result = false;
                break;
            case R.id.share:
                    // The message prefers the service's now-playing text unless it equals the
                    // no_track string, and a remote current item adds its URI. When the service is
                    // missing or has no track, the playlist's current item is used instead.
                    String message = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String trackName = audioService.getNowPlayingText();
                        if (trackName != null && trackName.length() > 0
                                && !trackName.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, trackName);
                        }
                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null && item2.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += item2.uri;
                        }
                    } else {
                        if (playlist != null) {
                            int position = playlist.getCurrentIndex();
                            if (position != -1) {
                                message = buildNowPlayingText(playlist.getCurrentItem());
                            }
                        }
                    }
                    // Falls back to listening_to with the app name when nothing above produced
                    // text.
                    if (message.length() == 0) {
                        message = getString(R.string.listening_to,
                                AppUtils.getAppName(this, accentColor));
                    }
                    // A plain-text ACTION_SEND lets the user pick any app that accepts shared
                    // text.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                result = true;
                break;

            // Stop goes to the service as its stop action intent, like the toolbar stop button.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                result = true;
                break;
        }
        // Unhandled items go to the base class.
        if (result == false) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return result;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Management
    ///////////////////////////////////////////////////////////////////////////

    private void refreshList() {
        // Creates the adapter on first use and afterwards swaps its list, then scrolls to the
        // saved row, so each list replacement returns to the user's last position.
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as context and as both listeners, plus this screen's row
        // layout.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio229156);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by saveScrollPosition, defaulting to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(KEY_PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play starts track 0 when the service is stopped, or when it is paused on a
        // different list. Otherwise the flag stays set until the service connects.
        if (autoPlayPending) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else {
                    if (audioService.isPaused()) {
                        if (!samePlaylist) {
                            playTrack(0);
                        }
                    }
                }
                autoPlayPending = false;
            }
        }
    }


    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible; it is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_PREFS_LIST_INDEX, position);
                    // commit writes synchronously, so the value is stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Determine playlist
    ///////////////////////////////////////////////////////////////////////////

    private boolean isPlayingOurPlaylist() {
        // Returns true only when the service is bound and holds a list that is isSameAs this
        // activity's playlist.
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Repeat/shuffle modes
    ///////////////////////////////////////////////////////////////////////////

    private RepeatMode getRepeatMode() {
        // Reads the saved mode name with OFF as the default; the fallback to playlist, service or
        // OFF applies only when no preferences object is returned.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        RepeatMode mode = prefs == null ? null
                : RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }


    private ShuffleMode getShuffleMode() {
        // The mode starts as SEQUENTIAL, so the null branch does not run and SEQUENTIAL is
        // returned.
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    private void setRepeatMode(RepeatMode mode, String message) {
        // The mode is pushed to the service, the list and the preferences so all three agree; the
        // toast shows only for a non-empty message, and the options menu passes null.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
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


    ///////////////////////////////////////////////////////////////////////////
    // Ringtones -- support methods
    ///////////////////////////////////////////////////////////////////////////

    // android.permission.WRITE_SETTINGS
    private boolean canWriteSettings() {
        // WRITE_SETTINGS became a special runtime check from API 23; earlier releases grant it at
        // install.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        return Settings.System.canWrite(this);
    }


    private void requestWriteSettingsPermission(int requestCode, int index) {
        // The pending action and row are recorded before the dialog so onActivityResult can resume
        // them after the settings screen.
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Opens the write-settings screen for this package; the answer comes
                            // back through onActivityResult with
                            // REQUEST_WRITE_SETTINGS_PERMISSION.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request so a later result does not
                                // reuse it.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }


    /**
     * Three paths: already granted sets the sound at once; denied with a rationale shows a confirm
     * dialog and then requests; denied otherwise requests directly. Requests use the PLAY_REQUEST
     * code, so onRequestPermissionsResult knows which sound to set and reads the row from
     * permissionTrackIndex.
     */
    private void checkStoragePermissionAndSave(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true when the user has declined before without choosing not to
            // be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio229156.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The request code is the PLAY_REQUEST value, matched again in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Example: PLAY_REQUEST_ALARM (3) becomes ringtone type 4.
                case PLAY_REQUEST_RINGTONE:
                    setAsRingtoneOrSound(index, 1);
                    break;
                case PLAY_REQUEST_NOTIFICATION:
                    setAsRingtoneOrSound(index, 2);
                    break;
                case PLAY_REQUEST_ALARM:
                    setAsRingtoneOrSound(index, 4);
                    break;
            }
            // The pending request is spent once the sound is set.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The result carries no row, so the index recorded earlier is used; the pending pair is
        // cleared afterwards for any request code, granted or not.
        switch (requestCode) {
            case PLAY_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionTrackIndex, 1);
                }
                break;
            case PLAY_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionTrackIndex, 2);
                }
                break;
            case PLAY_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }


    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; otherwise any phone type other than
        // PHONE_TYPE_NONE does.
        return (tm == null) || (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    private void startProgress() {
        // With the refresh item available its action view is expanded as the spinner; otherwise
        // the request is remembered in showProgress for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }


    /**
     * Collapses the spinner if present and cancels any deferred request.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showProgress = false;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Persistence
    ///////////////////////////////////////////////////////////////////////////

    private void savePlaylist() {
        // The list is handed over through the manager's static holder before the intent starts,
        // since the intent carries only the file name.
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.action.SAVE",
                null, this, Audio229156_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                "Audio229156_playlist.json");
        Audio229156_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.action.LOAD",
                null, this, Audio229156_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                "Audio229156_playlist.json");
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    private void expandPlaylist() {
        // Seeds the manager with a list carrying this screen's folder, source, modes and class
        // name, then sends the four resource array ids for it to expand; the spinner runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229156.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio229156_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio229156/playlist_711100_617121_229156";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio229156_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio229156_track_files);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio229156_track_titles);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio229156_track_descriptions);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio229156_track_types);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                "Audio229156_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save again.
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts as the request is sent, or is deferred if the menu is not ready.
        startProgress();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Ringtones
    ///////////////////////////////////////////////////////////////////////////

    // ringtoneType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        AudioItem item;

        // Needs mounted external storage; the checks then run in order: playlist present, valid
        // row, not a live stream and, for ringtones, a phone. Only then does SetRingtoneService
        // receive the item, folder and type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // An out-of-range row becomes null and produces the could-not-get toast.
                item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Live streams cannot be set; the toast names the requested sound type.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == 1) {
                        // Devices without telephony can still set notification and alarm sounds;
                        // only the ringtone is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    private String getTypeLabel(int ringtoneType) {
        int resId;
        // Maps ringtone types 1, 2 and 4 to labels; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Context menu
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        // Each entry uses its group id for the action (1 ringtone, 2 notification, 3 alarm, 4
        // share) and the row position as item id. Example: long-pressing row 7 and choosing the
        // notification sound yields group 2, item 7.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        String eventName = getEventName();
        String actTitle = getActivityTitleForAnalytics();
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        String message;
        Intent intent;

        // The item id is the row position set when the menu was built; -1 goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids select the action; groups 1 to 4 come from onCreateItemContextMenu, and the
        // other groups act on the same row's playback or cached copy.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings permission is checked first; storage permission follows in
                    // checkStoragePermissionAndSave, either now or after the settings screen
                    // returns.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSave(PLAY_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PLAY_REQUEST_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSave(PLAY_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PLAY_REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSave(PLAY_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PLAY_REQUEST_ALARM, position);
                    }
                }
                break;
            case 4:
                // Shares the row's now-playing text as plain text; an error toast replaces sharing
                // when the list or item is missing.
                if (shareEnabled) {
                    int resId;
                    intent = null;
                    audioItem = null;
                    if (playlist == null) {
                        resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    } else {
                        audioItem = playlist.getItem(position);
                        if (audioItem == null) {
                            resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        } else {
                            message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Group 11 downloads with autoplay, straight through the bound cache
                        // service when connected, otherwise by starting AudioCacheService with a
                        // DOWNLOAD intent. Live and non-downloadable items are skipped.
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true);
                                } else {
                                    intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                String eventName = getEventName();
                                String actTitle = getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Group 12 mirrors group 11 without autoplay.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, false);
                        } else {
                            intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Both groups play the row exactly as a tap does.
            case 15:
                playTrack(position);
                String eventName = getEventName();
                String actTitle = getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this list and the position is
                    // its current track.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Group 18 rewinds: for the service's current track it seeks to 0 and zeroes the
                // cached size; for any other row only the cached size is zeroed, and only with a
                // bound cache service. The list is redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Group 19 deletes the cached copy, through the bound service or a DELETE intent.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // DIALOG_PROGRESS reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            default:
                // Pass to underlying activity
                return super.onContextItemSelected(item);
        }

        return true;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Track info
    ///////////////////////////////////////////////////////////////////////////

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Task and pending item are cleared at once; the dialog swap is posted to the handler so
        // it runs from its queue rather than inside the task callback.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String result;
                    // No metadata, or the empty instance compared by reference, shows just the
                    // item title and an empty statistics section.
                    if (metadata == null) {
                        trackInfoTitle = item.title;
                        result = "";
                    } else if (metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        result = "";
                    } else {
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune". Status 0 picks the offline label and any other
                        // the online one, followed by listener counts, limits and bitrate on
                        // separate lines.
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        result = getString(metadata.status == 0
                                        ? R.string.metadata_status_offline
                                        : R.string.metadata_status_online) + newLine
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are cleared here, so this dialog shows only title,
                    // statistics and description.
                    trackInfoShoutcast = result;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }


    private boolean isDifferentFromLastBad(String htmlText) {
        // A null URI counts as not different, so a live item without a URI skips the request.
        return htmlText != null && !htmlText.equals(lastBadHtml);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Playback
    ///////////////////////////////////////////////////////////////////////////

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set first so the list handed to the service already points at
            // the chosen track.
            playlist.setCurrentIndex(index);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter's item guards the call: with no adapter, no item at that index, or no
            // service, nothing is sent.
            selectedItem = (AudioItem)adapter.getItem(index);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view forces setStatusText to look it up again.
            trackTitleView = null;
            // The play intent doubles as the bind intent when no connection exists yet.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Play sends the list's current index (0 without a list); prev and next go to the service
        // only while it plays this list, otherwise they just move the list's current row and
        // redraw.
        if (v == null) {
            return;
        }

        String eventName;
        String actTitle;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this list before the play request, so play applies to this
                // screen's tracks.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
                        (playlist == null) ? 0 : playlist.getCurrentIndex());
                intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                startService(intent);
                eventName = getEventName();
                actTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            if (isPlayingOurPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                mode = ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                mode = ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (mode) {
                case OFF:       // OFF ==> ONE
                    mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK: // ONE ==> ALL
                    mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS: // ALL ==> OFF
                    mode = RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // AndromoActivity overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // -1 means no color was supplied, so the previous value is kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio229156_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }


    private static String getEventName() {
        // Evaluates to "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }


    @Override
    protected void setContentView() {
        // Supplies the layout that onCreate then searches for the recycler and the ad container.
        setContentView(R.layout.audio_main);
    }


    @Override
    protected void onUserLeaveHint() {
        // Stop if user leaves app or returns to homescreen
        if (audioService != null && !isRetaining) {
            // Leaving the app stops a playing track unless a configuration change is in progress.
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        }
    }


    @Override
    public void onDelayedAdLoad() {
        // The banner is reloaded into the same container that onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

}

/*
 * Shows a soundboard list of audio tracks, plays them through a bound playback service, sets a
 * chosen track as ringtone, notification or alarm sound, and shows a track info dialog. onCreate
 * either builds the playlist at once from resource arrays or asks Audio229113_PlaylistManager to
 * load or expand it; the manager answers with broadcasts handled by PlaylistManagerReceiver, which
 * installs the new list in the adapter and the service. onStart binds the player service and
 * registers the broadcast receivers, and onStop unbinds and unregisters them, so the playlist
 * field, the adapter's list and the service's list are kept in step only while the activity is
 * started. Setting a sound passes through a write-settings check, then the storage permission,
 * then applyAsSound, with the pending request code and item index kept in fields across the
 * dialogs and system callbacks.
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
 * The playlist adapter calls back into this activity for row clicks and row context menus, and
 * View.OnClickListener receives the transport and indicator buttons; all three are implemented
 * here so that the activity's own playlist, service and dialog fields are reachable from each
 * callback.
 */
public class Audio229113 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Debug flag.
    private static boolean logEnabled = true;

    /**
     * Used as the playlist folder for both the directly built and the expanded playlist; that
     * folder is later sent to SetRingtoneService and used as the asset path prefix when reading
     * track info.
     */
    private static final String PLAYLIST_RESOURCE_KEY = "Audio229113/playlist_711100_617121_229113";
    /**
     * The same file name is sent with the load, save and expand requests, so a list that is
     * expanded and saved is the one a later load reads back.
     */
    private static final String PLAYLIST_FILENAME = "Audio229113_playlist.json";
    /**
     * Handed to the cache service's requestLoad as soon as that service connects through
     * cacheConnection.
     */
    private static final String CACHE_FILENAME = "Audio229113_cache.dat";

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; preparing the
     * progress dialog starts the lookup, and the info dialog shows its result from the track
     * fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int PROGRESS_DIALOG_TRACK_INFO = 3;

    // Model
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private PlaylistLoader cacheListener;
    private AudioService audioService;
    /**
     * serviceBound is true only from onServiceConnected until onStop unbinds or the service
     * disconnects; bindRequested stops onStart and playTrackAt from issuing a second bind while
     * one is still pending, and is cleared together with serviceBound in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The list shown by the adapter; it is replaced by the manager's loaded or expanded list, and
     * by the service's own instance when onServiceConnected finds the two lists isSameAs each
     * other.
     */
    private Playlist playlist;
    /**
     * Set from the metadata task's error callback and read by isNewMetadataUrl, so a live URL that
     * failed once is answered with empty metadata instead of a new query; it is saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml; // metadata URL of the last failed lookup
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Overwritten from PodcastPreferences on every onStart, so this initial value only holds until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the platform calls while the activity
     * is torn down for a configuration change, and cleared again in onPause; onDestroy and
     * onUserLeaveHint leave playback running while it is true.
     */
    private boolean retainingConfig;
    /**
     * Computed from the track types and files arrays; when true the list comes from the playlist
     * manager, the refresh action is offered, onStop saves the list and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * infoTask is the lookup currently running, cancelled from the progress dialog and in
     * onDestroy; pendingTrackItem is the item being looked up and is saved as a parcelable so a
     * recreated activity knows a lookup was in progress.
     */
    TrackInfoTask infoTask;
    AudioItem pendingTrackItem;
    private CacheUpdateTask cacheTask;

    // Controller
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * True only when the activity was created without saved state; whichever of updateAdapter and
     * onServiceConnected first sees both a playlist and a service may start track 0, then clears
     * it so playback is started at most once.
     */
    private boolean initialLoad;
    private int initialRotationValue = -1; // the display rotation when the activity was created

    // UI
    private final Handler uiHandler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressRunning; // start the refresh progress once the menu item exists
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved with
     * the instance state because a recreated activity may not recompute it.
     */
    private boolean needRefreshAction;
    /**
     * Kept so that the last status or error message can be saved and shown again after the
     * activity is recreated.
     */
    private String statusText;
    private int toolbarColor;
    private Toast toast = null;

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAppIndex, and the value is
     * used to look up the app name for share text.
     */
    int sourceId = -1;
    /**
     * The pending sound request: codes 1, 2 and 3 mean ringtone, notification and alarm, itemId is
     * the playlist index, and -1 in both means nothing is pending; every outcome of the permission
     * flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; showShareAction decides whether the share item is kept
     * in the options menu.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = false;
    private boolean showShareAction = false;

    // Whether the track info dialog is showing
    boolean showingTrackInfo;

    // Track info dialog values, kept across configuration changes.
    int scrollY;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // Content view of the track info dialog.
    private View trackInfoView;

    // Playback display
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private boolean timeTextHidden = false;
    private int lastSeekValue = -536870913;
    private int lastDurationValue = -536870913;

    // Toggles the visibility of the current time text.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeTextHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after each change so that every run of the timer alternates
                // the current time text between visible and invisible.
                timeTextHidden = !timeTextHidden;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is treated as no position: the bar still receives -1 but
                    // the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The updater reposts itself only while the service reports playing, so
                    // updates stop on pause or stop until something posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio229113.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sets up the list views, restores saved dialog and menu state, then picks the playlist
     * source: an already busy playlist manager is left to finish, an expandable list is loaded
     * from the manager's saved file, and any other list is built at once from the resource arrays;
     * it ends by loading the banner and recording the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set title
        setToolbarTitle(R.string.Audio229113_activity_title);

        // RecyclerView setup
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // LayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset marker for sourceId, so the index is looked up only once per instance.
        if (sourceId == -1) {
            sourceId = AppUtils.getAppIndex(this);
        }

        // Restore saved state
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was showing or a lookup was still
        // pending; either case asks for a saved playlist of any age below, so the list is not
        // rebuilt under the restored dialog.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setStatusText is called here to put the saved message back into the track title view
            // straight away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // A fresh start, with no saved state, is the only case that may start playback
        // automatically.
        initialLoad = savedInstanceState == null;

        // Use either the resources array or the saved one
        if (!Audio229113_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio229113_track_types, R.array.Audio229113_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist of any age is accepted while track info is being restored.
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays with the stored modes, so the adapter can be filled without a round trip
                // to the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_RESOURCE_KEY;
                expander = expander.withResources(this,
                        R.array.Audio229113_track_files,
                        R.array.Audio229113_track_titles,
                        R.array.Audio229113_track_descriptions,
                        R.array.Audio229113_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        }
        else {
            // Expanding or loading.
            if (savedInstanceState == null) {
                // With no saved state the flags are computed here; with saved state the values
                // restored above are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio229113_track_types, R.array.Audio229113_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the refresh spinner; a load in progress leaves it off.
            if (Audio229113_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Recorded so that onPause can tell a rotation from other reasons for pausing.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotationValue = display.getRotation();
        }
    }

    /**
     * Stores the request code and item index first, because the rationale dialog,
     * onRequestPermissionsResult and onActivityResult all read them later. With storage permission
     * granted the sound is applied at once; otherwise the system request is made, preceded by an
     * explanation dialog when the platform asks for one.
     */
    private void ensureStoragePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale path shows a confirm dialog; only its positive button goes on to the
            // system request, and every other button and cancel clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed, then offer to request it.

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field still holds the requestCode stored on entry, so the
                                // result arrives in onRequestPermissionsResult under the same
                                // code.
                                ActivityCompat.requestPermissions(Audio229113.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel the pending request
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the pending request
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else {
                // No explanation needed, so ask for the permission.
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // The needed permission has been granted.

            switch (requestCode) {
                // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other
                // code applies nothing but still clears the pending pair.
                case 1:
                    applyAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applyAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applyAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the pending request
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track selected and
     * copying its playback state. Without a service or a list it returns at once. When the service
     * holds a list that is neither the activity's list nor isSameAs the new one, the service is
     * left alone because it is playing something else.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.prepare();

            if (!oldPlaylist.equals(playlist)) {
                if (!oldPlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // Carry the current track over to the new playlist
                int index = oldPlaylist.getCurrentIndex();
                // The remembered index is trusted only while it still points at the item the
                // service is playing; otherwise the item is looked up in the new list, first as an
                // item and then by its uri, so a re-expanded list with reordered or rebuilt
                // entries keeps the same track selected.
                if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                // An index that isValidIndex rejects, such as the -1 above, leaves the new list's
                // current index as it was.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The service's playback state is copied in every case where it already had a playlist,
            // so the new list records whether the service is playing, paused or stopped.
            newPlaylist.playbackState = audioService.getState();
        }
        // Reached when the service had no list, held this activity's list, or held a list that
        // isSameAs the new one.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 1;
    }

    /**
     * Starts the manager with the LOAD action, the playlist file name and the maximum accepted
     * age; the outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the list instead.
     */
    private void loadPlaylistWithMaxAge(long maxAge_ms) {
        Intent intent = new Intent(
                "com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.action.LOAD",
                null, this, Audio229113_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge_ms);
        startService(intent);
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
     */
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
     * Applies the manager's results: loaded and expanded lists replace the activity's list and
     * reach the adapter and service, a missing saved list leads to expansion, and an expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since isSameAs must compare the
                // service's list with the list the activity was showing; when true the service is
                // switched to the new list even where applyPlaylist returned without doing so.
                boolean followOrientationChange = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The stored repeat and shuffle modes are copied onto the incoming list, so the
                // choices made in this activity replace whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio229113_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updateAdapter();
                    // The freshly loaded list is written back through the manager under the same
                    // file name.
                    savePlaylist();

                    if (followOrientationChange) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays; the
                // EXPANDED broadcast that follows installs it.
                expandPlaylist();
            }
            else if ("com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean followOrientationChange = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio229113_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updateAdapter();

                    if (followOrientationChange) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshProgress(); // stop the refresh menu item progress spinner
            }
            else if ("com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into the enum with valueOf, which throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING has an effect.
                String xstatus = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
                if (xstatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(xstatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress(); // stop the refresh menu item progress spinner
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The intent carries only the file name; the list itself is handed over through the manager's
     * static setCurrentPlaylist, which therefore has to happen before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.action.SAVE",
                null,
                this,
                Audio229113_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio229113_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources and save it
     * afterwards, and shows the refresh progress.
     */
    private void expandPlaylist() {
        // Action
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio229113_PlaylistManager.class);

        // Model
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_RESOURCE_KEY;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        // The expander result seeds the manager with the id, folder, source and modes; the manager
        // fills in tracks from the resource ids passed in the intent.
        Audio229113_PlaylistManager.setCurrentPlaylist(expander.build());

        // Controller
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229113_track_files);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229113_track_titles);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229113_track_descriptions);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229113_track_types);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With this flag the manager saves the expanded list to the same file, so a later load can
        // read it.
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Actions
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the playlist adapter or gives the current one the playlist, restores the saved
     * list position, and on the first load plays if the service is stopped or paused elsewhere.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Set up initial or replacement adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio229113));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Fix scroll position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index;
            index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (initialLoad && playlist != null && audioService != null) {
            // Example: the service is paused on the same list, so nothing starts; paused on a
            // different list, or stopped, plays track 0.
            boolean reuseData = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !reuseData)) {
                playTrackAt(0);
            }
            initialLoad = false;
        }
    }

    /**
     * Selects the track in the playlist and asks the audio service to play it.
     *
     * @param index the playlist index of the track to play.
     */
    private void playTrackAt(int index) {
        Playlist workingPlaylist = playlist;
        if (workingPlaylist != null) {
            // The list's current index is moved before the lookup, so the row highlight and the
            // play request agree even when the service is not yet connected.
            workingPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter item at that index or without a connected service, only the current
        // index changes.
        AudioItem currentItem =
                (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;

            // Auto-play is kept off, so a playlist never starts by itself; the intent below plays.
            audioService.setAutoPlay(false);

            // The play action goes to the service's own class with the track index, so the service
            // plays that entry of the list given to it just above.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);

            startService(intent);

            // Cleared so that the next setStatusText looks the view up again.
            trackTitleView = null;

            // Bind the service if it is not bound yet.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks the ringtone service to set the selected item as a ringtone, notification or alarm
     * sound. Live streams cannot be set.
     *
     * @param itemId the playlist index of the item
     * @param type the RingtoneManager sound type
     */
    private void applyAsSound(int itemId, int type) {
        boolean externalAvailable;
        // Checked first because the ringtone service works with external storage; the toast text
        // names the sound type through getSoundTypeLabel, which throws for any type other than the
        // three RingtoneManager types used here.
        String state = Environment.getExternalStorageState();
        externalAvailable = (Environment.MEDIA_MOUNTED).equals(state);
        if (!externalAvailable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = null;

        Playlist workingPlaylist = playlist;
        if (workingPlaylist != null) {
            // An index that isValidIndex rejects is treated like a missing item and reported with
            // a toast.
            AudioItem item = workingPlaylist.isValidIndex(itemId) ? workingPlaylist.getItem(itemId) : null;
            if (item != null) {
                if (!item.type.isLive()) {
                    // Only the ringtone type needs telephony; notification and alarm sounds can be
                    // set on a device without a phone radio.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", workingPlaylist.folder);
                    intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", type);
                }
                else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Every path that reaches this point has built the intent; each failing check has already
        // shown a toast and returned.
        if (intent != null) {
            startService(intent);
        }
    }

    /**
     * Turns a RingtoneManager type into its display label; any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * A device with no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means it
     * has none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager m = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        hasTelephony = (m == null || m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio229113_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Always yields "soundboard_event", since the fixed word is lower-cased before the suffix is
     * added.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called by the platform only when the activity is being recreated for a configuration change,
     * so setting the flag here lets onDestroy leave playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keeps the share item only when showShareAction is set, and the refresh item only when the
     * list is expandable; a spinner requested before the menu existed is started here through the
     * saved progressRunning flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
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
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshMenuItem is what startRefreshProgress and stopRefreshProgress act on; it is
            // null whenever the refresh item was removed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let AndromoActivity update the option menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        SubMenu subMenu;
        Playlist.RepeatMode repeatMode;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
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
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                consumed = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                consumed = false;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.share:
                String s = "";
                // Share text comes from the service's now-playing text plus the uri for remote
                // items; otherwise from the playlist's current item; otherwise from the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = describeNowPlaying(playlist.getCurrentItem());
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        s);
                startActivity(intent);

                consumed = true;
                break;

            case R.id.refresh:
                // The list position is saved before expansion so that updateAdapter scrolls back
                // to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
        }
        return !consumed ?
                (super.onOptionsItemSelected(item)) : true;
    }

    /**
     * Saves the first fully visible row; findFirstCompletelyVisibleItemPosition returns -1 when no
     * row is fully visible, and that case is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        // Transfer the value to persistent memory
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                // commit writes synchronously, so the value is in place before updateAdapter can
                // read it.
                editor.commit();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio229113_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // The spinner state is cleared so a later menu build does not restart it.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingConfig) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop playback unless the pause comes from a rotation change
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotationValue == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        saveListPosition();
        // Cleared here so that a flag set for one configuration change does not carry over to
        // later exits.
        retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (audioService != null && !retainingConfig) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Remember the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Dynamic menu items, with initial state used in onCreateOptionsMenu()
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",  playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart(); // Always call the superclass method first

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio229113_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent(
                        "com.brametia.scaryringtonestodays.soundboard.action.START",
                        null,
                        this,
                        SoundboardService.class);
                intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {

            // The audio service's state, now-playing text, position, track and error broadcasts
            // all go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Every playlist manager broadcast handled by PlaylistManagerReceiver is listed here;
            // an action missing from the filter is never delivered.
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * On connection the activity gets the service from the binder's reference, then either adopts
     * the service's list, when it isSameAs its own, or gives the service its own list when the
     * service has none or an empty one; a service list that differs is left playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Give the service this playlist, or adopt the service's playlist if it matches
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The activity switches to the service's instance so that index and state
                        // changes made by the service appear in the list rows.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // If the service connects after the playlist was ready, the first track is played
                // here instead of in updateAdapter, under the same stopped or paused-elsewhere
                // check; the flag keeps it to one start.
                if (initialLoad) {
                    boolean reuseData = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !reuseData)) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Records the cache service on connection and asks it to load its cache file; on disconnect
     * the bound flag and the listener are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestLoad(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds a list that isSameAs this activity's
     * list, so events for another list never change these rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);

                // A state change can alter how any row is drawn, so the whole adapter is
                // refreshed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                }
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Service errors are shown in the track title view and kept in statusText for
                    // instance state.
                    setStatusText(errorMessage);
                }
            }
        }

    }

    /**
     * Builds the "listening to" text. With a title and any of artist, album or year, the form is
     * "Title (Artist, Album, Year)" with empty parts left out, e.g. title "Wind", year "1999"
     * gives "Wind (1999)". The URL is appended after a space for remote items; with no
     * title only the URL is used, and with neither the text is built around an empty string.
     */
    private String describeNowPlaying(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean displayArtist = artist != null && artist.length() > 0;
                boolean displayAlbum = album != null && album.length() > 0;
                boolean displayYear = year != null && year.length() > 0;
                if (displayArtist || displayAlbum || displayYear)
                {
                    String s1 = title + " (";
                    if (displayArtist) {
                        s1 += artist;
                        if (displayAlbum) {
                            s1 += ", " + album;
                        }
                        if (displayYear) {
                            s1 += ", " + year;
                        }
                    }
                    else if (displayAlbum) {
                        s1 += album;
                        if (displayYear) {
                            s1 += ", " + year;
                        }
                    }
                    else if (displayYear) {
                        s1 += year;
                    }
                    s1 += ")";
                    title = s1;
                }
                s = title;
                // For a remote item the uri follows the text after one space, for example "Wind
                // (1999)" becomes "Wind (1999) " followed by the uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * With the refresh item present its action view is expanded at once; otherwise progressRunning
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
    }

    /**
     * progressRunning is cleared even without a menu item, so a stopped spinner is not restarted
     * when the menu is built later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Only checks that the service holds a list that isSameAs this one; the service may still be
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The track title view is looked up lazily and cached; it is cleared in playTrackAt and
     * onStop, so the next call finds it again.
     */
    private void setStatusText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Positions are formatted by TimeFormatter; the updater and the position receiver both pass
     * the service's raw position.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * A file exists only when the cache service is connected, the URL is non-empty, and the path
     * the service gives for it is on disk.
     */
    private boolean hasCachedFile(String url) {
        return cacheService != null
                && url != null && url.length() > 0
                && (new File(cacheService.getFilePath(url))).exists();
    }

    // A URL is worth querying unless its last metadata lookup failed.
    private boolean isNewMetadataUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Fills the info fields for a live item. Example: item title "Radio" with song title "Song A"
     * gives "Radio", two line separators, then "Song A". The stream text has five lines: online or
     * offline, current and unique listeners, peak, maximum and bitrate; artist, album and year are
     * emptied so those sections are hidden.
     */
    private void setTrackInfoFromMetadata(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // The check is against the shared instance returned by TrackMetadata.empty(), which the
        // error and repeat-failure paths pass in.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title, the item title and the song title are separated by one blank
            // line.
            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        }
        else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the task and pending item first, then posts the dialog work to uiHandler, created
     * with the activity, so the progress dialog is removed and the info dialog shown on the
     * activity's thread.
     */
    private void showMetadataInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                    setTrackInfoFromMetadata(item, metadata);
                    // A new lookup always opens the dialog scrolled to the top; only a restored
                    // dialog reuses a saved scroll position.
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    /**
     * Brings the cache service's record for each playlist item in line with the files on disk and
     * the player's state, and returns whether any row needs redrawing.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio229113 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needToUpdateDisplay = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled and doInBackground reported a
            // change.
            if (!isCancelled() && needToUpdateDisplay && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] ignore) {
            Playlist workingPlaylist = activity.playlist;
            boolean needUpdate = false;
            if (workingPlaylist != null && activity.cacheService != null) {
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // Bring the cache state of each playlist item up to date.
                int itemCount;
                // With a service the loop also fixes play states; without one it only checks that
                // downloaded files still exist.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a list the service is not playing, the empty item is used so that no
                    // entry counts as now playing.
                    AudioItem nowPlayingItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isNowPlaying = item.isSameAs(nowPlayingItem);

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // A record marked downloaded whose file is gone, or whose cache
                            // storage is unavailable, is reset to not downloaded.
                            if (cacheItem.downloaded) {
                                boolean hasFile = cacheAvailable && activity.hasCachedFile(url);
                                if (!hasFile) {
                                    activity.cacheService.setDownloaded(url, false);
                                    needUpdate = true;
                                }
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued downloads start only while downloads are allowed and only for
                            // downloadable, non-live items.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.startDownload(item.uri, false, false);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if ((!isCurrentPlaylist  || !isNowPlaying)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                        }

                        // Example: the service is playing and streaming, so the entry becomes
                        // STREAMING; playing a local file gives PLAYING; paused gives PAUSED;
                        // stopped leaves the record unchanged.
                        if (isCurrentPlaylist && isNowPlaying) {
                            CacheItem.CacheState status = null;
                            if (activity.audioService.isPlaying()) {
                                status = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                            }
                            if (status != null) {
                                activity.cacheService.setStatus(url, status);
                                needUpdate = true;
                            }
                        }
                    }
                }

                // No audio service: only check that downloaded files still exist
                else
                {
                    itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            if (cacheItem.downloaded) {
                                boolean hasFile = cacheAvailable && activity.hasCachedFile(url);
                                if (!hasFile) {
                                    activity.cacheService.setDownloaded(url, false);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(needUpdate);
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each of artist, album, year, stream and description shows its heading, divider
                // and text only when its value is non-empty, and hides all three with GONE
                // otherwise, so empty sections take no space.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View isVisibleView;
                    View line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title is replaced by the no-title string instead of
                        // leaving the field blank.
                        textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    isVisibleView = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (isVisibleView != null) {
                            isVisibleView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (isVisibleView != null) {
                            isVisibleView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    isVisibleView = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (isVisibleView != null) {
                            isVisibleView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (isVisibleView != null) {
                            isVisibleView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    isVisibleView = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (isVisibleView != null) {
                            isVisibleView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (isVisibleView != null) {
                            isVisibleView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    isVisibleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (isVisibleView != null) {
                            isVisibleView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (isVisibleView != null) {
                            isVisibleView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    isVisibleView = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (isVisibleView != null) {
                            isVisibleView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll position is applied in a posted runnable, so it
                            // runs after the view has handled the new text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (isVisibleView != null) {
                            isVisibleView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // Live items use a metadata query, asset items read tags from the packaged file, and
            // other items are read from their uri; each path stores its task in infoTask so the
            // progress dialog can cancel it.
            case PROGRESS_DIALOG_TRACK_INFO: {
                // Start fetching the info of the pending track
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // A URL whose last query failed is answered at once with empty metadata
                        // instead of a new request.
                        if (isNewMetadataUrl(item.uri)) {
                            pendingTrackItem = item;
                            MetadataTask task = new MetadataTask(new MetadataTask.MetadataCallback() {
                                @Override
                                public final void onMetadata(TrackMetadata metadata) {
                                    showMetadataInfo(item, metadata);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // Only these two error codes record the URL as failed; other
                                    // errors show empty metadata but allow a later retry.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                    showMetadataInfo(item, TrackMetadata.empty());
                                }
                            });
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                            return;
                        }
                        showMetadataInfo(item, TrackMetadata.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    // The shared callback clears the progress dialog and pending item, takes
                    // artist, album and year from the result or empties them when there is none,
                    // and shows the info dialog.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                            pendingTrackItem = null;
                            trackTitle = item.title;
                            if (trackInfo != null) {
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
                            trackDescription = item.description;
                            scrollY = 0;
                            showingTrackInfo = true;
                            infoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "Sounds" and uri "a.mp3" open "Sounds/a.mp3"; a null
                            // or empty folder opens the uri as the asset path on its own.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                                        pendingTrackItem = null;
                                        infoTask = null;
                                        trackTitle = item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    infoTask = task;
                    task.execute(new String[] { item.uri });
                    return;
                }
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed and a toast is shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                            Toast.makeText(Audio229113.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO : {

                LayoutInflater factory = LayoutInflater.from(this);
                final View view = factory.inflate(R.layout.audio_track_info, null);
                trackInfoView = view;

                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.Audio229113_activity_title)
                        .setView(view)
                        .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }

            case PROGRESS_DIALOG_TRACK_INFO : {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled and its dialog removed; with no task
                        // the cancel does nothing more.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        // Not playing: move the playlist position back
                        playlist.previous();

                        // Update the display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        // Not playing: move the playlist position forward
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        // Update the display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle: {
                        String message;
                        Playlist.ShuffleMode shuffleMode;

                        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                            message = getString(R.string.audio_shuffle_is_on);
                        } else {
                            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                            message = getString(R.string.audio_shuffle_is_off);
                        }
                    }
                    break;

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF :
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK :
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS :
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                }
                break;
                }
            }
        }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // Group 6: show the track info
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(index);
                if (item2 != null) {
                    item2.type.isLive();
                    pendingTrackItem = item2;
                    showDialog(PROGRESS_DIALOG_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {

            case 1 : // ringtone
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;

            case 2 : // notification sound
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;

            case 3 : // alarm sound
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;

            case 4 :
                if (showShareMenu) {
                    Intent intent = null;
                    String s = "";
                    Playlist workingPlaylist = playlist;
                    if (workingPlaylist != null) {
                        AudioItem item2 = workingPlaylist.getItem(index);
                        if (item2 != null) {
                            s = describeNowPlaying(item2);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case 11: // download and play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item2.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        // This break, like the play case, leads to the analytics calls below and
                        // then returns true.
                        break;
                    }
                }
                return true;

            case 12: // download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item2.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 13: { // cancel download
                AudioItem item2;
                if (playlist != null && cacheService != null) {
                    item2 = playlist.getItem(index);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                return true;
            }

            case 14:
            case 15:
                playTrackAt(index);
                break;

            case 16: // pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 18: // reset to the start
                // The rewind seeks to 0 only when this index is the current track of the list the
                // service holds; otherwise it only resets the cache size for that uri, and rows
                // are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(index), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19: // delete the cached file
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item2.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Below API 23 there is no per-app write-settings grant, so it counts as held.
     */
    private boolean canWriteSettings() {
        boolean haveWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveWriteSettings = Settings.System.canWrite(this);
        }
        else {
            haveWriteSettings = true;
        }
        return haveWriteSettings;
    }

    /**
     * Keeps the pending pair and asks for confirmation; the positive button opens the system
     * write-settings screen for this package with request code 50, whose result is handled in
     * onActivityResult, and every other choice clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new
                                Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(
                                Uri.parse("package:com.brametia.scaryringtonestodays"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean granted = canWriteSettings();
            if (granted) {
                // The storage permission may still need to be requested.
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingItemId);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the mode to the service and the list, and stores its name under REPEAT_MODE so
     * getRepeatMode and later playlists pick it up; the single toast is reused so repeated taps
     * replace its text instead of queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String s = repeatMode.name();
                editor.putString("REPEAT_MODE", s);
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads the stored mode name, with OFF as the default; valueOf throws IllegalArgumentException
     * for a stored name that is not a RepeatMode constant, and the list and service fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences settings = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The same listener serves both buttons, so it tells them apart by the which argument;
     * cancelling the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(R.string.confirm_cancel_button, listener)
                .setPositiveButton(R.string.confirm_ok_button, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
        // A swatch of -1 leaves the previously stored toolbar colour unchanged.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
        }
    }


}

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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so the adapter is created in refreshList with this activity passed in for
 * those roles.
 */
public class Audio229166 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // ======================================================================
    // CONSTANTS
    // ======================================================================

    private static final String EVENT_NAME = "Soundboard";

    // Dialog ids
    private static final int INFO_DIALOG_TAG = 2;
    /**
     * Dialog ids go through showDialog, onCreateDialog and onPrepareDialog, which switch on them,
     * so the two values must stay distinct. Showing this id is what starts a track-info fetch:
     * onPrepareDialog reads pendingItem and launches the matching task.
     */
    private static final int GETTING_INFO_PROGRESS_TAG = 3;

    /**
     * Used as the playlist's folder both when building from resources and when expanding. The same
     * folder is later prefixed to asset paths for tag reading and sent to SetRingtoneService as
     * the audio folder, so it must match where the track assets live.
     */
    private static final String PLAYLIST_KEY = "Audio229166/playlist_711100_617121_229166";
    /**
     * The same file name goes with the LOAD, SAVE and EXPAND requests, so all three act on one
     * stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio229166_playlist.json";

    // Instance state keys
    private static final String CACHED_TRACK_INFO = "GettingTrackInfo";
    /**
     * Keys for the saved-instance Bundle. onSaveInstanceState writes each value under one of these
     * constants and onCreate reads it back under the same one, so a key changed on only one side
     * silently loses that value.
     */
    private static final String LAST_BAD_HTML_SOURCE = "LastBad7Html";
    private static final String SHOWING_CACHED_TRACK_INFO = "ShowingTrackInfo";
    private static final String CACHED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String CACHED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String CACHED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String CACHED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String CACHED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String CACHED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String CACHED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Stores the refreshing flag, meaning a refresh animation was requested before the menu item
     * existed and should start once onCreateOptionsMenu finds it.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    // For Android M requestPermissions()
    private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
    /**
     * These codes serve twice: as the type argument of setSoundWithPermission and
     * requestWriteSettings, and as the request code of requestPermissions, so
     * onRequestPermissionsResult can map each result back to a RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_FOR_ALARM = 3;

    // Request code for the system "modify system settings" screen.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // One day, in milliseconds.
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    // Shared prefs file.
    private static final String PREFS_FILE = "com.brametia.scaryringtonestodays.SoundBoardActivity";

    // ======================================================================
    // STATIC FIELDS
    // ======================================================================

    private static boolean enabledByDefault = true;

    /**
     * Shared by every instance; isParentReachable asks it whether a parent activity can be
     * navigated to.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    // ======================================================================
    // INSTANCE FIELDS
    // ======================================================================

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache connection reports in; several context actions fall back to sending an
     * intent to AudioCacheService when it is null, and isCached returns false.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a running sync stops touching the list once the activity
     * is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated fresh each time onCreateDialog builds the info dialog; onPrepareDialog fills its
     * views and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's description. Saved only while the dialog shows,
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new track info is
     * loaded.
     */
    int scrollY;
    /**
     * Text fields shown in the info dialog; onPrepareDialog hides the heading, line and text of
     * any section whose string is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. A non-null value at save time means a fetch was in
     * progress, so onCreate then loads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cleared when results arrive, when the progress dialog is cancelled
     * and in onDestroy, where it is cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because InternetMetadataCallback.onError writes it from the metadata task while the
     * UI thread reads it in isNewBadHtml. Holds the last stream URI whose metadata query failed
     * with code -3 or -1, so that URI is not queried again.
     */
    volatile String lastBadHtml;

    // Playlist
    private boolean playlistExpandable;
    /**
     * True only when onCreate had no saved state. Whichever of refreshList and onServiceConnected
     * first has both a playlist and a service may auto-play track 0, then clears it so later calls
     * do not restart playback.
     */
    private boolean freshStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; onDestroy and
     * onUserLeaveHint skip stopping playback while it is true.
     */
    private boolean retaining;

    protected RecyclerView soundboardList;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, null when the menu has not been built or needRefresh removed the
     * item; startRefreshing and stopRefreshing animate it only when present.
     */
    private MenuItem refreshItem;
    /**
     * A refresh requested while refreshItem was null; onCreateOptionsMenu starts the animation
     * once the item exists.
     */
    private boolean refreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefresh;

    /**
     * True while the info dialog is meant to be visible; the dialog's Done and cancel listeners
     * clear it, and it is saved so onCreate knows the dialog was up.
     */
    boolean showingTrackInfo;

    // Current playlist
    private Playlist playlist;
    private PlaylistLoader cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
     * shown again after recreation.
     */
    private String statusText;

    /**
     * -1 until onCreate fills it from AppUtils.getAppIndex; share text uses it to look up the app
     * name.
     */
    int themeId = -1;

    // Pending request, kept while runtime permissions are requested.
    private int pendingPermissionType = -1;
    /**
     * With pendingPermissionType, remembers which sound to set for which track while a permission
     * dialog or the settings screen is open. -1 in either means no request is pending, and every
     * outcome resets both.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    // For showing trivial toast messages.
    private Toast toast = null;

    private int textColor = -536870913;
    private int highlightColor = -536870913;

    /**
     * True between onServiceConnected and unbinding; onStop unbinds only when it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack do not bind a second time while waiting.
     */
    private boolean serviceBindRequested = false;

    // The Ringtone option is only shown if the telephony API is available.
    private boolean showRingtoneOption = true;
    /**
     * Each flag gates both adding the context-menu item and acting on it in onContextItemSelected;
     * the ringtone item also needs hasTelephony.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = false;
    private boolean showShareAction = false;

    /**
     * Flipped by every timeBlinker run, so the current-time view alternates between shown and
     * hidden.
     */
    private boolean currentTimeVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread, where showTrackInfo and the asset-error path do their dialog work.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; onPause compares against it to decide whether leaving
     * the screen stops playback.
     */
    private int lastRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder carries a reference to the service; the result may be null, which the
            // checks below handle.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            updateProgress();

            // Nothing is synced while the playlist is still being loaded or expanded;
            // PlaylistManagerReceiver does that through syncWithService when the playlist arrives.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // If the audio service has no playlist, give it this one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // The service's playlist is adopted only when it is the same playlist as this
                    // one, so the list shows the service's current state. A different playlist is
                    // left alone here.
                    if (playlist.isSameAs(servicePlaylist)) { // otherwise sync with the current playlist

                        // After this the activity and the service share one playlist object, so
                        // index and state changes made through either are seen by both.
                        playlist = servicePlaylist;

                        // Uses the same player type 1 that onStart and the play button send as the
                        // PLAYER_TYPE extra.
                        audioService.playerType = 1;
                        // updateCacheState returns false, so auto-play is switched off here.
                        audioService.setAutoPlay(updateCacheState());

                        updateCacheState();

                        PlaylistAdapter adapter = (PlaylistAdapter) soundboardList.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {

                    // The service had a null or empty playlist, so it takes this one.
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 1;
                    audioService.setAutoPlay(updateCacheState());
                }

                updateCacheState();

                if (freshStart) {

                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // Auto-play runs when the service is stopped, or when it is paused on a
                    // different playlist. Example: paused on another screen's playlist gives
                    // samePlaylist false, so track 0 starts; paused on this playlist stays paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {

                        playTrack(0);
                    }

                    // Cleared only inside this branch, so a connection that arrives before the
                    // playlist leaves freshStart for refreshList to handle.
                    freshStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared, so onStop then skips unbindService.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Same binder pattern as the audio service: the service instance is read from the
            // binder's reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Loading the cache index file is requested as soon as the cache service connects.
            audioCacheService.requestLoad("Audio229166_cache.dat");

            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Clearing the flag and cacheHelper marks the cache as unavailable to later code.
            cacheServiceBound = false;
            cacheHelper = null;

            updateCacheState();
        }
    };

    // Blinks the current time view.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {

                // The view's visibility follows the flag's old value before it is flipped.
                // Example: starting from false, the first run hides the view and sets true, the
                // second shows it.
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {

        // Repeats once a second through seekBar.postDelayed while the service reports playing, and
        // stops rescheduling itself once playback stops or the seek bar is gone.
        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();

                    // getPosition returns -1 when there is no position to show; the bar is then
                    // given that value and the time text shows 0:00.
                    if (position != -1) {

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {

                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {

                        // Posting through the seek bar's own queue keeps the next update on the UI
                        // thread; no reschedule happens once isPlaying returns false.
                        seekBar.postDelayed(Audio229166.this.progressUpdater, 1000L);
                    }

                    return;
                }

                updateProgress();
            }
        }
    };

    // ======================================================================
    // METHODS
    // ======================================================================

    private String describeTrack(AudioItem item) {

        // This local shadows the trackDescription field, so building a share text never changes
        // what the info dialog shows.
        String trackDescription = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Builds "title (parts)" from whichever of artist, album and year are non-empty,
                // joined by ", ". Example: no artist, album "Night", year "1999" gives "Howl
                // (Night, 1999)"; only a year gives "Howl (1999)".
                if (hasArtist || hasAlbum || hasYear) {

                    trackDescription = title + " (";

                    if (hasArtist) {

                        trackDescription += artist;

                        if (hasAlbum) {

                            trackDescription += ", " + album;

                            if (hasYear) {
                                trackDescription += ", " + year;
                            }
                        }
                        else {

                            if (hasYear) {
                                trackDescription += ", " + year;
                            }
                        }
                    }
                    else {

                        if (hasAlbum) {

                            trackDescription += album;

                            if (hasYear) {
                                trackDescription += ", " + year;
                            }
                        }
                        else {

                            if (hasYear) {
                                trackDescription += year;
                            }
                        }
                    }

                    trackDescription += ")";
                }
                else {

                    // With no artist, album or year the title stands alone, with no brackets.
                    trackDescription = title;

                }

                // Remote items get their URI appended after one space, so a shared remote track
                // carries its source; this only happens when the item has a title.
                if (item.isRemote()) {

                    if (trackDescription.length() > 0) {

                        trackDescription += " ";
                    }

                    trackDescription += item.uri;
                }
            }
            else { // use filename if no title

                // A titleless item is described by its URI alone; with no URI either, the
                // description stays empty.
                String filename = item.uri;

                if (filename != null && filename.length() > 0) {

                    trackDescription = item.uri;

                }
            }
        }

        // The description is wrapped in the listening_to format string, which supplies the
        // surrounding wording.
        return getString(R.string.listening_to, trackDescription);
    }

    private void setSoundWithPermission(
            final int type,
            final int index) {

        // Stored first because the rationale dialog and onRequestPermissionsResult run after this
        // method returns and need the type and index.
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // True when the user turned the request down before, so an explanation dialog asks for
            // confirmation before requesting again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:

                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult maps it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(
                                                Audio229166.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:

                                        // Cancel, neutral or any other button drops the request so
                                        // a later result cannot act on it.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Dismissing with back or an outside touch drops the request the
                                // same way a cancel button does.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {

                // No explanation needed, so the system prompt appears straight away with the type
                // as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {

            // Permission already held: the sound is set right away from the type. An unknown type
            // sets nothing but still clears the pending request below.
            switch (type) {

                case PERMISSION_REQUEST_FOR_RINGTONE:

                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_FOR_NOTIFICATION:

                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_FOR_ALARM:

                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends LOAD to the playlist manager with the file name and max age unchanged. The outcome
     * returns as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR, and PlaylistManagerReceiver
     * answers NOT_LOADED by expanding. onCreate passes 0 when track info was showing or being
     * fetched, and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent(
                "com.brametia.scaryringtonestodays.Audio229166.PlaylistManager.action.LOAD",
                null,
                this,
                Audio229166_PlaylistManager.class);

        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the metadata task's callback, so the dialog work is posted to the main-thread
     * handler. infoTask and pendingItem are cleared first so a save during the post does not
     * restart the fetch.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        infoTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(GETTING_INFO_PROGRESS_TAG);

                    String metadataDescription;

                    // Compared by identity with the shared empty instance, which callers pass when
                    // the URI failed before or the query errored; then only the title and
                    // description are shown.
                    if (metadata != null && metadata != TrackMetadata.empty()) {

                        String newLineString = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {

                            // The stream's song title is appended below the title, after one blank
                            // line.
                            trackTitle = item.title + newLineString + newLineString + metadata.getSongTitle();

                        }
                        else {

                            trackTitle = item.title;
                        }

                        // Builds a multi-line block: online when status is non-zero, otherwise
                        // offline, followed by current and unique listeners, peak, maximum and
                        // bitrate, each on its own line.
                        metadataDescription
                                = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)

                                + newLineString
                                + getString(R.string.metadata_current_listeners,

                                metadata.currentListeners,
                                metadata.uniqueListeners)

                                + newLineString
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)

                                + newLineString
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)

                                + newLineString
                                + getString(R.string.metadata_bitrate, metadata.bitrate);

                    }
                    else {

                        trackTitle = item.title;
                        metadataDescription = "";
                    }

                    // Artist, album and year are blanked so those dialog sections hide; a stream
                    // shows only title, metadata block and description.
                    trackShoutcast = metadataDescription;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    scrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields just set, so they must be assigned before
                    // the dialog is shown.
                    showDialog(INFO_DIALOG_TAG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode in three places: the bound service, the loaded playlist and the REPEAT_MODE
     * preference that getRepeatMode reads first. A non-empty toastString is then shown.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastString) {

        // If the audio service is bound, set the mode there too.
        if (audioService != null) {

            audioService.setRepeatMode(mode);
        }

        // If the playlist is loaded, set the mode there.
        if (playlist != null) {

            playlist.repeatMode = mode;
        }

        // Put the selected mode in the preferences.
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                // Stored as the enum constant's name; getRepeatMode parses it with valueOf, which
                // throws for a stored name that is not a constant, so renaming a RepeatMode
                // constant breaks saved preferences.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {

            showToast(toastString);
        }
    }

    /**
     * Reuses one Toast, so quick successive messages replace the text of a single toast instead of
     * queueing several.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(Audio229166.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * One listener gets both buttons and must tell them apart by its which argument; the cancel
     * listener covers back and outside dismissal, which press neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder
                = new AlertDialog.Builder(Audio229166.this);

        builder.setMessage(message);
        builder.setPositiveButton(R.string.confirm_ok_button, buttonClickListener);
        builder.setNegativeButton(R.string.confirm_cancel_button, buttonClickListener);
        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Hooks without work in this build; they always return false.
    private static boolean updateProgress() {
        return false;
    }

    private static boolean updateNowPlaying() {
        return false;
    }

    private static boolean updateCacheState() {
        return false;
    }

    private static boolean updateShuffleState() {
        return false;
    }

    /**
     * True only with a connected cache service, a non-empty name and an existing file at the path
     * the service gives for it. CacheSyncTask calls this from its background thread, where the
     * file check does disk I/O.
     */
    private boolean isCached(String fileName) {

        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewBadHtml(String uriString) {

        // Example: with lastBadHtml holding a URI, the same URI gives false and any other non-null
        // URI gives true. A null URI gives false.
        if (uriString != null && !uriString.equals(lastBadHtml)) {

            return true;

        }
        else {

            return false;
        }
    }

    private void setTrackTitle(String track) {

        // Recorded even when the view cannot be found, so the text survives onSaveInstanceState.
        statusText = track;

        // Looked up lazily; onStop and playTrack clear the cached view so the next call finds it
        // again.
        if (trackTitleView == null) {

            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }

        if (trackTitleView != null) {

            trackTitleView.setText(track);
        }

    }

    private void setCurrentTime(String text) {

        if (currentTimeView == null) {

            // Found on first use and kept, so the progress updater and position broadcasts do not
            // search the layout each time.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {

            currentTimeView.setText(text);
        }
    }

    // Hands the playlist to the service, keeping the service's current track selected.
    private void syncWithService(Playlist newPlaylist) {

        // Without a bound service or a new playlist, nothing is handed over.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.prepare();

                // The index carry-over is skipped when the service's playlist equals this one. If it
                // holds one that is not the same playlist, the service is not handed the new one.
                if (!servicePlaylist.equals((Object) playlist)) {

                    if (!servicePlaylist.isSameAs(newPlaylist)) {

                        return;
                    }

                    // Starts from the service playlist's own current index. If that is -1, or the
                    // item at that index is not the service's current item, the current item is
                    // searched in the new playlist, first as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {

                            // Example: the service plays item B at index 2 of its old list; B now
                            // sits at index 5 in the new list, so indexOf gives 5 and the new
                            // playlist's current index becomes 5.
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {

                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {

                            // No current item in the service, so there is no index to carry over.
                            index = -1;
                        }
                    }

                    // -1 and other out-of-range values leave the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {

                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the new playlist shows what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the pending request, then asks the user to open the system screen that grants
     * modify-settings access. onActivityResult checks the result under REQUEST_WRITE_SETTINGS and
     * resumes with the storage permission step.
     */
    private void requestWriteSettings(final int type, final int index) {

        pendingPermissionType = type;
        pendingTrackIndex = index;

        showConfirmDialog(

                getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package so the settings screen
                                // opens on this app's own entry.
                                intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:

                                // Declining drops the pending request so onActivityResult has
                                // nothing to resume.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Moves the playlist's current index, reads the item at that index from the adapter and sends
     * a play intent carrying the index to the service's class. Without an adapter or a service
     * nothing plays, but the playlist index has still moved.
     */
    private void playTrack(int index) {

        if (playlist != null) {

            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        // soundboardList is set in onCreate; the adapter exists only after refreshList has run,
        // which for expandable playlists waits for the manager's broadcast.
        PlaylistAdapter adapter = (PlaylistAdapter) soundboardList.getAdapter();

        if (adapter != null) {

            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {

            // Make sure the audio service has the correct current playlist.
            audioService.setPlaylist(playlist);

            audioService.playerType = 1;
            // Auto-play is switched off so only the explicitly requested track starts.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(

                    audioService.getPlayAction(),
                    null,
                    Audio229166.this,
                    audioService.getClass());

            intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);

            startService(intent);

            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;

            // Binds with the play intent when no connection exists, and marks the request so
            // onStart does not bind again.
            if (!serviceBound) {

                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, item not a live
     * stream, and telephony for ringtones; each failure shows a long toast and returns. Otherwise
     * SetRingtoneService gets the item, folder and sound type, and reports through the
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int soundType) {

        // Check SD card is available.
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {

            // soundType always comes from one of the three RingtoneManager types in the calling
            // code, so getSoundTypeName does not reach its throwing default here.
            Toast.makeText(

                    Audio229166.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                    .show();

            return;
        }

        AudioItem item = null;

        if (playlist != null) {

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLive()) {

                    Toast.makeText(

                            Audio229166.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG)
                            .show();

                    return;
                }
                else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {

                    Toast
                            .makeText(Audio229166.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();

                    return;
                }
            }
            else {

                Toast.makeText(Audio229166.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();

                return;
            }
        }
        else {

            Toast.makeText(Audio229166.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        Intent intent = new Intent(Audio229166.this, SetRingtoneService.class);

        intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", soundType);

        startService(intent);
    }

    /**
     * Maps the three RingtoneManager sound types to display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:

                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getAnalyticsEventName() {

        // "Soundboard" becomes "soundboard_event".
        return EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * Builds a base playlist with the current shuffle and repeat modes and this class name, then
     * sends EXPAND with the four resource array ids, the file name and SAVE_AFTER_EXPANDING set.
     * The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(

                "com.brametia.scaryringtonestodays.Audio229166.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio229166_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.folder = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = Audio229166.this.getClass().getName();

        Playlist current = builder.build();
        // The base playlist goes into the manager's static holder before the intent is sent; the
        // receiver later reads the finished playlist back from that same holder with
        // getCurrentPlaylist.
        Audio229166_PlaylistManager.setCurrentPlaylist(current);

        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio229166_track_files);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio229166_track_titles);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio229166_track_descriptions);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio229166_track_types);

        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshing();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, restores the
     * saved scroll position, then runs the same fresh-start auto-play check as onServiceConnected.
     */
    private void refreshList() {

        // Nothing happens before onCreate has found the RecyclerView.
        if (soundboardList == null) {

            return;
        }

        if (soundboardList.getAdapter() == null) {

            soundboardList.setAdapter(new PlaylistAdapter(

                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio229166));

        }
        else {

            PlaylistAdapter adapter = (PlaylistAdapter) soundboardList.getAdapter();

            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preferences file, separate from PREFS_FILE that
        // holds the repeat mode; saveListIndex writes the same "listIndex" key.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {

            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If the service is not connected yet, freshStart stays set and onServiceConnected makes
        // the auto-play decision.
        if (freshStart) {

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                // If not playing, auto-play first track.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {

                    playTrack(0);
                }

                freshStart = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;

        // If there is a saved key, use that.
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        if (preferences != null) {

            // With preferences available, the result is the stored mode, or OFF when nothing is
            // stored; valueOf throws IllegalArgumentException if the stored name is not a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(

                    preferences.getString(

                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (mode != null) {
            return mode;

        }

        // If there is a loaded playlist, use its key.
        if (playlist != null) {
            return playlist.repeatMode;

        }

        // If there is a bound service, use its key.
        if (audioService != null) {
            return audioService.getRepeatMode();
        }

        // Otherwise use default.
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // mode starts as SEQUENTIAL and is returned at once, so every caller gets SEQUENTIAL, and
        // that is the value written into each built, loaded or expanded playlist.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode != null) {
            return mode;

        }

        // If there is a loaded playlist, use its key.
        if (playlist != null) {
            return playlist.shuffleMode;

        }

        // If there is a bound service, use its key.
        if (audioService != null) {
            return audioService.getShuffleMode();
        }

        // Otherwise use default.
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void saveListIndex() {

        if (layoutManager != null) {

            // Uses the first fully visible row. NO_POSITION, as with an empty list or no fully
            // visible row, is stored as 0 so refreshList scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {

                    editor.putInt("listIndex", listIndex);
                    // commit writes synchronously, so the index is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {

        // Checks only that the service holds this playlist, not that it is playing; prev, next and
        // AudioServiceReceiver use it to decide whether the service or the local playlist acts.
        return audioService != null

                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {

        boolean result;

        // From API 23 modifying system settings needs a separate user grant, checked with
        // canWrite; before that the manifest permission suffices, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            result = Settings.System.canWrite(Audio229166.this);

        }
        else {

            result = true;
        }

        return result;
    }

    private boolean hasTelephony() {

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
        boolean result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    private void startRefreshing() {

        // With the menu item present the animation starts at once and nothing stays pending;
        // otherwise refreshing records the request for onCreateOptionsMenu.
        if (refreshItem != null) {

            MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;

        }
        else {

            refreshing = true;
        }
    }

    private void stopRefreshing() {

        // Clears the pending flag even without a menu item, so a later menu build does not start
        // the animation.
        if (refreshItem != null) {

            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshing = false;
    }

    /**
     * Sends SAVE with the file name; PLAYLIST_SAVED is a no-op in the receiver and save errors
     * only log a status.
     */
    private void savePlaylist() {

        Intent intent = new Intent(

                "com.brametia.scaryringtonestodays.Audio229166.PlaylistManager.action.SAVE",
                null,
                this,
                Audio229166_PlaylistManager.class);

        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        // The playlist manager service can access the same playlist object in memory.
        Audio229166_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // ======================================================================
    // INTERFACE
    // ======================================================================

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio229166_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return EVENT_NAME;
    }

    // ======================================================================
    // IMPLEMENTATION
    // ======================================================================

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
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
    protected boolean isParentReachable() {

        return parentHelper.isReachable(this, "material");
    }

    // return string array of possible parent activities
    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {

        // -1 is skipped, so toolbarColor keeps its previous value.
        if (color != -1) {

            toolbarColor = color;
        }
    }

    // ----------------------------------------------------------------------

    @Override
    protected void onStart() {

        super.onStart();

        // The player type is read again on every start, so a changed preference applies after
        // returning to the screen.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 1 unless bound or already waiting; the
        // connection then syncs the playlist in onServiceConnected.
        if (!serviceBound && !serviceBindRequested) {

            serviceBindRequested = true;

            Intent intent = new Intent(

                    "com.brametia.scaryringtonestodays.soundboard.action.START",
                    null,
                    Audio229166.this,
                    SoundboardService.class);

            intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // A null receiver field means not registered; onStop unregisters and nulls each field, so
        // every receiver is registered once per start and stop pair.
        if (audioServiceReceiver == null) {

            IntentFilter actionFilter = new IntentFilter();

            actionFilter.addAction("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");

            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the broadcast receiver.
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the receiver.
            if (audioServiceReceiver != null) {

                registerReceiver(audioServiceReceiver, actionFilter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter actionFilter = new IntentFilter();

            actionFilter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the broadcast receiver.
            setRingtoneReceiver = new SetRingtoneReceiver();

            // Register the receiver.
            if (setRingtoneReceiver != null) {

                registerReceiver(setRingtoneReceiver, actionFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter actionFilter = new IntentFilter();

            actionFilter.addAction("com.brametia.scaryringtonestodays.Audio229166.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter.addAction("com.brametia.scaryringtonestodays.Audio229166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("com.brametia.scaryringtonestodays.Audio229166.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("com.brametia.scaryringtonestodays.Audio229166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("com.brametia.scaryringtonestodays.Audio229166.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate the broadcast receiver.
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register the receiver.
            if (playlistManagerReceiver != null) {

                registerReceiver(playlistManagerReceiver, actionFilter);
            }
        }
    }

    @Override
    protected void onStop() {

        // Saves the expanded playlist unless the manager is already saving or expanding, cancels
        // the cache sync, unbinds, unregisters all receivers, drops cached views and stops the
        // refresh animation.
        super.onStop();

        // If the playlist is expandable and is expanded, then save the expanded version.
        if (playlistExpandable && !Audio229166_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both bind flags are reset so the next onStart binds again.
        if (serviceBound) {

            unbindService(serviceConnection);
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

        // These views are found again on demand, so holding them across a stop is not needed.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    protected void onRestart() {

        // Only expandable playlists react: the manager's stored status decides whether to expand
        // again or reload with the one-day max age; any other status changes nothing.
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio229166_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {

                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // This callback runs when the activity is being recreated for a configuration change; the
        // flag lets onDestroy and onUserLeaveHint keep playback going.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Playback is stopped only when the rotation still matches onCreate's. Example: created at
        // ROTATION_0 and left at ROTATION_0 sends stop; turned to ROTATION_90, as when the screen
        // rotates and the activity is recreated, keeps playing.
        if (audioService != null && audioService.isPlaying()) {

            Display display

                    = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {

                int rotation = display.getRotation();

                if (lastRotation == rotation) {

                    startService(new Intent(

                            audioService.getStopAction(),
                            null,
                            Audio229166.this,
                            audioService.getClass()));
                }
            }
        }

        // Save list index when pausing.
        saveListIndex();

        // Reset here so a later ordinary destroy stops playback.
        retaining = false;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Stops playback on a real finish; during a configuration change retaining is true and the
        // music continues.
        if (audioService != null && !retaining && audioService.isPlaying()) {

            startService(new Intent(

                    audioService.getStopAction(),
                    null,
                    Audio229166.this,
                    audioService.getClass()));
        }

        // A running info task is cancelled so its callback does not show a dialog for a destroyed
        // activity.
        if (infoTask != null) {

            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadBanner(

                Audio229166.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio229166_activity_title);

        // soundboardList must be set before refreshList or playTrack runs; both read it without a
        // null check on the adapter path.
        soundboardList = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        soundboardList.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        soundboardList.setLayoutManager(layoutManager);

        if (themeId == -1) {

            // Looked up once; a value already set is kept.
            themeId = AppUtils.getAppIndex(this);
        }

        // restore field values if set
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_CACHED_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_SOURCE);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(CACHED_TRACK_INFO);

            // A saved pendingItem means a fetch was cut short by recreation, which also forces a
            // playlist reload with max age 0 below.
            if (pendingItem != null) {

                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString(CACHED_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(CACHED_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(CACHED_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(CACHED_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(CACHED_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(CACHED_TRACK_INFO_DESCRIPTION);
            scrollY = savedInstanceState.getInt(CACHED_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            // Puts the saved status line back into the title view.
            if (statusText != null) {

                setTrackTitle(statusText);
            }

            // Refresh flags and expandability come from saved state; the branch below may
            // recompute expandability.
            refreshing = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // only play at start if there was no saved instance state
        freshStart = savedInstanceState == null;

        // Get playlist and refresh list.
        if (!Audio229166_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandability is decided from the track-type and track-file resource arrays.
            playlistExpandable

                    = Playlist.isExpandable(

                    this,
                    R.array.Audio229166_track_types,
                    R.array.Audio229166_track_files);

            if (playlistExpandable) {

                // The refresh menu item stays available for expandable playlists; the list fills
                // when the load broadcast arrives.
                needRefresh = true;

                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : PLAYLIST_MAX_AGE_MILLIS);
            }
            else {

                // A non-expandable playlist is built synchronously from four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.folder = PLAYLIST_KEY;

                Playlist.PlaylistExpander resourceBuilder = builder
                        .withResources(
                                this,
                                R.array.Audio229166_track_files,
                                R.array.Audio229166_track_titles,
                                R.array.Audio229166_track_descriptions,
                                R.array.Audio229166_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = Audio229166.this.getClass().getName();

                this.playlist = resourceBuilder.build();

                refreshList();

            }
        }
        else {

            // The manager is already busy, so the playlist will arrive by broadcast; expandability
            // is recomputed only on a fresh start because saved state restored it otherwise.
            if (savedInstanceState == null) {

                playlistExpandable

                        = Playlist.isExpandable(

                        this,
                        R.array.Audio229166_track_types,
                        R.array.Audio229166_track_files);

                needRefresh = playlistExpandable;
            }

            // An expansion in progress shows the refresh animation, or queues it until the menu
            // exists.
            if (Audio229166_PlaylistManager.isExpanding(this)) {

                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(

                Audio229166.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display

                = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {

            // Recorded for onPause's rotation comparison.
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is in progress, which is how onCreate recognises an
        // interrupted fetch.
        if (pendingItem != null) {

            savedInstanceState.putParcelable(CACHED_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML_SOURCE, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_CACHED_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {

                scrollY = scrollView.getScrollY();
                savedInstanceState.putInt(CACHED_TRACK_INFO_SCROLL_Y, scrollY);
            }
        }

        savedInstanceState.putString(CACHED_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(CACHED_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(CACHED_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(CACHED_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(CACHED_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(CACHED_TRACK_INFO_DESCRIPTION, trackDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshing);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    // call the superclass method first
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    // ----------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When showShareAction is false the share item is removed from the menu entirely;
        // otherwise it is forced into the toolbar with an icon.
        if (showShareAction) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        }
        else {

            // Remove "Share" from the menu.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a refresh requested earlier
        // starts animating now that the item exists.
        if (needRefresh) {

            refreshItem = menu.findItem(R.id.refresh);

            if (refreshing) {

                startRefreshing();
            }
        }
        else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem mM = menu.findItem(R.id.repeat_mode);

        if (mM != null) {

            SubMenu mS = mM.getSubMenu();

            if (mS != null) {

                // The stored repeat mode decides which submenu item is checked each time the menu
                // is prepared; OFF and any unlisted mode check repeat_mode_off.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = mS.findItem(repeatItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Handle menu click events.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items handled here return true; everything else goes to the superclass.
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.stop:

                handled = true;

                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, Audio229166.this, audioService.getClass()));
                }

                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:

                handled = true;

                Toast.makeText(

                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();

                break;

            case R.id.share:

                handled = true;

                String shareText = "";

                // Uses the service's now-playing text unless it is empty or equals the no_track
                // string, and appends the URI for remote items. Without a service track, the
                // playlist's current item is described; failing both, the app name is shared.
                if (audioService != null && audioService.hasTrack()) {

                    String description = audioService.getNowPlayingText();

                    if (description != null
                            && description.length() > 0
                            && !description.equals(getString(R.string.no_track))) {

                        shareText = getString(R.string.listening_to, description);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null && item1.isRemote()) {

                        if (shareText.length() > 0) shareText += " ";

                        shareText += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {

                    shareText = getString(R.string.listening_to, AppUtils.getAppName(Audio229166.this, themeId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                break;

            case R.id.refresh:

                handled = true;

                // The scroll position is saved first so refreshList can restore it after the
                // expanded playlist arrives.
                saveListIndex();
                expandPlaylist();

                String event = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();

                break;

            case R.id.repeat_mode_off: {

                // Repeat items count as handled only with a loaded playlist; otherwise they fall
                // through to the superclass.
                if (playlist != null) {

                    handled = true;

                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }

                break;
            }

            case R.id.repeat_mode_single: {

                if (playlist != null) {

                    handled = true;

                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }

                break;
            }

            case R.id.repeat_mode_all: {

                if (playlist != null) {

                    handled = true;

                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }

                break;
            }

            case R.id.shuffle_mode_off: {

                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

                break;
            }

            case R.id.shuffle_mode_on: {

                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

                break;
            }

            default:

                break;
        }

        if (handled) {

            return true;

        }
        else {

            if (super.onOptionsItemSelected(item)) {

                return true;
            }
        }

        return false;
    }

    @Override
    protected void onUserLeaveHint() {

        // Leaving the app, for example with the home key, stops playback unless a configuration
        // change is under way.
        if (audioService != null && !retaining && audioService.isPlaying()) {

            startService(new Intent(

                    audioService.getStopAction(),
                    null,
                    Audio229166.this,
                    audioService.getClass()));
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    // ----------------------------------------------------------------------

    @Override
    public void onClick(View view) {

        // A null view is ignored.
        if (view == null) {

            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {

                // The service gets this playlist before the play intent, which carries the current
                // index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent intent = new Intent(

                        audioService.getPlayAction(),
                        null,
                        Audio229166.this,
                        audioService.getClass());

                intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);

                startService(intent);

                String event = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {

            if (audioService != null) {

                startService(new Intent(audioService.getPauseAction(), null, Audio229166.this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {

            if (audioService != null) {

                startService(new Intent(audioService.getStopAction(), null, Audio229166.this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {

            // When the service holds this playlist it changes tracks itself; otherwise only the
            // local playlist's index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {

                startService(new Intent(audioService.getPrevAction(), null, Audio229166.this, audioService.getClass()));
            }
            else if (playlist != null) {

                playlist.previous();

                RecyclerView.Adapter adapter = soundboardList.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
            else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {

            if (isPlayingThisPlaylist()) {

                startService(new Intent(audioService.getNextAction(), null, Audio229166.this, audioService.getClass()));
            }
            else if (playlist != null) {

                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = soundboardList.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
            else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {

            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else {

                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
            // the new mode.
            switch (getRepeatMode()) {

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    // Called by the adapter when an item is clicked.
    @Override
    public void onItemClick(int position) {

        // Negative positions such as -1 are ignored.
        if (position < 0) {

            return;
        }

        playTrack(position);

        String event = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();

    }

    /**
     * Items are added with the action in the group id and the track index in the item id;
     * onContextItemSelected decodes them in that form.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

        // Sound context menus can have ringtone, notification, alarm and share items.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {

                menu.setHeaderTitle(item.title);

            }
            else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs telephony, matching the check setAsSound makes.
            if (showRingtoneOption && hasTelephony()) {

                menu.add(

                        1,
                        trackIndex,
                        0, // order
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {

                menu.add(

                        2,
                        trackIndex,
                        0, // order
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {

                menu.add(

                        3,
                        trackIndex,
                        0, // order
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {

                menu.add(

                        4,
                        trackIndex,
                        0, // order
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track index and the group id carries the action, as set up in
        // onCreateItemContextMenu. So id -1 cannot be a track and is passed to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {

            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info
        if (groupId == 6) {

            if (playlist != null) {

                AudioItem thisItem = playlist.getItem(trackIndex);

                if (thisItem != null) {

                    thisItem.type.isLive();

                    // pendingItem must be set before showDialog, because onPrepareDialog for the
                    // progress dialog reads it to start the fetch.
                    pendingItem = thisItem;
                    showDialog(GETTING_INFO_PROGRESS_TAG);
                }
            }

            return true;
        }

        // Groups 1 to 4 match the menu items added in onCreateItemContextMenu. Each action runs only
        // while its show flag is still on.
        switch (groupId) {

            case 1: // ringtone

                if (showRingtoneOption) {

                    // Needs modify-settings access first; without it requestWriteSettings asks and
                    // onActivityResult continues to the storage permission step.
                    if (canWriteSettings()) {

                        setSoundWithPermission(PERMISSION_REQUEST_FOR_RINGTONE, trackIndex);
                    }
                    else {

                        requestWriteSettings(PERMISSION_REQUEST_FOR_RINGTONE, trackIndex);
                    }
                }

                return true;

            case 2: // notification sound

                if (showNotificationOption) {

                    if (canWriteSettings()) {

                        setSoundWithPermission(PERMISSION_REQUEST_FOR_NOTIFICATION, trackIndex);
                    }
                    else {

                        requestWriteSettings(PERMISSION_REQUEST_FOR_NOTIFICATION, trackIndex);
                    }
                }

                return true;

            case 3: // alarm sound

                if (showAlarmOption) {

                    if (canWriteSettings()) {

                        setSoundWithPermission(PERMISSION_REQUEST_FOR_ALARM, trackIndex);
                    }
                    else {

                        requestWriteSettings(PERMISSION_REQUEST_FOR_ALARM, trackIndex);
                    }
                }

                return true;

            case 4: // share

                if (showShareOption) {

                    // Shares the track's description as plain text; a missing playlist or item
                    // shows an error toast instead.
                    Intent intent = null;
                    AudioItem thisItem = null;

                    if (playlist != null) {

                        thisItem = playlist.getItem(trackIndex);

                        if (thisItem != null) {

                            String shareText = describeTrack(thisItem);

                            if (shareText.length() == 0) {

                                shareText = getString(R.string.listening_to, AppUtils.getAppName(Audio229166.this, themeId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {

                            Toast.makeText(

                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {

                        Toast.makeText(

                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {

                        startActivity(intent);
                        return true;
                    }
                }

                return true;

            case 11: // download and play

                if (playlist != null) {

                    AudioItem thisItem = playlist.getItem(trackIndex);

                    // Only downloadable, non-live items are fetched. With a connected cache
                    // service the download starts directly; otherwise a DOWNLOAD intent with
                    // AUTOPLAY true goes to AudioCacheService.
                    if (thisItem != null && thisItem.isDownloadable() && !thisItem.type.isLive()) {

                        if (audioCacheService != null) {

                            audioCacheService.startDownload(thisItem.uri, false, true);

                        }
                        else {

                            Intent cacheIntent = new Intent(

                                    "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", thisItem.uri);
                            cacheIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);

                            startService(cacheIntent);
                        }

                        break;
                    }
                }

                return true;

            case 12: // download only

                if (playlist != null) {

                    AudioItem thisItem = playlist.getItem(trackIndex);

                    // Same as download and play, but AUTOPLAY is false and the startDownload flag
                    // is false too.
                    if (thisItem != null && thisItem.isDownloadable() && !thisItem.type.isLive()) {

                        if (audioCacheService != null) {

                            audioCacheService.startDownload(thisItem.uri, false, false);
                            return true;

                        }
                        else {

                            Intent pinIntent = new Intent(

                                    "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            pinIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", thisItem.uri);
                            pinIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);

                            startService(pinIntent);
                            return true;
                        }
                    }
                }

                return true;

            case 13: // cancel download

                // Cancelling needs a connected cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {

                    AudioItem thisItem = playlist.getItem(trackIndex);

                    if (thisItem != null) {

                        audioCacheService.cancelDownload(thisItem.uri);
                        return true;
                    }
                }

                return true;

            case 14:
            case 15: // play

                // Unlike the other cases this breaks to the shared return at the end of the
                // method.
                playTrack(trackIndex);
                break;

            case 16: // pause

                // Acts only when the service holds this playlist and the chosen track is its
                // current one; a pause for any other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(

                            audioService.getPauseAction(),
                            null,
                            Audio229166.this,
                            audioService.getClass());

                    startService(intent);
                    return true;
                }

                return true;

            case 17: // stop

                // Same guard as pause: only the service's current track of this playlist can be
                // stopped from its row.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(

                            audioService.getStopAction(),
                            null,
                            Audio229166.this,
                            audioService.getClass());

                    startService(intent);
                    return true;
                }

                return true;

            case 18: // restart

                if (audioService != null && playlist != null) {

                    boolean updated = false;

                    // On the current track of the service's playlist, restart seeks to 0 and also
                    // resets the cached size. On any other track, only the cached size is reset,
                    // and only if the cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {

                            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                        }

                        updated = true;

                    }
                    else if (audioCacheService != null) {

                        audioCacheService.setSize(playlist.getUri(trackIndex), 0);

                        updated = true;
                    }

                    if (updated) {

                        RecyclerView.Adapter ra = soundboardList.getAdapter();

                        if (ra != null) {

                            ra.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                return true;

            case 19: // delete

                if (playlist != null) {

                    AudioItem thisItem = playlist.getItem(trackIndex);

                    if (thisItem != null) {

                        // With a connected cache service the item is deleted directly; otherwise a
                        // DELETE intent goes to AudioCacheService.
                        if (audioCacheService != null) {

                            audioCacheService.deleteItem(thisItem.uri);
                            return true;

                        }
                        else {

                            Intent deleteIntent = new Intent(

                                    "com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            deleteIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", thisItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }

                return true;

            default:

                return super.onContextItemSelected(item);
        }

        String event = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {

        // The request code is the pending type. An empty grant array, delivered when the request
        // is interrupted, counts as a denial.
        switch (requestCode) {

            case PERMISSION_REQUEST_FOR_RINGTONE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case PERMISSION_REQUEST_FOR_NOTIFICATION:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case PERMISSION_REQUEST_FOR_ALARM:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every outcome, including codes passed to the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        // resultCode is not consulted; access is checked again with canWriteSettings, and on
        // success the pending request resumes with the storage step.
        if (requestCode == REQUEST_WRITE_SETTINGS) {

            if (canWriteSettings()) {

                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {

                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {

                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case INFO_DIALOG_TAG:

                // A new view is inflated whenever the dialog is built, and the field is replaced
                // so onPrepareDialog fills the view that is actually displayed.
                trackInfoView = LayoutInflater.from(Audio229166.this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(Audio229166.this)

                        .setTitle(R.string.Audio229166_activity_title)
                        .setView(trackInfoView)

                        .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Closing the dialog by Done or cancel clears the flag, so it is
                                // not saved as showing.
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

            case GETTING_INFO_PROGRESS_TAG:

                ProgressDialog progressDialog = new ProgressDialog(Audio229166.this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling the progress dialog cancels a running fetch and drops
                        // pendingItem, so no info dialog follows.
                        if (infoTask != null) {

                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(GETTING_INFO_PROGRESS_TAG);
                        }
                    }
                });

                dialog = progressDialog;

                break;

            default:

                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(
            int id,
            Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case INFO_DIALOG_TAG:

                // Runs each time the dialog is shown, filling it from the track fields; a missing
                // title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        titleText.setText(

                                trackTitle != null && trackTitle.length() > 0

                                        ? trackTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section is a heading, line and text group that is shown only when its
                    // string is non-empty and hidden with GONE otherwise, so empty sections take
                    // no space.
                    if (trackArtist != null && trackArtist.length() > 0) {

                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {

                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }

                    }
                    else {

                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    // Album follows the same show-or-hide rule as artist.
                    if (trackAlbum != null && trackAlbum.length() > 0) {

                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {

                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }

                    }
                    else {

                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    // Year follows the same rule.
                    if (trackYear != null && trackYear.length() > 0) {

                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {

                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }

                    }
                    else {

                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View streamHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View streamLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView streamTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    // The stream metadata block follows the same rule; showTrackInfo fills it only
                    // for live items.
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {

                        if (streamHeadingView != null) {
                            streamHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (streamLineView != null) {

                            streamLineView.setVisibility(View.VISIBLE);
                        }

                        if (streamTextView != null) {
                            streamTextView.setText(trackShoutcast);
                            streamTextView.setVisibility(View.VISIBLE);
                        }

                    }
                    else {

                        if (streamHeadingView != null) {
                            streamHeadingView.setVisibility(View.GONE);
                        }

                        if (streamLineView != null) {
                            streamLineView.setVisibility(View.GONE);
                        }

                        if (streamTextView != null) {
                            streamTextView.setVisibility(View.GONE);
                        }
                    }

                    View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    // The description follows the same rule, and is the only section that restores
                    // a scroll position.
                    if (trackDescription != null && trackDescription.length() > 0) {

                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descLineView != null) {

                            descLineView.setVisibility(View.VISIBLE);
                        }

                        if (descTextView != null) {
                            descTextView.setText(trackDescription);
                            descTextView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the layout is done.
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

                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.GONE);
                        }

                        if (descLineView != null) {
                            descLineView.setVisibility(View.GONE);
                        }

                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case GETTING_INFO_PROGRESS_TAG:

                final AudioItem item = pendingItem;

                // Without a pending item there is nothing to fetch, so the else branch closes the
                // progress dialog and shows unable_to_get_track_info.
                if (item != null) {

                    // Live streams query metadata from the URL, unless it failed before. Assets
                    // read tags through a file descriptor, and anything else is read remotely.
                    if (item.type.isLive()) {

                        // A URI that failed before skips the network query and shows the info
                        // straight away with empty metadata.
                        if (isNewBadHtml(item.uri)) {

                            // Kept set while the task runs so onSaveInstanceState can store it.
                            pendingItem = item;

                            InternetMetadataCallback callback

                                    = new InternetMetadataCallback(this, item);

                            MetadataTask sourceTask = new MetadataTask(callback);

                            infoTask = sourceTask;

                            sourceTask.execute(item.uri);

                        }
                        else {

                            showTrackInfo(item, TrackMetadata.empty());
                        }

                    }
                    else {

                        pendingItem = item;

                        TrackInfoCallback callback

                                = new TrackInfoCallback() {

                            // Closes the progress dialog, fills the fields from the tags or blanks
                            // them when info is null, and shows the info dialog; the stream block
                            // stays empty for non-live items.
                            @Override
                            public void onTrackInfo(TrackInfo info) {

                                removeDialog(GETTING_INFO_PROGRESS_TAG);
                                pendingItem = null;

                                trackTitle = item.title;

                                if (info != null) {

                                    trackArtist = info.artist;
                                    trackAlbum = info.album;
                                    trackYear = info.year;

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

                                showDialog(INFO_DIALOG_TAG);
                            }
                        };

                        if (item.isAsset()) {

                            AssetInfoTask sourceTask = new AssetInfoTask(callback);
                            infoTask = sourceTask;

                            try {

                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // Example: folder "abc" and URI "x.mp3" open "abc/x.mp3"; an empty
                                // or null folder opens the URI as is.
                                if (folder == null || "".equals(folder)) {

                                    fileName = item.uri;

                                }
                                else {

                                    fileName = folder + "/" + fileName;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which leads to the fallback below.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);

                                sourceTask.execute(afd);

                            }
                            catch (IOException e) {

                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {

                                    // Posted rather than run in place, so the info dialog is shown
                                    // after the current onPrepareDialog call returns; it shows
                                    // only title and description.
                                    Runnable r = new Runnable() {

                                        @Override
                                        public void run() {

                                            removeDialog(GETTING_INFO_PROGRESS_TAG);
                                            pendingItem = null;
                                            infoTask = null;

                                            trackTitle = item.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            scrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(INFO_DIALOG_TAG);
                                        }
                                    };

                                    handler.post(r);
                                }
                            }
                        }
                        else {

                            // Items that are neither live nor assets are read from their URI by a
                            // remote task.
                            RemoteInfoTask sourceTask = new RemoteInfoTask(callback);
                            infoTask = sourceTask;
                            sourceTask.execute(item.uri);
                        }
                    }
                }
                else {

                    if (handler != null) {

                        Runnable r = new Runnable() {

                            @Override
                            public void run() {

                                removeDialog(GETTING_INFO_PROGRESS_TAG);

                                Toast.makeText(Audio229166.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };

                        handler.post(r);
                    }
                }

                break;
        }
    }

    // ----------------------------------------------------------------------
    // INNER CLASSES
    // ----------------------------------------------------------------------

    // Broadcast
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for the RINGTONE_SET and ERROR actions from SetRingtoneService.
         */
        @Override
        public void onReceive(

                Context context,
                Intent intent) {

            String action = intent.getAction();

            if (!"com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action)) {

                "com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(

                Context context,
                Intent intent) {

            updateCacheState();
        }
    }

    // Broadcast
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(

                Context context,
                Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this list reacts only while the
            // service holds this playlist.
            if (!isPlayingThisPlaylist()) {

                return;
            }

            if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                int playerType = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);

                // A state change only redraws the rows, which reflect the shared playlist's state.
                RecyclerView.Adapter adapter = soundboardList.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {

                // Uses the position from the broadcast when the seek bar exists, in the same
                // format as the progress updater.
                if (seekBar != null) {

                    int seekPosition = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {

                    updateProgress();
                }

            }
            else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                updateNowPlaying();

            }
            else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {

                // Handled in the state change broadcast.

            }
            else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");

                if (errorMessage != null) {

                    // The error text replaces the title line and, through setTrackTitle, is saved
                    // as statusText.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Broadcast
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(

                Context context,
                Intent intent) {

            final String action = intent.getAction();

            if ("com.brametia.scaryringtonestodays.Audio229166.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Evaluated before the playlist is replaced: true when the service had no playlist
                // or held the old one, meaning it should follow the new one.
                boolean playlistMatchedService =

                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap so the loaded playlist takes the current user
                // settings rather than those it was stored with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio229166_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    // Update the repeat mode in the new playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The loaded playlist is handed to the service with its current index carried
                    // over, before the list is redrawn.
                    syncWithService(playlist);

                    refreshList();
                    // Saved again right after loading, so the stored file reflects the modes just
                    // applied.
                    savePlaylist();

                    if (playlistMatchedService) {

                        // Sync the service with the new playlist, which matches the old playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                    updateShuffleState();
                    updateProgress();
                    updateCacheState();
                }

            }
            else if ("com.brametia.scaryringtonestodays.Audio229166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable stored playlist, so it is rebuilt from resources; the expanded result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            }
            else if ("com.brametia.scaryringtonestodays.Audio229166.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same before-swap check as for a loaded playlist.
                boolean playlistMatchedService =

                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio229166_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;

                    // Update the repeat mode in the new playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshList();

                    if (playlistMatchedService) {

                        // Sync the service with the new playlist, which matches the old playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                    updateCacheState();
                }

                // The animation stops even if no expanded playlist was found.
                stopRefreshing();

            }
            else if ("com.brametia.scaryringtonestodays.Audio229166.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do on a successful save.

            }
            else if ("com.brametia.scaryringtonestodays.Audio229166.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");

                if (statusString != null) {

                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:

                            // Only an expansion error needs handling here, to stop the refresh
                            // animation that expandPlaylist started.
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private static class InternetMetadataCallback implements MetadataTask.MetadataCallback {

        final Audio229166 activity;
        final AudioItem item;

        InternetMetadataCallback(
                Audio229166 activity,
                AudioItem item) {

            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadata(TrackMetadata metadata) {

            // showTrackInfo posts its work to the main thread, so this may be called from any
            // thread.
            activity.showTrackInfo(item, metadata);
        }

        @Override
        public void onError(String url, int errorType) {

            // Remember the source for these error codes so it is not queried again.
            switch (errorType) {

                // Only codes -3 and -1 record the URL; after other errors the same URL is queried
                // again next time.
                case -3:
                case -1:

                    activity.lastBadHtml = url;
                    break;

                default:

                    break;
            }

            // Every error still ends in the info dialog, with empty metadata.
            activity.showTrackInfo(item, TrackMetadata.empty());
        }
    }

    // ======================================================================
    // PRIVATE CLASSES
    // ======================================================================

    // Asynchronous task to sync the cache status with the playlist and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be set before execute; doInBackground reads its fields from the worker thread.
         */
        Audio229166 owner;

        /**
         * Walks every playlist item: entries marked downloaded whose file is gone are reset,
         * queued items start downloading on a fast connection, stale PLAYING or STREAMING marks
         * are set to STOPPED, and the current item gets the service's live state. The result tells
         * onPostExecute whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] args) {

            boolean needUpdate = false;

            if (owner.playlist != null && owner.audioCacheService != null) {

                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean isFastConnection = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {

                    // When another playlist is playing, currentItem is the empty item, so no row
                    // counts as current.
                    boolean isPlaylistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int cacheCount = owner.playlist.size();

                    for (int i = 0; i < cacheCount; i++) {

                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop within one item.
                        if (isCancelled()) break;

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {

                            String fileName = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (owner.audioCacheService.hasItem(fileName)) {

                                CacheItem cacheItem = owner.audioCacheService.getItem(fileName);

                                // Check if the file is still there.
                                if (cacheItem.downloaded) {

                                    boolean fileExists = false;

                                    // With the cache unavailable fileExists stays false, so every
                                    // entry marked downloaded is reset. Example: three downloaded
                                    // items with no cache available all become not downloaded and
                                    // needUpdate is true.
                                    if (cacheAvailable) {

                                        fileExists = owner.isCached(fileName);
                                    }

                                    if (!fileExists) {

                                        owner.audioCacheService.setDownloaded(fileName, false);
                                        needUpdate = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // If there is a fast connection and the file is queued, start downloading it.
                                if (isFastConnection && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLive()) {

                                        owner.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {

                                    if (!isPlaylistPlaying || !isCurrentItem) {

                                        owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            if (isPlaylistPlaying && isCurrentItem) {

                                // Playing maps to STREAMING or PLAYING by isStreaming, paused maps
                                // to PAUSED, and any other state leaves the cache entry alone.
                                if (owner.audioService.isPlaying()) {

                                    CacheItem.CacheState cacheState = owner.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    owner.audioCacheService.setStatus(fileName, cacheState);

                                    needUpdate = true;

                                } else if (owner.audioService.isPaused()) {

                                    owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }

                        }
                    }
                }
                else {

                    // Without a service there is no play state to sync, so only the downloaded
                    // flags are checked.
                    int cacheCount = owner.playlist.size();

                    for (int i = 0; i < cacheCount; i++) {

                        if (isCancelled()) break;

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {

                            String fileName = item.uri;

                            if (owner.audioCacheService.hasItem(fileName)) {

                                CacheItem cacheItem = owner.audioCacheService.getItem(fileName);

                                if (cacheItem.downloaded) {

                                    boolean fileExists = false;

                                    if (cacheAvailable) {

                                        fileExists = owner.isCached(fileName);
                                    }

                                    if (!fileExists) {

                                        owner.audioCacheService.setDownloaded(fileName, false);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {

                AudioCacheService audioCacheService
                        = owner.audioCacheService;

            }

            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Runs on the UI thread, and redraws only when something changed and the task was not
            // cancelled.
            Boolean needUpdate = (Boolean) result;

            if (!isCancelled() && needUpdate) {

                if (owner.soundboardList != null) {

                    RecyclerView.Adapter adapter = owner.soundboardList.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}

/*
 * Runs a screen that lists audio tracks in a RecyclerView, plays them through a bound
 * SoundboardService, and offers per-track context actions: setting a ringtone, notification or
 * alarm sound, sharing, caching and showing track info. The playlist is either built straight from
 * resource arrays in onCreate or, when expandable, obtained from Audio229121_PlaylistManager. That
 * manager is started with intents and answers with broadcasts, which PlaylistManagerReceiver turns
 * into the playlist field, a syncPlaylist call and a refreshList call. The playlist and service
 * fields are read by most methods, and most playback commands reach the service as startService
 * intents rather than direct calls. onStart binds the service and registers the receivers, and
 * onStop unbinds and unregisters them. Multi-step flows such as permission prompts and the info
 * dialog keep their progress in pending fields that outlive each callback.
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
 * Acts as its own click, item-click and context-menu listener, so PlaylistAdapter and the player
 * buttons call straight back into onClick, onItemClick and onCreateItemContextMenu; the chosen
 * context menu entry then arrives through the standard onContextItemSelected.
 */
public class Audio229121 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the stored playlist file that the playlist manager loads, saves and expands into;
     * the same name is sent with the LOAD, SAVE and EXPAND intents, so all three act on one stored
     * copy.
     */
    private static final String PLAYLIST_FILENAME = "Audio229121_playlist.json";
    /**
     * Cache data file name that the cache service is asked to load as soon as cacheConnection
     * reports a connection.
     */
    private static final String STREAM_CACHE_FILENAME = "Audio229121_cache.dat";
    /**
     * Context menu group ids: each added menu item carries its action as the group id and the
     * track index as the item id, and onContextItemSelected switches on the group.
     * onCreateItemContextMenu here adds only groups 1 to 4; the other groups are still handled in
     * onContextItemSelected.
     */
    private static final int MENU_GROUP_CONTEXT_RINGTONE = 1;
    private static final int MENU_GROUP_CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_CONTEXT_ALARM_SOUND = 3;
    private static final int MENU_GROUP_CONTEXT_SHARE = 4;
    private static final int MENU_GROUP_CONTEXT_GET_INFO = 6;
    private static final int MENU_GROUP_CONTEXT_CACHE_PLAY = 11;
    private static final int MENU_GROUP_CONTEXT_CACHE = 12;
    private static final int MENU_GROUP_CONTEXT_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_CONTEXT_PLAY = 14;
    private static final int MENU_GROUP_CONTEXT_PLAY_CACHED = 15;
    private static final int MENU_GROUP_CONTEXT_PAUSE = 16;
    private static final int MENU_GROUP_CONTEXT_STOP = 17;
    private static final int MENU_GROUP_CONTEXT_RESTART = 18;
    private static final int MENU_GROUP_CONTEXT_CACHE_DELETE = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request once the user comes back.
     */
    private static final int REQUEST_CODE_SETTINGS = 50;
    /**
     * Permission request codes that also select the sound type: checkPermissionAndSetRingtone and
     * onRequestPermissionsResult map 1, 2 and 3 to TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM, and the same value is parked in pendingRequestCode while a dialog or prompt is
     * open.
     */
    private static final int REQUEST_CODE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_PERMISSION_ALARM_SOUND = 3;
    /**
     * Shared preferences file holding the repeat mode, stored as the enum constant's name so
     * getRepeatMode can rebuild it with valueOf.
     */
    private static final String SOUNDBOARD_PREFS_NAME = "com.brametia.scaryringtonestodays.SoundBoardActivity";
    private static final String PREF_SAVED_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
     * the matching dialog for each id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    private static final String EVENT_ACTIVITY_TYPE = "Soundboard";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key that differs
     * between the two sides reads back as null, false or the given default.
     */
    private static final String BUNDLE_KEY_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_PROGRESS_SHOWING = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    /**
     * Key for the last list scroll position, kept in the activity's own getPreferences file rather
     * than in the shared soundboard preferences.
     */
    private static final String PREF_NAME_LIST_INDEX = "listIndex";
    /**
     * Folder key given to every PlaylistExpander built here; asset lookups for track info prepend
     * playlist.folder to the uri, and setRingtoneOrSound passes playlist.folder to
     * SetRingtoneService.
     */
    private static final String PLAYLIST_KEY = "Audio229121/playlist_711100_617121_229121";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86400000), the default max age sent with a
     * LOAD intent; onCreate sends 0 instead when track info was showing or being fetched.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Starts at -1 as a not-yet-set marker; onCreate replaces it with AppUtils.getAppIndex, and
     * both share paths pass it to AppUtils.getAppName for their fallback text.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean isActive = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the material parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Remember a ringtone request while a confirmation dialog, the permission prompt or the
     * settings screen is open; -1 in either means nothing is pending, and each outcome path resets
     * both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by setRepeatMode, so quick repeat-mode taps replace the shown text
     * instead of stacking new toasts.
     */
    private Toast toast = null;
    private int unsetPosition = -536870913;
    private int unsetDuration = -536870913;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; bindRequested stops
     * onStart and playTrack from issuing a second bindService while one is already outstanding.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Flags that gate which context menu entries are offered and whether a selected action is
     * carried out; shareAllowed starts false, so the share entry is not added.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean shareVisible = false;
    /**
     * Visibility the next blinker tick applies to the current-time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation recorded in onCreate; onPause stops playback only when the rotation is
     * unchanged, so a rotation does not count as leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * Track whose info the progress dialog is fetching; set by the get-info menu action, saved to
     * the bundle while non-null, and cleared once the info dialog is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, if any, so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed with error type -1 or -3;
     * isNewBadHtml compares against it, so that stream shows empty info at once instead of being
     * fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Contents of the track info dialog, kept in fields and saved to the bundle so onPrepareDialog
     * can rebuild the dialog after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resource
     * arrays; it decides whether onRestart reloads and onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start; consumed by whichever of onServiceConnected or refreshList first
     * sees both a playlist and the service.
     */
    private boolean pendingAutoplay;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressShowing;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which the platform calls when the
     * activity is recreated for a configuration change, and read by onDestroy and onUserLeaveHint
     * so playback is not stopped then; onPause sets it back to false.
     */
    private boolean configChanging;
    private MenuItem refreshItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playbackTask;
    /**
     * Last status line text, saved so an error message shown through setStatusText survives
     * recreation.
     */
    private String statusText;

    /**
     * Bound audio service instance, set in onServiceConnected and set to null in onDestroy;
     * callers check it for null because clicks and broadcasts can arrive before binding finishes.
     */
    private AudioService service;
    private boolean cacheBound;
    /**
     * Cache service instance and its bound flag, both set by cacheConnection.
     */
    private AudioCacheService cacheService;
    /**
     * Receivers are created and registered in onStart only when null, and unregistered and nulled
     * in onStop, so each start registers one of each.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheRefreshTask cacheTask;
    /**
     * Playlist shown by this screen; replaced wholesale when the playlist manager broadcasts a
     * loaded or expanded list, and it may be a different object from the list the service plays.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    /**
     * View inflated for the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View dialogView;
    /**
     * Handler created with the activity, so runnables posted to it run on the main thread; the
     * info callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the audio service once bindService completes and reconciles this screen's playlist
     * with the one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder is the service's ServiceBinder; serviceRef.get() can yield null, and the
            // check below then skips all playlist work.
            service = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // If the playlist is still loading, nothing is reconciled here; the playlist manager
            // receiver hands the list over later through syncPlaylist.
            if ((playlist != null) && (service != null)) {
                // Prefer the playlist that the bound service is already using.
                Playlist activePlaylist = service.getPlaylist();

                // A null or empty service list is replaced by this screen's playlist; a non-empty
                // one is adopted only when it comes from the same source.
                if ((activePlaylist != null)
                        && (activePlaylist.size() != 0)) {
                    // When the sources differ, the service keeps playing its own list and this
                    // screen keeps showing its own, so prev and next then act locally.
                    if (playlist.isSameAs(activePlaylist)) {
                        // Only sync the lists if they are from the same source.
                        playlist = activePlaylist;
                        service.playerType = 1;
                        service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    service.setPlaylist(playlist);
                    service.playerType = 1;
                    service.setAutoPlay(false);
                }

                // pendingAutoplay is true only on a fresh start (no saved state), so the first
                // track plays at most once per launch (when the service is stopped, or paused on
                // a different playlist) and never again after a rotation.
                if (pendingAutoplay) {
                    // Computed after any adoption above, so it reflects the list the service holds
                    // now.
                    boolean isSameSet = playlist.isSameAs(service.getPlaylist());

                    if (service.isStopped() || (service.isPaused() && !isSameSet)) {
                        playTrack(0);
                    }

                    pendingAutoplay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service field keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; once connected, it asks that service to load its cache data
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // Trigger load of the item cache data file.
            cacheService.requestLoad(STREAM_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // playbackTask is dropped together with the cache connection.
            playbackTask = null;
        }
    };

    /**
     * Timer callback that flips the current-time view between visible and invisible on each tick;
     * it does nothing while that view has not been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position and reposts itself one second
     * later only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service == null) {
                return;
            }

            if (progressBar != null) {
                int p = service.getPosition();

                // A position of -1 still goes to the seek bar, but the time text shows 0:00
                // instead of a formatted -1.
                if (p != -1) {
                    progressBar.setProgress(p);
                    setTimeText(TimeFormatter.format(p));
                } else {
                    progressBar.setProgress(p);
                    setTimeText("0:00");
                }

                if (service.isPlaying()) {
                    progressBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for a track: the title followed by any of artist, album and year in
     * parentheses, separated by commas, plus the uri for remote items; with no title the bare uri
     * is used. For example title Howl, no artist, album Night and year 1999 give Howl (Night,
     * 1999). The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // Parentheses appear only when at least one of the three parts is non-empty, so a
                // title alone yields just the title.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = nowPlaying + " (";

                    if (haveArtist) {
                        nowPlaying = nowPlaying + artist;

                        if (haveAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }

                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying = nowPlaying + album;

                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                }

                // Remote uris are appended only in the titled branch; the untitled branch already
                // uses the uri as the whole text.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        // A null item leaves nowPlaying empty, so listening_to is formatted with an empty
        // argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets the ringtone or sound once storage write permission is available,
     * requesting the permission first if needed.
     *
     * @param requestCode the permission request code, which also selects the sound type.
     * @param index the index of the track in the playlist.
     */
    private void checkPermissionAndSetRingtone(int requestCode,
                                               int index) {
        // Stored before any branch because the permission result and the dialog callbacks arrive
        // later and read these fields instead of the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform reports an earlier refusal, so a confirm dialog explains the request
            // first; only its positive button goes on to requestPermissions.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it again.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // showConfirmDialog passes one listener for both buttons, so the button id
                        // in which decides between requesting and cancelling.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio229121.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult, which reads pendingTrackIndex,
                // so the pending fields stay set here.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: the request code picks the sound type and the sound is
            // set at once; an unknown code does nothing.
            int type = RingtoneManager.TYPE_RINGTONE;

            switch (requestCode) {
            case REQUEST_CODE_PERMISSION_RINGTONE:
                type = RingtoneManager.TYPE_RINGTONE;
                setRingtoneOrSound(index, type);
                break;

            case REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND:
                type = RingtoneManager.TYPE_NOTIFICATION;
                setRingtoneOrSound(index, type);
                break;

            case REQUEST_CODE_PERMISSION_ALARM_SOUND:
                type = RingtoneManager.TYPE_ALARM;
                setRingtoneOrSound(index, type);
                break;

            default:
                break;
            }

            // The request finished synchronously, so nothing remains pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAgeMillis; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.brametia.scaryringtonestodays.Audio229121.PlaylistManager.action.LOAD",
                null,
                this,
                Audio229121_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. With metadata, the song title goes under the
     * item title after a blank line and the stream status lines are built; without it, only the
     * item title is kept. Artist, album and year are always blanked so their sections hide, and
     * the description comes from the item.
     */
    private void applyTrackMetadata(AudioItem item,
                                    TrackMetadata info) {
        // TrackMetadata.empty() is compared by reference, so the value that onError passes in is
        // handled like missing metadata.
        if ((info != null) && (info != TrackMetadata.empty())) {
            String newLine = System.getProperty("line.separator");
            this.trackTitle = (info.getSongTitle().length() > 0) ?
                    (item.title + newLine + newLine + info.getSongTitle()) :
                    item.title;
            // Five lines: online or offline from a non-zero status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, joined by the platform line
            // separator.
            this.trackShoutcast =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackTitle = item.title;
            this.trackShoutcast = "";
        }

        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    /**
     * Called from the metadata callbacks and when a stream is known to fail. The fields are
     * cleared at once, so a state save before the posted runnable runs does not store the item as
     * still pending, while all dialog changes are posted to the main thread.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackMetadata info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Removing rather than dismissing makes the next showDialog(DIALOG_PROGRESS)
                    // call onCreateDialog again.
                    removeDialog(DIALOG_PROGRESS);
                    applyTrackMetadata(item, info);
                    // Scroll resets to the top because this is new content, unlike a restored
                    // dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist, then persists it; getRepeatMode
     * reads the saved preference first, so the preference is what newly loaded playlists pick up.
     * A null or empty message skips the toast, as the options menu calls do.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save setting to shared preferences, to persist across changes of the active playlist.
        SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.putString(PREF_SAVED_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                // Show flash message to inform user of repeat mode change.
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
     * Builds a two-button confirm dialog where both buttons share one listener and back or outside
     * taps go to cancelListener; callers reset their pending state in both.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.confirm_ok_button, listener)
                .setNegativeButton(R.string.confirm_cancel_button, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service maps the uri to; any missing piece gives false.
     */
    private boolean isCachedFileExisting(String uri) {
        return (cacheService != null)
                && (uri != null)
                && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null uri is never new; any other uri counts as new when it differs from lastBadHtml, which
     * includes every uri while lastBadHtml is still null.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Looks the time view up on first use and skips the update if the layout has no such view.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Used when writing system settings needs user approval: records the request, confirms with
     * the user, then opens the system screen; onActivityResult continues with
     * checkPermissionAndSetRingtone once approval is granted.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri points the settings screen at this app's own entry.
                            intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                            startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands playlist p to the service, keeping the service's current track selected in p when the
     * service was already playing the same source in a list not equal to this screen's.
     */
    private void syncPlaylist(Playlist p) {
        // Without a bound service or a playlist nothing happens; with a service that has no list
        // yet, p is handed over directly.
        if ((service != null) && (p != null)) {
            Playlist activePlaylist = service.getPlaylist();

            if (activePlaylist != null) {
                Playlist.prepare();

                // When the service already holds a playlist equal to this one, no index remapping is
                // needed and only the playback state is copied.
                if (!activePlaylist.equals((Object) playlist)) {
                    // A service list with a different id is left untouched; the early return
                    // also skips setPlaylist, so the service keeps playing its own list.
                    if (!activePlaylist.isSameAs(p)) {
                        return;
                    }

                    // Example: the service list has current index 3 but is playing item A. If
                    // index 3 is -1 or holds something other than A, A is looked up in p, first as
                    // an item and then by uri; if A sits at index 5 of p, p's current index
                    // becomes 5.
                    int activeIndex = activePlaylist.getCurrentIndex();

                    if ((activeIndex == -1)
                            || !AudioItem.areSame(activePlaylist.getItem(activeIndex), service.getCurrentItem())) {
                        // Remap the index to get the index into the new playlist.
                        AudioItem item = service.getCurrentItem();

                        if (item != null) {
                            activeIndex = p.indexOf(item);

                            if (activeIndex == -1) {
                                // Try matching the uri.
                                activeIndex = p.indexOfUri(item.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }

                    // An index that fails isValidIndex, including -1 when A was not found, leaves
                    // p's current index as it was.
                    if (p.isValidIndex(activeIndex)) {
                        p.setCurrentIndex(activeIndex);
                    }
                }

                // Copied even when the lists already match so that p follows the service's
                // playback state.
                p.playbackState = service.getState();
            }

            // Also reached when the service had no list, so a freshly bound service starts out
            // with this screen's playlist.
            service.setPlaylist(p);
            service.playerType = 1;
        }
    }

    /**
     * Stores the text for state saving and shows it in the track title view, looking the view up
     * again if it was cleared.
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

    /**
     * Plays the track at index: marks it current, hands the playlist to the service and starts the
     * play action with TRACK_INDEX. Nothing is sent when the adapter has no item there or the
     * service is not yet bound, although the playlist's current index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter, not the playlist, decides whether the index holds an item, so both must
        // hold the same list.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (item != null) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.playerType = 1;
                service.setAutoPlay(false);
                Intent intent = new Intent(
                        service.getPlayAction(),
                        null,
                        Audio229121.this,
                        service.getClass());
                intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so the next setStatusText looks the view up again.
                trackTitleView = null;

                // The play intent already targets the service class, so it is reused for binding
                // when this screen is not yet bound.
                if (!serviceBound) {
                    // Bind to the service so we can control it locally.
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored without playing anything.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track, encoding the track index as each entry's id and
     * the action as its group id; an invalid index or missing playlist leaves the menu empty, and
     * a null item gets a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                         int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that report a phone type, matching
            // setRingtoneOrSound, which refuses ringtones otherwise.
            if (ringtoneAllowed && isCellularDevice()) {
                menu.add(MENU_GROUP_CONTEXT_RINGTONE,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_GROUP_CONTEXT_NOTIFICATION_SOUND,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_GROUP_CONTEXT_ALARM_SOUND,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_CONTEXT_SHARE,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio229121_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
     * Returning from the write-settings screen: if approval was granted and a request is pending,
     * it continues with the storage permission check; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_CODE_SETTINGS) {
            if (canWriteSettings()) {
                // Settings can now be written, so continue with the pending request.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and indicators. Play, pause and stop send intents to the
     * service; prev and next go through the service only when it plays this same list, and
     * otherwise just move this playlist's selection and redraw; the repeat indicator cycles modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.playerType = 1;
                Intent intent = new Intent(
                        service.getPlayAction(),
                        null,
                        Audio229121.this,
                        service.getClass());
                // Resumes from the playlist's current index, or track 0 when there is no playlist.
                intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex(): 0);
                intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (service != null) {
                Intent intent = new Intent(
                        service.getPauseAction(),
                        null,
                        Audio229121.this,
                        service.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(
                            service.getStopAction(),
                            null,
                            Audio229121.this,
                            service.getClass());
                    startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        service.getPrevAction(),
                        null,
                        Audio229121.this,
                        service.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Moves only the local selection; no audio plays until play is pressed.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        service.getNextAction(),
                        null,
                        Audio229121.this,
                        service.getClass());
                    startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Step to the next repeat mode.
            Playlist.RepeatMode repeat = getRepeatMode();

            // Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
            // each with its own toast text.
            switch (repeat) {
            case OFF:
                repeat = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeat, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                repeat = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                repeat = Playlist.RepeatMode.OFF;
                setRepeatMode(repeat, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Method override to detect which item was clicked from the context menu.
     *
     * @param item the MenuItem selected from the ContextMenu.
     * @return true if the item was handled, false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each context menu item's id is the track index and its group id is the action, as set up
        // in onCreateItemContextMenu.
        int index = item.getItemId();

        // An id of -1 carries no track index and is passed to the superclass.
        if (index != -1) {
            Intent intent;
            boolean changed = false;

            // Every case that ends in break still returns true below, so the event counts as
            // handled even when its conditions failed; only the default case defers to the
            // superclass.
            switch (item.getGroupId()) {
            case MENU_GROUP_CONTEXT_RINGTONE:
                if (ringtoneAllowed) {
                    // Writing system settings is checked first; only once it is allowed does the
                    // storage permission check run, and either path may finish later through a
                    // dialog or prompt callback.
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(REQUEST_CODE_PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_RINGTONE, index);
                    }

                    return true;
                }

                break;

            case MENU_GROUP_CONTEXT_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND, index);
                    }

                    return true;
                }

                break;

            case MENU_GROUP_CONTEXT_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(REQUEST_CODE_PERMISSION_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_ALARM_SOUND, index);
                    }

                    return true;
                }

                break;

            case MENU_GROUP_CONTEXT_SHARE:
                if (shareAllowed) {
                    // Share text for the long-pressed track, falling back to the app name when the
                    // built text is empty.
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);

                        if (shareItem != null) {
                            String nowPlayingText = buildNowPlayingText(shareItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(
                                        R.string.listening_to,
                                        AppUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            intent = null;
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }

                break;

            case MENU_GROUP_CONTEXT_PLAY:
            case MENU_GROUP_CONTEXT_PLAY_CACHED:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, stop and restart act on the service only when it holds a list from the same
            // source and the long-pressed track is its current one.
            case MENU_GROUP_CONTEXT_PAUSE:
                if ((service != null) && (playlist != null)) {
                    if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        service.playerType = 1;
                        service.setAutoPlay(false);
                        intent = new Intent(
                                service.getPauseAction(),
                                null,
                                Audio229121.this,
                                service.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;

            case MENU_GROUP_CONTEXT_STOP:
                if ((service != null) && (playlist != null)) {
                    if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        service.playerType = 1;
                        service.setAutoPlay(false);
                        intent = new Intent(
                                service.getStopAction(),
                                null,
                                Audio229121.this,
                                service.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;

            // Restart rewinds a playing current track; in both branches the cached size is reset
            // to zero when the cache service is bound, and the list is redrawn only when something
            // changed.
            case MENU_GROUP_CONTEXT_RESTART:
                if ((service != null) && (playlist != null)) {
                    if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        service.playerType = 1;
                        service.setAutoPlay(false);
                        service.seekTo(0);

                        if (cacheService != null) {
                            // Already playing, so set the size to zero to represent unplayed.
                            cacheService.setSize(playlist.getUri(index), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        // Not already playing, so set the size to zero to represent unplayed.
                        cacheService.setSize(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            case MENU_GROUP_CONTEXT_CACHE_PLAY:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);

                    // Only downloadable, non-live tracks are cached. A bound cache service starts
                    // the download directly; otherwise an intent starts the cache service with the
                    // same uri and an AUTOPLAY flag matching the last startDownload argument.
                    if ((cacheItem != null) && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(cacheItem.uri, false, true);
                        } else {
                            // Start the download service.
                            intent = new Intent(
                                    "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;

            // Same as cache-and-play but with AUTOPLAY false, so the download runs without
            // starting playback.
            case MENU_GROUP_CONTEXT_CACHE:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);

                    if ((cacheItem != null) && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(cacheItem.uri, false, false);
                        } else {
                            // Start the download service.
                            intent = new Intent(
                                    "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;

            // Cancel needs a bound cache service; with none the action does nothing.
            case MENU_GROUP_CONTEXT_CACHE_CANCEL:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem cacheItem = playlist.getItem(index);

                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                        return true;
                    }
                }

                break;

            // Delete falls back to a DELETE intent when the cache service is not bound.
            case MENU_GROUP_CONTEXT_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);

                    if (cacheItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(cacheItem.uri);
                        } else {
                            // Start the download service.
                            intent = new Intent(
                                    "com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;

            case MENU_GROUP_CONTEXT_GET_INFO:
                if (playlist != null) {
                    AudioItem titleItem = playlist.getItem(index);

                    if (titleItem != null) {
                        titleItem.type.isLive();
                        // The fetch itself starts in onPrepareDialog, which reads pendingItem when
                        // the progress dialog is shown.
                        pendingItem = titleItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores saved state and obtains the playlist, either by asking the
     * playlist manager or by building it directly from resource arrays and showing it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio229121_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation of this instance looks the index up, since the field starts at
        // -1.
        if (themeColor == -1) {
            themeColor = AppUtils.getAppIndex(this);
        }

        // Default state to use if state wasn't preserved.
        boolean isShoutcast = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(BUNDLE_KEY_TRACK_INFO);
            // A saved pendingItem means an info fetch was in progress; isShoutcast then makes the
            // playlist load below ask for a max age of zero.
            isShoutcast = (pendingItem != null);
            trackTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackArtist= savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);

            // Puts the saved status text back into the title view right away.
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressShowing = savedInstanceState.getBoolean(BUNDLE_KEY_PROGRESS_SHOWING);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Only a fresh launch autoplays; a recreation after rotation has saved state and so never
        // restarts playback.
        pendingAutoplay = (savedInstanceState == null);

        // While the playlist manager is already loading, no second load starts; its broadcast will
        // deliver the list.
        if (!Audio229121_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio229121_track_types, R.array.Audio229121_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of zero is sent while track info is showing or being fetched;
                // otherwise the one-day default applies.
                loadPlaylist(showingTrackInfo || isShoutcast ? 0L : DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                // Non-expandable playlists are built synchronously from the track resource arrays
                // with the saved repeat mode and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander =
                        expander.withResources(
                                this,
                                R.array.Audio229121_track_files,
                                R.array.Audio229121_track_titles,
                                R.array.Audio229121_track_descriptions,
                                R.array.Audio229121_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a restore the saved expandable and refresh flags are kept; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                // On a fresh start while a playlist is being loaded, check whether it is expandable.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio229121_track_types, R.array.Audio229121_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner while an expansion runs; the menu does not exist yet, so this only
            // sets progressShowing for onCreateOptionsMenu.
            if (Audio229121_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Rotation at creation, compared in onPause.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds each dialog once; the platform reuses it for later showDialog calls until
     * removeDialog, and onPrepareDialog refills it before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            dialogView = inflater.inflate(R.layout.audio_track_info, null);
            Dialog trackInfoDialog =
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.Audio229121_activity_title)
                            .setView(dialogView)
                            .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // Closing the info dialog either way clears the flag, so
                                    // onPrepareDialog and onSaveInstanceState stop treating it as
                                    // open.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(
                                        DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();

            return trackInfoDialog;

        case DIALOG_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels a running fetch and discards the dialog; with
            // no task running, cancel only closes it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        Audio229121.this.removeDialog(DIALOG_PROGRESS);
                    }
                }
            });

            return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu and drops what this screen does not use: share unless
     * shareVisible, and refresh unless needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareVisible) {
            // Show the share action in the toolbar.
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Starts a spinner that was requested earlier while refreshItem was still null.
            if (progressShowing) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a playing service when the activity is finishing rather than being recreated, cancels
     * any info fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if ((service != null) && !configChanging && service.isPlaying()) {
            // Allow the service to shutdown.
            Intent intent = new Intent(
                        service.getStopAction(),
                        null,
                        Audio229121.this,
                        service.getClass());
            startService(intent);
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        service = null;
    }

    /**
     * Handles the repeat submenu, stop, go-to-track, refresh and share; items not handled here,
     * including both shuffle entries, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        // Repeat entries need a playlist; without one they fall through to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }

            break;

        case R.id.shuffle_mode_off:
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            handled = false;
            break;

        case R.id.stop:
            if (service != null) {
                Intent intent = new Intent(
                        service.getStopAction(),
                        null,
                        Audio229121.this,
                        service.getClass());
                startService(intent);
            }

            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // Saves the scroll position first, then starts a fresh expansion whose broadcast replaces
        // the playlist.
        case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Prefers the service's now-playing text, skipping the no_track placeholder, plus a remote
        // uri; without a service track it describes this playlist's current item; if nothing
        // results, the app name is used.
        case R.id.share:
            String nowPlayingText = "";

            if ((service != null) && service.hasTrack()) {
                String title = service.getNowPlayingText();

                if ((title != null) &&
                        (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }

                AudioItem shareItem = service.getCurrentItem();

                if ((shareItem != null) && shareItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += shareItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(
                        R.string.listening_to,
                        AppUtils.getAppName(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            break;

        default:
            handled = false;
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Stops playback when leaving without a rotation. Example: created at rotation 0 and paused at
     * rotation 0 sends stop; when onPause sees rotation 1 instead, the service keeps playing
     * across the recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if ((service != null) && service.isPlaying()) {
            // Only stop if no rotation.
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {
                int rotation = display.getRotation();

                if (initialRotation == rotation) {
                    // Not rotated, so stop the service.
                    Intent intent = new Intent(
                            service.getStopAction(),
                            null,
                            Audio229121.this,
                            service.getClass());
                    startService(intent);
                }
            }
        }

        // Saves the list position and clears configChanging, which
        // onRetainCustomNonConfigurationInstance sets again only if this pause leads to a
        // configuration change.
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * For the info dialog, fills each section and hides any whose text is null or empty. For the
     * progress dialog, starts the fetch chosen by the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (dialogView != null)) {
                // The title falls back to track_has_no_title when empty.
                TextView textView = (TextView)dialogView.findViewById(R.id.title_text);

                if (textView != null) {
                    // Title
                    textView.setText(
                            (trackTitle != null) && (trackTitle.length() > 0) ?
                                    trackTitle :
                                    getString(R.string.track_has_no_title));
                }

                // Artist
                View heading = dialogView.findViewById(R.id.artist_heading);
                View rule = dialogView.findViewById(R.id.artist_line);
                textView = (TextView)dialogView.findViewById(R.id.artist_text);

                // Each section follows one pattern: heading, rule and text are shown together with
                // the text set, or all set to GONE so no gap remains.
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = dialogView.findViewById(R.id.album_heading);
                rule = dialogView.findViewById(R.id.album_line);
                textView = (TextView)dialogView.findViewById(R.id.album_text);

                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = dialogView.findViewById(R.id.year_heading);
                rule = dialogView.findViewById(R.id.year_line);
                textView = (TextView)dialogView.findViewById(R.id.year_text);

                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast stream status
                heading = dialogView.findViewById(R.id.shoutcast_heading);
                rule = dialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView)dialogView.findViewById(R.id.shoutcast_text);

                if ((trackShoutcast != null) &&
                        (trackShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = dialogView.findViewById(R.id.description_heading);
                rule = dialogView.findViewById(R.id.description_line);
                textView = (TextView)dialogView.findViewById(R.id.description_text);

                if ((trackDescription != null) &&
                        (trackDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only in the description branch.
                        final ScrollView scrollView = (ScrollView)dialogView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // at once would use the old content height.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Live streams are fetched as Shoutcast metadata unless this uri was the last one to
            // return bad HTML, in which case empty info is shown at once; asset files are read
            // through a file descriptor and other items through RemoteInfoTask.
            final AudioItem item = pendingItem;

            // The pending item decides which fetch runs; with none, the progress dialog is closed
            // and an error toast shown.
            if (item != null) {
                if (item.type.isLive()) {
                    // A stream that last failed with bad HTML skips the fetch and shows empty info
                    // at once.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.MetadataCallback itemCallback = new MetadataTask.MetadataCallback() {

                            @Override
                            public void onMetadata(
                                    TrackMetadata info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int type) {
                                // Error types -1 and -3 record this uri as bad so the next request
                                // for it skips the fetch; every error still shows the dialog with
                                // empty metadata.
                                switch (type) {
                                case -3:
                                case -1:
                                    lastBadHtml = html;
                                    break;

                                default:
                                    break;
                                }

                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };
                        // Stored before execute so the progress dialog's cancel listener can reach
                        // it.
                        MetadataTask metadataTask = new MetadataTask(itemCallback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Non-live items get artist, album and year from a TrackInfo and no stream
                    // status; a null info blanks those fields.
                    pendingItem = item;
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_PROGRESS);
                            pendingItem = null;
                            trackTitle = item.title;

                            if (info != null) {
                                trackArtist = info.artist;
                                trackAlbum = info.album;
                                trackYear = info.year;
                            } else {
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                            }

                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Asset items are opened through the asset manager, prefixed with the playlist
                    // folder when set; for example folder F and uri a.mp3 open F/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = assetTask;

                        try {
                        	String pathToUri = item.uri;
                        	String folder = playlist != null ? playlist.folder : null;
                        	if (folder != null && !"".equals(folder)) {
                        		pathToUri = folder + "/" + pathToUri;
                        	}
                            AssetFileDescriptor afd = getAssets().openFd(pathToUri);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        pendingItem = null;
                                        trackInfoTask = null;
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
                    } else {
                        // Other items are fetched by uri in a RemoteInfoTask.
                        RemoteInfoTask channelTask = new RemoteInfoTask(trackInfoCallback);
                        trackInfoTask = channelTask;
                        channelTask.execute(new String[] {item.uri});
                    }
                }
            } else if (handler != null){
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                        Toast.makeText(Audio229121.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry matching the current repeat mode; OFF and any other value
     * check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeat) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a ringtone request after the permission prompt using the stored track index; a
     * denied or cancelled prompt, which gives an empty result array, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult (
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
        case REQUEST_CODE_PERMISSION_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case REQUEST_CODE_PERMISSION_ALARM_SOUND:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared for every request code, including ones passed on to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists refresh on return: an EXPANDED status starts a new expansion and a
     * SAVED status reloads with the one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio229121_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs only when the activity is recreated for a configuration change, so onDestroy then sees
     * configChanging true and leaves playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, info dialog contents, flags and status text that onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_KEY_TRACK_INFO, pendingItem);
        }

        outState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && (dialogView != null)) {
            final View scrollView = dialogView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(BUNDLE_KEY_PROGRESS_SHOWING, progressShowing);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the soundboard service when no bind is outstanding and registers the three receivers;
     * the bind result arrives in audioConnection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stays true until onStop, so repeated starts before the connection arrives
        // do not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.brametia.scaryringtonestodays.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class);
            intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.Audio229121.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229121.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229121.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds the service and unregisters receivers; views are dropped so they are looked up again
     * after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio229121_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only the bound flags are reset; the service field keeps its reference until onDestroy.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        trackTitleView = null;
        progressBar = null;
        // Also clears progressShowing, so onCreateOptionsMenu does not restart the spinner.
        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 is ignored and the previous toolbar color kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int swatchMode) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Stops a playing service when the user leaves the screen, for example with the Home button,
     * unless a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if ((service != null) && !configChanging && service.isPlaying()) {
            Intent intent = new Intent(
                        service.getStopAction(),
                        null,
                        Audio229121.this,
                        service.getClass());
            startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String describeRingtoneType(int ringtoneType) {
        int resId = 0;

        switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Returns soundboard_event: the lowercased activity type plus _event.
     */
    private static String getEventName() {
        return EVENT_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * True when the service is bound and its playlist comes from the same source as this screen's;
     * the audio receiver and the prev and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return ((service != null)
                && (playlist != null)
                && playlist.isSameAs(service.getPlaylist()));
    }

    /**
     * Before API 23 there is no write-settings approval, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as cellular; only a reported PHONE_TYPE_NONE makes the
     * device non-cellular.
     */
    private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Shows the spinner by expanding the refresh item's action view.
     */
    private void startRefreshAnimation() {
        // Menu item may not be ready yet; onCreateOptionsMenu starts the progress once it is.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressShowing = false;
        } else {
            progressShowing = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressShowing = false;
    }

    /**
     * The playlist reaches the manager through a static holder set before the SAVE intent starts;
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.brametia.scaryringtonestodays.Audio229121.PlaylistManager.action.SAVE",
                null,
                this,
                Audio229121_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio229121_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not live and, for ringtones only, that the device is cellular; the first failing
     * check shows its toast, and passing all starts SetRingtoneService with the item, folder and
     * type.
     */
    private void setRingtoneOrSound(int trackIndex,
                                    int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) :
                        null;

                if (item != null) {
                    if (!item.type.isLive()) {
                        if (!isCellularDevice() &&
                                (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Start the SetRingtoneService with the selected item.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, describeRingtoneType(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a full expansion from the track resource arrays. A new playlist with the folder,
     * source, shuffle and repeat settings is placed in the manager's static holder first, the
     * intent carries the resource ids, and SAVE_AFTER_EXPANDING asks the manager to store the
     * result; the PLAYLIST_EXPANDED broadcast or an expansion error stops the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.brametia.scaryringtonestodays.Audio229121.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio229121_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio229121_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio229121_track_files);
        intent.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio229121_track_titles);
        intent.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio229121_track_descriptions);
        intent.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio229121_track_types);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Updates the list to display the current playlist.
     */
    private void refreshList() {
        // Attaches or updates the adapter with the current playlist, restores the saved scroll row
        // and runs pending autoplay if the service is already bound; without a list view it does
        // nothing.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio229121));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved row defaults to 0 when nothing was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Restore last scroll position.
            int index = prefs.getInt(PREF_NAME_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If the service is not bound yet, pendingAutoplay stays set and onServiceConnected
        // handles it.
        if (pendingAutoplay && (playlist != null) && (service != null)) {
            boolean isSameSet = playlist.isSameAs(service.getPlaylist());

            // Autoplay runs only if the service is stopped, or is paused on a different
            // playlist; a service already playing or paused on this list is not interrupted.
            if (service.isStopped() || (service.isPaused() && !isSameSet)) {
                playTrack(0);
            }

            pendingAutoplay = false;
        }
    }

    /**
     * Reads the repeat mode from the soundboard preferences, defaulting to OFF when none is
     * stored; a stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Determine the repeat mode to use based on settings.
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_SAVED_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeat == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (service != null) {
                return service.getRepeatMode();
            }

            repeat = Playlist.RepeatMode.OFF;
        }

        return repeat;
    }

    /**
     * Returns SEQUENTIAL, so every playlist built or loaded here gets that shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (service != null) {
                return service.getShuffleMode();
            }

            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for refreshList to
     * restore.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor;

            if (prefs != null) {
                editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_NAME_LIST_INDEX, index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Receiver class that handles broadcasts sent by the SetRingtoneService.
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
     * Broadcast receiver for broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Turns playlist manager broadcasts into screen state: loaded and expanded lists replace
         * the playlist and are synced and shown, a failed load triggers an expansion, and an
         * expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brametia.scaryringtonestodays.Audio229121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list this screen showed until now; also true when the service has no list.
                boolean isSameSet = (service != null)
                        && ((service.getPlaylist() == null)
                        || service.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio229121_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded list takes this screen's current repeat and shuffle settings
                    // rather than the ones stored with it.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    // A loaded list is written back at once; an expanded one is not, since
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();

                    if (isSameSet) {
                        service.setPlaylist(playlist);
                        service.playerType = 1;
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.Audio229121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.brametia.scaryringtonestodays.Audio229121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameSet = (service != null)
                        && ((service.getPlaylist() == null)
                        || service.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio229121_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();

                    if (isSameSet) {
                        service.setPlaylist(playlist);
                        service.playerType = 1;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.brametia.scaryringtonestodays.Audio229121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.brametia.scaryringtonestodays.Audio229121.PlaylistManager.broadcast.ERROR".equals(action)) {
                String type = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");

                if (type != null) {
                    // The status extra is a PlaylistStatus name; only ERROR_EXPANDING changes the
                    // screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(type);

                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver class that handles broadcasts sent by the SoundboardService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors service broadcasts onto this screen while the service plays this list: state
         * changes redraw the rows, position changes move the seek bar and time, and errors show
         * their message in the status line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts when the service is not playing this playlist.
                return;
            }

            if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * AsyncTask that performs the cache updates in a background thread.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object>  {
        /**
         * Owning activity; must be set before execute, because doInBackground reads its playlist
         * and services without a null check on it.
         */
        Audio229121 activity;

        // Do the long-running work in here.
        @Override
        protected final Object doInBackground(Object... args) {
            // Runs off the main thread, bringing cache entries in line with files on disk and with
            // the service's playback; the returned Boolean tells onPostExecute whether any entry
            // changed.
            Playlist currentPlaylist = activity.playlist;
            boolean isDownloaded = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // keepDownloaded false makes every downloaded entry count as missing;
                // queueDownloadable lets queued downloads restart.
                boolean keepDownloaded = NetworkState.isCacheAvailable();
                boolean queueDownloadable = NetworkState.isDownloadAllowed();

                if (activity.service != null) {
                    boolean isSameSet = activity.playlist.isSameAs(activity.service.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem currentItem = isSameSet ? activity.service.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // isCancelled is checked on each step, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);

                                // Marked as downloaded, but the cached file is no longer kept or missing.
                                if (item.downloaded) {
                                    // An entry marked downloaded is unmarked when caching is off
                                    // or its file is gone.
                                    boolean fileExists = keepDownloaded && activity.isCachedFileExisting(uri);

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        isDownloaded = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = item.state;

                                // Restart queued downloads, and stop items that are no longer playing.
                                if (queueDownloadable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.cacheService.startDownload(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // An entry still marked playing or streaming is stopped unless
                                    // it is this list's current item.
                                    if (!isSameSet || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        isDownloaded = true;
                                    }
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves it as
                            // is.
                            if (isSameSet && isCurrentItem) {
                                if (activity.service.isPlaying()) {
                                    CacheItem.CacheState state =
                                            activity.service.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(uri, state);
                                    isDownloaded = true;
                                } else if (activity.service.isPaused()){
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    isDownloaded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(keepDownloaded && activity.isCachedFileExisting(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                isDownloaded = true;
                            }
                        }
                    }
                }
            }

            // Named isDownloaded but true whenever any entry was changed.
            return new Boolean(isDownloaded);
        }

        // Called when AsyncTask.cancel() is called.
        @Override
        protected final void onCancelled() {
        }

        // This runs on the UI Thread.
        @Override
        protected final void onPostExecute(Object result) {
            // On the main thread, redraws the list only if the task was not cancelled and
            // something changed.
            Boolean isDownloaded = (Boolean)result;

            // Refresh the list if needed and if not already canceled.
            if (!isCancelled() && isDownloaded && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

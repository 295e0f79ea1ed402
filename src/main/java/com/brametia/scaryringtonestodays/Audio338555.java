/*
 * Shows a bundled audio playlist and drives a bound playback service from it. It also lets the
 * user set a track as ringtone, notification or alarm sound, view track details, download or
 * uncache tracks, and share what is playing. A non-expandable playlist is built at once in
 * onCreate from resource arrays. An expandable one is loaded or rebuilt by the playlist manager
 * service, whose broadcasts PlaylistManagerReceiver turns into currentPlaylist and hands to the
 * audio service through syncPlaylistWithService. onStart binds the audio service and registers the
 * broadcast receivers, and onStop undoes both, so playback updates reach the controls only between
 * those two calls. Shuffle and repeat modes live in shared preferences and are mirrored into
 * currentPlaylist and the service, while pendingTrackIndex and pendingRingtoneType carry a sound
 * request across the permission steps.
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
import android.graphics.PorterDuff;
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
 * Acts as its own click, row-click and context-menu listener. The adapter built in refreshList
 * gets this activity for all three roles, so taps, long presses and menu choices on rows land in
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio338555 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Storage permission request codes. They also serve as the action kind that
     * setSoundWithPermission and onRequestPermissionsResult pass along, and are mapped to sound
     * types only at the end: 1 to 1, 2 to 2, and 3 to 4.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs. onCreateDialog builds them once and onPrepareDialog fills
     * them each time they are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;

    /**
     * Private-preferences key for the first fully visible row. savePositionState writes it and
     * refreshList scrolls back to it.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    private static boolean isActive = true;

    /**
     * Shared-preferences file for the shuffle and repeat modes. The defaults are enum names, so on
     * a first run valueOf in getRepeatMode and getShuffleMode yields OFF and SEQUENTIAL.
     */
    private static final String PREFS_NAME = "com.brametia.scaryringtonestodays.AudioActivity";
    private static final String REPEAT_KEY = "REPEAT_MODE";
    private static final String REPEAT_DEFAULT = Playlist.RepeatMode.OFF.name();
    private static final String PLAYLIST_KEY = "PLAYLIST_MODE";
    private static final String PLAYLIST_DEFAULT = Playlist.ShuffleMode.SEQUENTIAL.name();

    /**
     * Bundle keys for the item whose details were being fetched and for lastBadUrl, both written
     * in onSaveInstanceState and read back in onCreate.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BAD_HTML = "LastBad7Html";

    /**
     * Bundle keys for the remaining state carried across recreation: title text, refresh flags,
     * and the fields of the track info dialog.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Broadcast actions the audio service sends. onStart registers one filter with all five for
     * AudioServiceReceiver, and the receiver ignores every one of them unless the service holds
     * this playlist.
     */
    public static final String ACTION_PLAYBACK_STATE_CHANGED = "com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED";
    public static final String ACTION_POSITION_CHANGED = "com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED";
    public static final String ACTION_ERROR = "com.brametia.scaryringtonestodays.broadcast.ERROR";
    public static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String ACTION_TRACK_CHANGED = "com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED";

    /**
     * Last text given to setTrackTitle. It survives recreation through the bundle, and the Stopped
     * handling compares it with the no-track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set by audioConnection when the bind completes and cleared only in onDestroy, so it can
     * still point at the service between onStop and a later rebind. Most playback paths check it
     * for null first.
     */
    private AudioService audioService;
    /**
     * Cache service used by hasCachedFile, CacheSyncTask and the download, cancel, reset and
     * delete context-menu actions. It is filled in by cacheConnection and is null until that
     * connects.
     */
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private boolean cacheBound;

    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and reused by
     * onPrepareDialog and onSaveInstanceState to reach its sections and scroll view.
     */
    private View trackInfoView;
    /**
     * Fields behind the info dialog. showTrackInfo sets them and onSaveInstanceState stores them,
     * so a recreated activity can show the same text. trackInfoScrollY is the description's
     * vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up. The info context-menu choice sets it, and
     * showTrackInfo, a failed asset open, or a cancel of the progress dialog clear it.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL that isNewUrl compares against. A live item whose URI equals it skips the metadata
     * fetch. The volatile modifier makes a write from one thread visible to reads on others.
     */
    volatile String lastBadUrl;

    /**
     * True when the track arrays must be expanded by the playlist manager. This decides whether
     * loading, saving, refreshing and onRestart go through that service.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts the first track. onCreate sets
     * it false, and the code here never sets it true.
     */
    private boolean refreshPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, or null when the menu has not been built or has no
     * refresh item. startRefreshAnimation falls back to showRefreshProgress while it is null.
     */
    private MenuItem refreshMenuItem;
    private boolean showRefreshProgress;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be on screen. showTrackInfo sets it, the Done button
     * and cancel clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not yet read. onCreate fills it from AppUtils.getAppIndex, and the share fallbacks
     * pass it to AppUtils.getAppName.
     */
    int colorSwatch = -1;

    private Playlist currentPlaylist;
    private PlaylistLoader playlistLoader;

    /**
     * A sound request waiting on a permission answer, with -1 meaning none. pendingRingtoneType
     * holds a request code from 1 to 3, not the sound type, and both fields are reset together
     * when the request ends.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Control views, looked up lazily when null. onStop nulls seekBar and titleView, and playIndex
     * nulls titleView, so the next use finds them again and the title is rewritten.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Single toast reused by showToast, so a new mode message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Colours for active and inactive controls. applyThemeColors replaces both from the toolbar
     * theme at the end of onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBinding stops onStart from binding a second time while a bind is in flight.
     * serviceBound becomes true in onServiceConnected, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context-menu sound entries. Each one gates both adding the entry
     * and acting on it in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareEnabled gates the share row action, and shareInMenu decides whether the toolbar keeps
     * its share item.
     */
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Blink phase of the current-time label, flipped on every blinkTimer tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Main-thread handler used to post dialog work, as in showTrackInfo and the asset-open failure
     * path.
     */
    private final Handler handler = new Handler();

    /**
     * Ticks while playback is paused and toggles the current-time label between visible and
     * invisible. Whenever playback prepares, plays or stops, and in onStop, the timer is stopped
     * and the label forced visible so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flip comes after the visibility change, so with titleBlinkOn starting false
                // the first tick hides the label and the second shows it again.
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio338555_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string array resource.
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps a sound type to its label: 1 is ringtone, 2 is notification sound, and 4 is alarm
     * sound. Any other value throws, so callers must pass a type and never the request code 3.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Final step of setting a sound. It checks in order that storage is mounted, that a playlist
     * exists, that the index names an item, that the item is not live, and that a ringtone is
     * wanted only on a phone-capable device. Each failed check shows a toast and stops. On
     * success, SetRingtoneService gets the item, the playlist's asset folder and the type, and
     * reports back with the actions SetRingtoneReceiver listens for.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();

        // Storage is checked first, so without mounted storage the storage toast shows even when
        // there is no playlist or the index is bad.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem item = null;

            // A bad index leaves item null and reaches the could-not-get-item toast below. A
            // missing playlist gets its own toast and returns here.
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {

                // Live items are refused for every sound type, and the toast names the requested
                // type through getTypeLabel.
                if (item.type.isLive()) {

                    String typeLabel = getTypeLabel(ringtoneType);

                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();

                    return;
                }

                boolean phoneCapable = hasTelephony();

                // Only type 1 needs telephony. Notification and alarm sounds are still accepted on
                // devices with no phone radio.
                if (!phoneCapable && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The folder is sent with the item so that the asset-relative URI can be read from
                // the same place onPrepareDialog opens it.
                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getTypeLabel(ringtoneType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the control bar, wires every control to onClick, sets up the list, restores saved
     * state and then obtains the playlist. A non-expandable playlist is built here and shown at
     * once. An expandable one is requested from the playlist manager unless that service is
     * already loading or expanding. In that case only the refresh state is restored, and the
     * receiver registered in onStart takes the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio338555_activity_title);

        // The stub exists only before its first inflation. Because setInflatedId gets NO_ID, the
        // inflated layout keeps its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields and only looked up while null; updatePlayButtons repeats
        // the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip measuring itself again when the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // colorSwatch starts at -1, so this runs once per instance.
        if (colorSwatch == -1) {
            colorSwatch = AppUtils.getAppIndex(this);
        }

        // True when the restored state shows the info dialog open or a lookup in progress. It only
        // affects the cache age chosen for the playlist load below.
        boolean gettingTrackInfo;

        if (savedInstanceState != null) {

            // Starts from the saved showing flag and is forced true below when a pending item was
            // saved.
            gettingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadUrl = savedInstanceState.getString(BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            // The saved title is put back before the service connects, so the bar does not start
            // blank.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showRefreshProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        // No automatic play is pending after creation, whatever the previous instance was doing.
        refreshPending = false;

        // While the manager is busy, no second request is sent; PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED will deliver its playlist to PlaylistManagerReceiver.
        if (!Audio338555_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio338555_track_types, R.array.Audio338555_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // Example: on a plain start this is 86,400,000 ms, so a saved playlist up to 24
                // hours old is accepted. With the info dialog showing or pending, the limit is 0.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;

                startPlaylistLoad(maxAge);

            } else {

                // A non-expandable playlist skips the manager and is built synchronously from the
                // four resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same asset folder is set in startExpandingPlaylist; the service opens asset
                // tracks relative to it, so both must match.
                expander.folder = "Audio338555/playlist_711100_617121_338555";

                Playlist.PlaylistExpander builder = expander.withResources(this,
                        R.array.Audio338555_track_files,
                        R.array.Audio338555_track_titles,
                        R.array.Audio338555_track_descriptions,
                        R.array.Audio338555_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The playlist starts in the modes last stored in preferences.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                currentPlaylist = builder.build();

                refreshList();
            }
        } else {

            // These flags are recomputed only on a fresh start; after recreation the restored
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio338555_track_types, R.array.Audio338555_track_files);

                needRefreshAction = playlistExpandable;
            }

            // With the menu not yet built, this only sets showRefreshProgress, and
            // onCreateOptionsMenu starts the animation later.
            if (Audio338555_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds share text for an item. The title is followed by artist, album and year in
     * parentheses, joined by commas where present, and remote items also get their URI. Example:
     * title A, no artist, album B, year C gives "A (B, C)". An untitled item uses its URI alone.
     * The result is always wrapped in the listening_to string, even when the inner text is empty.
     */
    private String describeItem(AudioItem item) {

        String itemTitle = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part appears only when at least one of the three fields is
                // present, and the branches below place commas only between present fields.
                if (hasAlbum || hasArtist || hasYear) {

                    title += " ";
                    title += "(";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items carry their URI, after a space, so the shared text says where the
                // track plays from.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                itemTitle = title;
            } else {
                // With no title the URI alone is used; with neither, the inner text stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }

        // The inner text is formatted into the listening_to string.
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Storage-permission step of setting a sound, reached once write-settings access is available.
     * ringtoneType holds a request code from 1 to 3 and is also passed as the permission request
     * code, so onRequestPermissionsResult knows which sound was asked for. The pending fields
     * carry the track across the asynchronous request and go back to -1 once it finishes or is
     * declined.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, a confirm dialog comes first. Only its positive button goes
            // on to the system request; negative or cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

                                // pendingRingtoneType equals the request code passed in, since it
                                // was set at the top of this method.
                                ActivityCompat.requestPermissions(Audio338555.this, permissions, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

                // No rationale needed: the system prompt is shown directly, and the answer goes to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        } else {
            // Permission already held, so the request code is mapped straight to a sound type. For
            // example, request 3 sets the alarm sound with type 4.
            switch (ringtoneType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setTrackAsSound(trackIndex, 1);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setTrackAsSound(trackIndex, 2);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setTrackAsSound(trackIndex, 4);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting it only if it is no
     * older than maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the second makes the receiver start a fresh expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {

        Intent loadIntent = new Intent("com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.action.LOAD",
                null, this, Audio338555_PlaylistManager.class);

        loadIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338555_playlist.json");
        loadIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Ends a lookup by filling the info fields and opening the info dialog. trackInfoTask and
     * pendingItem are cleared at once to mark the lookup done. The dialog work itself is posted to
     * the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata data) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // removeDialog discards the progress dialog, so onCreateDialog builds a new
                    // one the next time it is shown.
                    removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

                    String shoutCast = "";

                    // Only real stream metadata adds the now-playing line and the listener
                    // statistics; TrackMetadata.empty() marks "no metadata".
                    if (data != null && data != TrackMetadata.empty()) {

                        // With a song title, the dialog title becomes the item title, a blank
                        // line, and then the song title.
                        String nl = System.getProperty("line.separator");

                        if (data.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl;
                            trackInfoTitle += data.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status lines: online when status is non-zero and offline otherwise, then
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each on its own line.
                        shoutCast =
                                getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                        getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, data.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, data.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, data.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutCast;
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections for every lookup shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Setting the flag before showDialog lets onPrepareDialog fill the sections.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }


    /**
     * Negative positions are ignored. Any other tapped row is played through playIndex, which also
     * gives the service this playlist.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        playIndex(position);

        String category = getEventName();
        String name = getActivityTitleForAnalytics();
    }


    /**
     * Colours the shuffle icon: the active colour for SHUFFLE, the plain drawable with the
     * inactive colour for SEQUENTIAL, and for any other mode the drawable reset with the inactive
     * colour and an early return. The SHUFFLE case keeps whatever drawable is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {

            int activeIconColor = inactiveColor;

            // Switching on an enum throws a NullPointerException for null, so callers must pass a
            // mode.
            switch (mode) {
                case SHUFFLE:
                    activeIconColor = this.activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to currentPlaylist and to the service's playlist, shuffling both when
     * the mode is SHUFFLE. It then updates the icon, stores the mode name for getShuffleMode, and
     * shows the toast when one is given. Menu choices pass null and so stay silent.
     */
    private void setShuffle(Playlist.ShuffleMode mode, String toastMessage) {

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // The service's playlist may be a different object from currentPlaylist, so its mode is
        // set separately.
        if (audioService != null) {

            Playlist playlist = audioService.getPlaylist();

            if (playlist != null) {
                playlist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // When the service's playlist already has currentPlaylist's order (as when it is
                    // the same object, shuffled just above), it is not shuffled again.
                    if (currentPlaylist != null ? !playlist.hasSameOrder(currentPlaylist) : true) {
                        playlist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_KEY, mode.name());

                // commit returns only after storing the value, so the next getShuffleMode call
                // reads the new mode.
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the repeat or repeat-one drawable and colours it: active for ALL_TRACKS and ONE_TRACK,
     * inactive for OFF. Any other mode gets the plain drawable in the inactive colour and returns
     * early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {

            int iconColor = inactiveColor;

            switch (mode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = activeColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeColor;
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on currentPlaylist, updates the icon, stores the
     * mode name for getRepeatMode, and shows the toast when one is given.
     */
    private void setRepeat(Playlist.RepeatMode mode, String toastMessage) {

        // The service takes the mode through setRepeatMode, while shuffle is set on the service's
        // playlist object.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_KEY, mode.name());

                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share actionListener, which tells them apart by the which argument.
     * cancelListener handles back presses and outside touches.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(R.string.confirm_ok_button, actionListener).
                setNegativeButton(R.string.confirm_cancel_button, actionListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Shows pause while playing and play otherwise, but counts as playing only when the service
     * holds this playlist. Playback of some other playlist therefore leaves the play button
     * visible here.
     */
    private void updatePlayButtons(boolean playing) {

        boolean isPlaying = playing;

        // This overrides the plain copy on the line above.
        isPlaying = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadUrl, and false for null. While lastBadUrl
     * is null, every non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {

        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the cache service is bound, the URL is non-empty, and a file exists at the
     * path the service gives for that URL.
     */
    private boolean hasCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Write-settings step of setting a sound, used when canWriteSettings is false. After
     * confirmation it opens the system screen for this package. The answer returns to
     * onActivityResult with REQUEST_WRITE_SETTINGS, which continues with setSoundWithPermission if
     * access was granted. Any other choice or a cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI sends the user straight to this app's entry on the
                        // settings screen.
                        intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Gives a newly loaded playlist to the service while keeping the service's position. If the
     * service's playlist is a different object but the same playlist, its current index is carried
     * over. If that index no longer matches the service's current item, the item is looked up in
     * the new playlist, first as an item and then by URI. If the service holds a different
     * playlist, the method returns without replacing it.
     */
    private void syncPlaylistWithService(Playlist playlist) {

        if (audioService != null && playlist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.prepare();

                // When the service already holds currentPlaylist itself, the index work is skipped
                // and only the state is copied.
                if (!servicePlaylist.equals((Object) currentPlaylist)) {

                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service is at index 3, but the item there is not the one
                    // playing. The playing item is then searched for in the new playlist. If it is
                    // found by neither item nor URI, the result is -1, which isValidIndex rejects,
                    // so the index stays unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state before it replaces the
                // service's playlist.
                playlist.playbackState = audioService.getState();
            }

            // A null service playlist also reaches this point, so an empty service is given the
            // new playlist directly.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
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

    /**
     * Sets activeColor to the given colour or, for -1, to the text colour of the toolbar theme.
     * With -1 and no resolvable theme, activeColor keeps its previous value. inactiveColor is
     * derived from activeColor through ThemeUtils when the theme resolves and otherwise equals it.
     * Transport controls and time and title texts take the active colour, while shuffle and repeat
     * start inactive until their update methods run.
     */
    private void applyThemeColors(int toolbarColor2) {

        int color = toolbarColor2;

        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // The fallback is the active colour, in case the theme lookup below fails.
        inactiveColor = activeColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView control = (ImageView) findViewById(R.id.play);

        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.pause);

        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        control = (ImageView) findViewById(R.id.prev);

        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView) findViewById(R.id.next);

        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Dispatches the control buttons. Play gives currentPlaylist to the service and starts it at
     * the playlist's current index. Prev and next go through the service only when it holds this
     * playlist; otherwise they move only the list's current index and redraw it. Shuffle toggles
     * between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {

            if (audioService != null) {

                // The service gets this playlist before the play intent, so play targets this list
                // even if another was loaded.
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 0;

                String playAction = audioService.getPlayAction();

                Intent playIntent = new Intent(playAction, null,
                        this, audioService.getClass());

                // With no playlist the index falls back to 0, and the player type is always 0
                // here.
                playIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                String category = getEventName();
                String name = getActivityTitleForAnalytics();

            }

        } else if (viewId == R.id.pause) {

            if (audioService != null) {
                // Pause and stop go to the service whatever playlist it holds.
                Intent playIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(playIntent);
            }

        } else if (viewId == R.id.stop) {

            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(playIntent);
            }
        } else if (viewId == R.id.prev) {

            // The service is used only when it holds this playlist. Otherwise the step changes the
            // highlighted row without playing anything.
            if (isPlayingThisPlaylist()) {

                Intent playIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(playIntent);

            } else if (currentPlaylist != null) {
                // The adapter is redrawn so the new current row shows.
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {

            if (isPlayingThisPlaylist()) {

                Intent playIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());

                startService(playIntent);

            } else if (currentPlaylist != null) {
                currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {

            Playlist.ShuffleMode mode = getShuffleMode();

            // Reads the stored mode, so the first tap after a fresh install turns shuffle on.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffle(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {

            Playlist.RepeatMode mode = getRepeatMode();

            // Example: stored OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS
            // becomes OFF, each with its own toast.
            switch (mode) {
                case OFF:
                    setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * When the stopped screen returns, an expandable playlist is matched with what the manager
     * last did. An EXPANDED status starts a fresh expansion, SAVED reloads the file with the
     * 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio338555_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startExpandingPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Access is checked directly with canWriteSettings, not taken from resultCode. The request
     * resumes only if both pending fields are still set, and a denial drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {

            if (canWriteSettings()) {

                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {

                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission and map to sound types 1, 2 and 4; a
     * denial or an empty result sets nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, including ones passed to the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The empty body means the superclass version never runs.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that this instance is being handed across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Loads the banner into the content ad layout once the superclass reports that delayed loading
     * may go ahead.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup, with interruption, and drops the pending item and the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * A swatch of -1 leaves the control bar's background as it was. The text colour goes to
     * applyThemeColors, where -1 again means taking colours from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        if (swatchColor != -1) {

            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Builds the two managed dialogs. Managed dialogs are created once and prepared on every show,
     * so this only builds the shells, and onPrepareDialog fills the info view and starts lookups.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        ProgressDialog progressDialog;

        switch (id) {
            case DIALOG_PROGRESS_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            case DIALOG_TRACK_INFO:
                // The view is inflated with no parent because the alert dialog hosts it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this
                ).setTitle(R.string.Audio338555_activity_title).
                        setView(trackInfoView).
                        setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, fills each section from the info fields and hides its heading, divider
     * and text when the value is empty. For the progress dialog, starts the lookup for
     * pendingItem. Live items get stream metadata unless their URL equals lastBadUrl, assets are
     * read through a file descriptor relative to the playlist folder, and other items are fetched
     * remotely. Every path ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (tv != null) {

                        // An empty or null title shows the no-title string rather than a blank
                        // line.
                        String itemTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);

                        tv.setText(itemTitle);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each of the following sections follows the same rule: a non-empty value
                    // shows its heading, divider and text, and anything else hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a post, so it runs after the dialog
                            // has laid out the description text.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {

                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS_GETTING_TRACK_INFO:
                // Preparing with no pending item, as after recreation with nothing saved, starts
                // no lookup and goes to the final branch.
                if (pendingItem != null) {

                    final AudioItem item = pendingItem;

                    if (item.type.isLive()) {

                        // A live URL equal to lastBadUrl skips the network call and shows the
                        // dialog with empty metadata.
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;

                            MetadataTask.MetadataCallback listener = new Audio338555$16(this, item);

                            MetadataTask task = new MetadataTask(listener);

                            trackInfoTask = task;

                            task.execute(item.uri);
                        } else {
                            // Showing the item with empty metadata still displays its title and
                            // description.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {

                        pendingItem = item;

                        TrackInfoCallback listener = new Audio338555$17(this, item);

                        // Assets are read locally through a file descriptor, and other non-live
                        // items are fetched by URI.
                        if (item.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(listener);

                            trackInfoTask = task;

                            try {
                                String path = item.uri;

                                // Example: folder F and URI t.mp3 give F/t.mp3. An empty or null
                                // folder leaves the URI unchanged.
                                if (currentPlaylist != null && currentPlaylist.folder != null) {
                                    if (!"".equals(currentPlaylist.folder)) {
                                        path = currentPlaylist.folder + "/" + path;
                                    }
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);

                                task.execute(afd);

                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the dialog still shows, with empty metadata.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote items are looked up by URI through their own task type.
                            RemoteInfoTask task = new RemoteInfoTask(listener);

                            trackInfoTask = task;

                            task.execute(item.uri);
                        }
                    }
                } else {

                    // With no pending item, a runnable is posted to the handler instead of
                    // starting a lookup.
                    if (handler != null) {
                        handler.post(new Audio338555$19(this));
                    }
                }
                break;
        }
    }

    /**
     * Binds the audio service unless it is bound or a bind is in flight, and registers receivers
     * for playback, ringtone and playlist broadcasts. Each receiver is created only while its
     * field is null, and onStop nulls them, so each start and stop pair registers and unregisters
     * it once. updatePlayerUi runs against whatever service reference is left over, and
     * onServiceConnected runs it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a second onStart before the connection
        // arrives does not bind twice.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            Intent service = new Intent("com.brametia.scaryringtonestodays.audio.action.START",
                    null, this, AudioService.class);

            service.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running, and audioConnection sets
            // serviceBound when the connection arrives.
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter(ACTION_PLAYBACK_STATE_CHANGED);

            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            // With CATEGORY_DEFAULT in the filter, broadcasts with no category or with that
            // category still match.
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

            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the seek bar and buttons with the current service state.
        updatePlayerUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds the service, and unregisters the three receivers.
     * The view references are then dropped, and the refresh animation is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding.
        if (playlistExpandable) {
            if (!Audio338555_PlaylistManager.isSavingOrExpanding(this)) {
                saveCurrentPlaylist();
            }
        }

        // Cancelling makes the sync loop stop at its next isCancelled check and skip
        // onPostExecute's redraw.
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

        // The blink timer would keep ticking on this stopped screen. onServiceConnected starts it
        // again after the rebind in onStart if the service is still paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Cleared so the next setTrackTitle and updatePlayerUi look the views up again.
        titleView = null;
        seekBar = null;

        // Also clears showRefreshProgress, so no refresh animation is replayed when the menu is
        // built again.
        stopRefreshAnimation();
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so changes made with the control buttons show here as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

        if (shuffle != null) {

            SubMenu subMenu = shuffle.getSubMenu();

            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the on entry.
                MenuItem checkItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);

        if (repeat != null) {

            SubMenu subMenu = repeat.getSubMenu();

            if (subMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;

                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkItem = subMenu.findItem(repeatItemId);

                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows share as an action in the toolbar when shareInMenu is set and removes it otherwise.
     * Keeps the refresh item only when needRefreshAction is set, remembering it so
     * startRefreshAnimation can expand it. A refresh that started before the menu existed is
     * replayed through showRefreshProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction is saved across recreation, so a rotated screen keeps or drops the
        // refresh item consistently.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);

    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both take the manager's current
     * playlist, apply the stored modes, sync it with the service, and redraw the list and icons.
     * LOADED also saves it, refreshes the player and may start the pause blink; EXPANDED collapses
     * the refresh animation. NOT_LOADED starts an expansion, so a missing or too-old file is
     * rebuilt from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before currentPlaylist is replaced. It is true when the service holds
                // no playlist or one that is the same as the old currentPlaylist, and only then is
                // the service pointed at the new object below.
                boolean serviceHasCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist continuePlaylist = Audio338555_PlaylistManager.getCurrentPlaylist();

                if (continuePlaylist != null) {

                    currentPlaylist = continuePlaylist;

                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;

                    syncPlaylistWithService(currentPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded playlist back through the manager with the modes just
                    // applied.
                    saveCurrentPlaylist();

                    // The service is switched only if it was already on this playlist or had none,
                    // so it is not taken over from another playlist.
                    if (serviceHasCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null) {

                        if (isPlayingThisPlaylist()) {

                            AudioService.PlaybackState state = audioService.getState();

                            if (state == AudioService.PlaybackState.Paused) {

                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays and saved
                // afterwards.
                startExpandingPlaylist();
            } else if ("com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean serviceHasCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist continuePlaylist = Audio338555_PlaylistManager.getCurrentPlaylist();

                if (continuePlaylist != null) {

                    currentPlaylist = continuePlaylist;

                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;

                    syncPlaylistWithService(currentPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceHasCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }
                }

                // The animation is collapsed even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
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
     * Updates the controls from audio service broadcasts, but only while the service holds this
     * playlist. Broadcasts for any other playlist are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // With no bound service or no playlist this is also false, so nothing below runs.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (ACTION_PLAYBACK_STATE_CHANGED.equals(action)) {

                String name = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                int type = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is null or not a PlaybackState name, so the
                // service must always send one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);

                switch (state) {
                    // Preparing resets the position to 0:00, refreshes the title from the service,
                    // shows pause, and ends any pause blink.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    // The seek bar may have been nulled in onStop, so it is looked up again before
                    // being reset.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A stop blanks the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Paused keeps the position and starts the blink on the time label.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    // Playing resyncs the seek bar, times and updater through updatePlayerUi
                    // before showing pause.
                    case Playing:

                        updatePlayerUi();

                        updatePlayButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                }

                // Every state change redraws the list so the rows reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                // Position updates are applied only while the seek bar reference is held.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String positionString = TimeFormatter.format(position);

                    setCurrentTime(positionString);
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track string. Non-empty text is blanked while the
                // service is stopped and the title is not already the no-track text, which matches
                // the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if (ACTION_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                // Error messages replace the title text, and a null message is ignored.
                String message = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the playlist.
     * Downloaded flags are cleared where caching is unavailable or the cached file is missing, and
     * queued downloadable, non-live items start downloading when allowed. PLAYING and STREAMING
     * marks are cleared from every item but the service's current one, which is then marked
     * STREAMING, PLAYING or PAUSED. onPostExecute redraws the list only when something changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Activity whose playlist and services the pass reads; it must be assigned before execute.
         */
        Audio338555 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {

            boolean changed = false;

            Playlist audioFolder = activity.currentPlaylist;

            if (audioFolder != null && activity.cacheService != null) {

                // Network conditions are read once, so the whole pass uses the same answers.
                boolean autoDownloadAllowed = NetworkState.isCacheAvailable();
                boolean cacheKeepAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {

                    // When the service holds another playlist, item is AudioItem.empty(), so no
                    // row counts as the current item.
                    boolean isPlayingThisFolder = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem item = isPlayingThisFolder ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.currentPlaylist.size();

                    for (int i = 0; i < size; i++) {

                        // Checked before every item, so onStop's cancel ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.currentPlaylist.getItem(i);

                        if (audioItem != null) {

                            String itemUri = audioItem.uri;
                            boolean isSameItem = audioItem.isSameAs(item);

                            // Items the cache has no record of are skipped, apart from the
                            // current-item marking below.
                            if (activity.cacheService.hasItem(itemUri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                if (cacheItem.downloaded) {

                                    // Example: a record marked downloaded whose file is gone, or
                                    // any downloaded record while caching is unavailable, is set
                                    // to not downloaded.
                                    if (!(autoDownloadAllowed && activity.hasCachedFile(itemUri))) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued item starts downloading only when downloads are
                                // allowed, and live or non-downloadable items are left queued.
                                if (cacheKeepAllowed && state == CacheItem.CacheState.QUEUED) {

                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.cacheService.startDownload(audioItem.uri,
                                                false, false);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on any item other than the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    if (!isPlayingThisFolder || !isSameItem) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Runs even for items without a cache record, so the current track is
                            // always marked.
                            if (isPlayingThisFolder && isSameItem) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // With no bound audio service, only the downloaded flags are checked.
                    int size = activity.currentPlaylist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);

                        if (audioItem != null) {

                            String itemUri = audioItem.uri;

                            if (activity.cacheService.hasItem(itemUri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                if (cacheItem.downloaded) {

                                    if (!(autoDownloadAllowed && activity.hasCachedFile(itemUri))) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }

                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled pass leaves the list as it is.
            if (isCancelled()) {
                return;
            }

            // The list is redrawn only when the pass changed a record.
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connection, stores the service, refreshes the controls and starts the pause blink if
     * paused, then reconciles playlists. A service with no playlist, or an empty one, takes
     * currentPlaylist with autoplay off. A service already holding the same playlist has its
     * object adopted here and given to the adapter, so the activity and service share one
     * instance. A pending refresh then starts the first track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is read through the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            updatePlayerUi();

            // Reconnecting to a paused service resumes the blink that onStop stopped.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {

                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service playlist is replaced outright. One that is the same as this
                // playlist is adopted, and any other is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 0;

                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSameAs(servicePlaylist)) {

                    // Sharing the service's object means index and state changes made by the
                    // service show in this list without copying.
                    currentPlaylist = servicePlaylist;

                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Only reached when both playlist and service exist, and the flag is cleared after
                // the first track starts.
                if (refreshPending) {
                    playIndex(0);
                    refreshPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared, and audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connection, stores the cache service and asks it to load this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // The file name is fixed per screen, so each playlist screen keeps its own cache
            // records.
            cacheService.requestLoad("Audio338555_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            // Disconnection also drops the playlist loader reference.
            playlistLoader = null;
        }
    };

    /**
     * Moves currentPlaylist to the index, then takes the row's item from the adapter, returning
     * early when there is none. With a service, it gives the service this playlist with autoplay
     * off and sends the play intent with the index. It then binds, reusing the play intent, when
     * not yet bound, or refreshes the controls when already bound.
     */
    private void playIndex(int index) {

        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        AudioItem item = null;

        // The item comes from the adapter, not the playlist, so a row that is not in the adapter
        // plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        // When there is no item, the playlist index has already moved but nothing is sent to the
        // service.
        if (item == null) {
            return;
        }

        if (audioService != null) {

            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            String playAction = audioService.getPlayAction();

            Intent serviceIntent = new Intent(playAction, null,
                    this, audioService.getClass());

            serviceIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // A null titleView makes updatePlayerUi rewrite the title from the service's
            // now-playing text.
            titleView = null;

            // Binding here covers a play request made while a bind from onStart has not completed.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, in this activity's
     * private preferences. It also stores the playlist's playback state name and current index.
     * refreshList scrolls back to the stored row.
     */
    private void savePositionState() {
        if (layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION appears with an empty list or when no row fits completely, so 0 is
            // stored instead.
            if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
                firstCompletelyVisible = 0;
            }

            // getPreferences is private to this activity and separate from the shared file used
            // for modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX_KEY, firstCompletelyVisible);
                    if (currentPlaylist != null) {
                        prefsEditor.putString("playerState", currentPlaylist.playbackState.name());
                        prefsEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and later swaps the playlist into it, then scrolls to
     * the row saved by savePositionState. If a refresh is pending and the service is stopped, or
     * paused on another playlist, the first track starts. The pending flag is cleared once
     * playlist and service exist.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as its click, item and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_audio338555);

            recyclerView.setAdapter(adapter);
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {

            // Without a saved value the list scrolls to row 0.
            int index = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without a service the flag stays set, so onServiceConnected can start playback instead.
        if (refreshPending && currentPlaylist != null && audioService != null) {

            boolean playingSame = currentPlaylist.isSameAs(audioService.getPlaylist());

            // Example: the service paused on this same playlist is left paused, while one paused
            // on another playlist is taken over.
            if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
                playIndex(0);
            }

            refreshPending = false;
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position and its group
     * id is the action, which onContextItemSelected reads back. The info entry needs an existing
     * item, and the ringtone entry also needs a phone-capable device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (currentPlaylist != null) {

            if (currentPlaylist.isValidIndex(position)) {

                AudioItem item = currentPlaylist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtones are offered only where setTrackAsSound would accept them.
                if (ringtoneEnabled && hasTelephony()) {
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
    }

    /**
     * Treats a missing TelephonyManager as phone-capable, so only a reported phone type of NONE
     * blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager == null) {
            // A null manager counts as a phone.
            return true;
        }

        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Context menu items carry the track position as their item id and the action as their group
     * id, as set in onCreateItemContextMenu (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share);
     * groups 11 to 19 are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;

        int id = item.getItemId();

        // -1 cannot be a row position, so such items go to the superclass.
        if (id == -1) {
            handled = super.onContextItemSelected(item);
            return handled;
        }

        int groupId = item.getGroupId();

        // The item id is the row position set in onCreateItemContextMenu.
        int position = id;

        switch (groupId) {
            // Info: stores the item and shows the progress dialog, whose onPrepareDialog starts
            // the lookup.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem == null) {
                        return handled;
                    }
                    boolean streaming = audioItem.type.isLive();
                    // pendingItem must be set before showDialog, because onPrepareDialog reads it.
                    pendingItem = audioItem;
                    showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                }
                return handled;
            case 1:
                // Sound entries first need write-settings access, which is always available below
                // API 23, and then storage permission. The request code, not the sound type,
                // travels through both steps.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                return handled;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
                return handled;
            case 3:
                if (alarmEnabled) {

                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                    }
                }
                return handled;
            case 4:
                // Share: sends the row's describeItem text as plain text, or shows a toast when
                // the playlist or the item is missing.
                if (shareEnabled) {

                    AudioItem audioItem = null;

                    int errorMessageId = 0;

                    Intent intent = null;

                    if (currentPlaylist != null) {

                        audioItem = currentPlaylist.getItem(id);

                        if (audioItem != null) {

                            String itemTitle = describeItem(audioItem);

                            if (itemTitle.length() == 0) {
                                itemTitle = getString(R.string.listening_to, AppUtils.getAppName(this, colorSwatch));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, itemTitle);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }

                    if (errorMessageId != 0) {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    } else {
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                return handled;
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);

                    // Download and play: only downloadable, non-live items. A bound cache service
                    // starts the download directly; otherwise an intent starts the cache service
                    // with autoplay set.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {

                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true);
                        } else {

                            Intent downloadIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);

                            startService(downloadIntent);
                        }
                        // This case breaks to the end of the method instead of returning.
                        break;
                    }
                }
                return handled;
            // Download only: the same checks and paths as the download-and-play action, but with
            // autoplay off.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {

                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                return handled;
            case 13:
                // Cancelling a download needs the bound cache service, and without it nothing
                // happens.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return handled;
            // Both ids play the row through playIndex and reach the end of the method.
            case 14:
            case 15:
                playIndex(id);
                break;
            case 16:

                // Pause and stop act only when the service is playing this same playlist and the
                // position is its current track, so a menu on another playlist cannot control an
                // unrelated track.
                if (isPlayingThisPlaylist() && currentPlaylist.isCurrentIndex(id)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(pauseIntent);
                }
                return handled;
            case 17:

                // Stop follows the same rule as pause above.
                if (isPlayingThisPlaylist() && currentPlaylist.isCurrentIndex(id)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(stopIntent);
                }
                return handled;
            case 18:

                // Resets the cached size to 0 for the row's URI. If the row is the track now
                // playing from this playlist, playback is first moved back to the start, and the
                // list is redrawn when anything was reset.
                if (audioService != null && currentPlaylist != null) {

                    boolean deleted = false;

                    // The seek happens even without a cache service, and still counts as a change
                    // for the redraw.
                    if (isPlayingThisPlaylist() && currentPlaylist.isCurrentIndex(id)) {

                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setSize(currentPlaylist.getUri(id), 0);
                        }
                        deleted = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(currentPlaylist.getUri(id), 0);
                        deleted = true;
                    }

                    if (deleted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return handled;
            // Removes the row's cached record through the bound cache service or, when that is not
            // bound, through a DELETE intent to the cache service.
            case 19:

                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent uncacheIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            uncacheIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
                            startService(uncacheIntent);
                        }
                    }
                }
                return handled;
            default:
                handled = super.onContextItemSelected(item);
                return handled;
        }

        String category = getEventName();
        String name = getActivityTitleForAnalytics();

        return handled;
    }

    /**
     * Below API 23 no runtime grant exists for writing settings, so true is returned there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Handles the toolbar actions. Shuffle choices persist the mode silently and still return
     * false, so the superclass also sees them. Repeat choices do the same only when a playlist
     * exists and are otherwise passed on. Share builds text from the service, then the playlist,
     * then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        boolean handled = true;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (id) {

            case R.id.refresh:

                // The list position is saved before the expansion, so refreshList returns to it
                // when the new playlist arrives.
                savePositionState();
                startExpandingPlaylist();

                String analyticsCategory = getEventName();
                String analyticsName = getActivityTitleForAnalytics();

                break;
            case R.id.stop:

                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                }

                break;
            case R.id.goto_current_track:
                // This action always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:

                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffle(shuffleMode, null);

                // Left false, so the superclass also sees the shuffle choices.
                handled = false;

                break;
            case R.id.shuffle_mode_off:

                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffle(shuffleMode, null);

                handled = false;

                break;

            case R.id.repeat_mode_off:

                // Without a playlist, repeat choices are passed to the superclass and nothing is
                // stored.
                if (currentPlaylist != null) {

                    repeatMode = Playlist.RepeatMode.OFF;

                    setRepeat(repeatMode, null);

                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_single:

                if (currentPlaylist != null) {

                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeat(repeatMode, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_all:

                if (currentPlaylist != null) {

                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeat(repeatMode, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.share:

                String nowPlayingText = "";

                // A service with a track loaded supplies the title; otherwise the playlist's current
                // item is described, and the app's now-playing text is the last fallback.
                if (audioService != null && audioService.hasTrack()) {

                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    // A remote current item also adds its URI, after a space when text is already
                    // present.
                    AudioItem nowPlayingItem = audioService.getCurrentItem();

                    if (nowPlayingItem != null) {
                        if (nowPlayingItem.isRemote()) {

                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += nowPlayingItem.uri;
                        }
                    }
                } else if (currentPlaylist != null) {

                    // The playlist's current item is used only when it has one; index -1 leaves
                    // the text empty.
                    if (currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem currentItem = currentPlaylist.getCurrentItem();

                        nowPlayingText = describeItem(currentItem);
                    }
                }

                // When neither the service nor the playlist gave any text, the app name is shared.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, colorSwatch));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);

                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            return handled;
        }

        return handled;
    }

    /**
     * Reads the repeat mode from the shared preferences, where setRepeat writes it.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Example: a stored ONE_TRACK gives ONE_TRACK, and a missing key gives OFF. valueOf
            // returns a constant or throws, so the fallbacks below run only if getPrefs returns
            // null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_KEY, REPEAT_DEFAULT));
        }

        if (repeatMode == null) {

            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads the shuffle mode from the shared preferences in the same way, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_KEY, PLAYLIST_DEFAULT));
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The shared file named by PREFS_NAME, used for shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        return prefs;
    }

    /**
     * Saves the info dialog state, the refresh and expandable flags, and the title text for
     * onCreate. The pending item is written only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BAD_HTML, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, showRefreshProgress);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Saves the list position every time the screen loses focus and clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePositionState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Expands the refresh action when the menu exists. Otherwise it sets showRefreshProgress so
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    /**
     * Collapsing without a menu item only clears the deferred flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        showRefreshProgress = false;
    }

    /**
     * Builds a playlist shell, without resource arrays, holding the asset folder and stored modes,
     * and gives it to the manager as its current playlist. It then asks the manager to expand the
     * four resource arrays into it and save the result to the playlist file. Completion arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and either one can stop the refresh animation
     * started here.
     */
    private void startExpandingPlaylist() {

        Intent expandIntent = new Intent("com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio338555_PlaylistManager.class);

        // The application context is used for the intent, while the builder takes this activity.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.folder = "Audio338555/playlist_711100_617121_338555";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // The shell must be set before the intent is sent, because the intent carries only
        // resource ids and the file name.
        Audio338555_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio338555_track_files);
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio338555_track_titles);
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio338555_track_descriptions);
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio338555_track_types);
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338555_playlist.json");
        // The manager is asked to save after expanding, so the next start can load the file
        // instead of expanding again.
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The animation starts once the request is sent.
        startRefreshAnimation();
    }

    /**
     * Records the text in statusText even when the view is missing, so it still survives
     * recreation.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks up the current-time view only while the field is null; setTotalTime does the same for
     * the total.
     */
    private void setCurrentTime(String timeCode) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeCode);
        }
    }

    private void setTotalTime(String timeCode) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeCode);
        }
    }

    /**
     * Copies the service position to the seek bar and time label and posts itself again after 1000
     * ms while the service plays, so the chain ends once playback stops. It also ends when the
     * seek bar has been dropped in onStop or no service is set.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 is shown as 0:00.
                if (position != -1) {

                    seekBar.setProgress(position);

                    String positionString = TimeFormatter.format(position);

                    setCurrentTime(positionString);
                } else {
                    seekBar.setProgress(position);

                    String positionString = "0:00";

                    setCurrentTime(positionString);
                }

                // Posting on the seek bar ties the delay to that view.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True when a service is set, a playlist exists, and the service's playlist isSameAs
     * currentPlaylist. Most control and broadcast paths are gated by it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Enables the seek bar only for this playlist. With a track loaded it syncs max, position
     * and times, and starts the once-a-second updater.
     */
    private void updatePlayerUi() {

        // The seek bar is looked up fresh on every call, replacing any cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // A null titleView marks the title as stale, as after playIndex or onStop, so
                    // the service's now-playing text is written.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    String positionString;

                    // The service reports -1 for an unknown position, which shows as 0:00 here.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        positionString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);

                        positionString = "0:00";
                    }

                    setCurrentTime(positionString);

                    int duration = audioService.getDuration();

                    // An unknown duration of -1 shows as 0:00 for the total.
                    if (duration != -1) {

                        String durationString = TimeFormatter.format(duration);

                        setTotalTime(durationString);
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Drags by the user move playback only while the service holds this playlist, but
                // the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String positionString = TimeFormatter.format(progress);

                            setCurrentTime(positionString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Refreshes the play and pause buttons from the service's playing state.
                updatePlayButtons(audioService.isPlaying());

            } else {

                // With no service, or a service on another playlist, the seek bar is disabled and
                // the labels are left as they are.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes currentPlaylist as the manager's current playlist and then sends SAVE with the
     * file name.
     */
    private void saveCurrentPlaylist() {

        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio338555.PlaylistManager.action.SAVE", null,
                this, Audio338555_PlaylistManager.class);

        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338555_playlist.json");

        // The playlist must be published first, because the save intent carries no playlist data.
        Audio338555_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}

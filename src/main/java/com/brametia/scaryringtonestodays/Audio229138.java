/*
 * Shows a soundboard: a list of audio tracks played through a bound playback service, any of which
 * can be installed as a ringtone, notification or alarm sound. The playlist is either built from
 * resource arrays at once or, when those arrays need expanding, loaded or expanded by
 * Audio229138_PlaylistManager. The manager hands it back through a static slot plus a broadcast to
 * PlaylistManagerReceiver. Commands go to the service as intents, and its state, position and
 * error broadcasts return to AudioServiceReceiver. Binding and the three receivers last from
 * onStart to onStop, and setting a sound runs a permission chain that carries its choice in
 * pendingPermissionType and pendingTrackIndex.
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

import java.io.File;
import java.io.IOException;

public class Audio229138 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabledByDefault = true;
    /**
     * Static, so one checker instance serves every copy of this screen; isParentReachable is its
     * only user here.
     */
    private static AndromoActivity.ParentChecker sNavigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Null until serviceConnection connects and again after onDestroy, so every use checks it
     * first. onServiceDisconnected leaves it set and clears only serviceBound.
     */
    private AudioService audioService;
    /**
     * Each receiver field doubles as its registration flag. onStart registers only when the field
     * is null, and onStop unregisters and nulls it, so repeated start and stop cycles never
     * register twice or unregister a receiver that is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheServiceConnection connects. The cache context-menu actions call it directly
     * when it is present, and otherwise send the equivalent DOWNLOAD or DELETE intent to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop; its loop checks isCancelled once per track, so a cancel
     * ends the scan early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View dialogView;
    /**
     * Vertical scroll offset of the track info text. It is saved with the instance state,
     * reapplied after layout in onPrepareDialog, and reset to 0 each time fresh info is produced.
     */
    int trackInfoScrollY;
    /**
     * Content of the track info dialog, kept in fields so a recreated activity can redraw it from
     * the bundle; a null or empty value hides the matching heading, separator line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up; cleared when the result or
     * a failure is shown, and stored as a Parcelable across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch; cancelling dialog 3 or destroying the activity cancels it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the htmlError of the last metadata failure with code -1 or -3. isNewError compares an
     * item's URI against it, and an equal URI makes onPrepareDialog show basic info without
     * starting another MetadataTask. It survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for the track type and file arrays. When true, the playlist
     * comes from the manager service, is saved in onStop and is reconciled in onRestart; when
     * false, it is built locally in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only after a create without saved state. Whichever of onServiceConnected and
     * refreshList first has both a playlist and a service decides whether to start track 0 and
     * then clears the flag, so auto-start happens at most once.
     */
    private boolean needsAutoStart;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause; while true,
     * onUserLeaveHint and onDestroy let playback continue because the activity is being recreated.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null before the menu exists or when refresh was
     * removed; startRefreshProgress falls back to progressShowing while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was requested but no refresh menu item existed yet. onCreateOptionsMenu
     * replays it, and it is saved in the bundle so a rotation keeps the spinner.
     */
    private boolean progressShowing;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be open. Its Done and cancel handlers clear it, and
     * onSaveInstanceState captures the scroll offset only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows. Load and expand broadcasts replace it, and onServiceConnected
     * swaps in the service's own instance when both share an id.
     */
    private Playlist playlist;
    private PlaylistLoader cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Looked up lazily by showStatusText and reset to null in playTrackAt and onStop, so the next
     * call finds it again in the current layout.
     */
    private TextView trackTitleView;
    /**
     * Last swatch value passed to onToolbarSwatchReady, ignoring -1.
     */
    private int lastRotationValue;
    /**
     * Last status or error text shown in the title view; saved and shown again after recreation.
     */
    private String statusText;
    /**
     * App index from AppUtils, computed once per instance and used to name the app in the share
     * fallback text.
     */
    int labelIndex = -1;
    /**
     * Both are -1 when nothing is pending. The two permission entry points set them, and each
     * outcome handled here (grant processed, denial, cancel, settings refused) resets both, so a
     * later result cannot act on an old choice.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by setRepeatMode, so quick repeat changes replace the text instead of
     * queueing separate toasts.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int primaryDarkColor = -536870913;
    /**
     * serviceBindRequested blocks a second bindService while the first is still connecting. onStop
     * resets both after unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate which context-menu groups are added and which selections act; the ringtone
     * entry also needs a phone-capable device.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareInActionBar = false;
    /**
     * Visibility to apply on the next blink tick; inverted after each tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the no-argument constructor, so it uses the looper of the thread constructing
     * the activity, the main thread; track info results are posted through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate; onPause compares the current rotation against it to
     * decide whether to stop playback.
     */
    private int lastRotation = -1;

    /**
     * Connection to the playback service. The binder is expected to be a ServiceBinder whose
     * serviceRef holds the service, so any other binder fails the cast.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Reading serviceRef from the binder only works when the service runs in this process,
            // because only a local binder can be cast to ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Nothing is synced until both the playlist and the service exist. If the playlist is
            // not built yet, the later load or expand broadcast installs it through
            // updateServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a non-empty playlist, it is adopted only if
                    // it is the same playlist (same id). A different playlist playing elsewhere is
                    // left alone.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and play state,
                        // and pointing the adapter at it makes the rows show what the service is
                        // doing.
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
                    // A missing or empty service playlist is simply replaced by this screen's
                    // list, with autoplay turned off so nothing starts yet.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // Track 0 starts when the service is stopped, or when it is paused on a different
                // playlist; a paused session of this same playlist stays paused. Example:
                // reopening the screen while this list is paused at track 3 keeps track 3 paused.
                if (needsAutoStart) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                    needsAutoStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; a later playTrackAt sees it false and binds again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Asks the cache service to load this screen's cache index file as soon as the
            // connection exists.
            cacheService.requestLoad("Audio229138_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // Does nothing until currentTimeView has been looked up; after that, successive ticks
        // alternate visible and invisible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service, then reposts itself every 1000 ms on
     * the seek bar while the service plays. Once playback stops, the chain ends after that last
     * update. It does nothing while audioService or seekBar is null.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service reports no position; the bar receives -1 unchanged and
                    // the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio229138.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title, then album, year and artist in brackets,
     * comma-separated and skipping empty ones, then the URI for remote items. Example: title Howl,
     * empty album, year 2001 and artist Wolf give "Howl (2001, Wolf)". Without a title only the
     * URI is used, with no brackets and no second URI. The result is placed into the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String date = audioItem.year;
                String artists = audioItem.artist;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveDate = (date != null && date.length() > 0);
                boolean haveArtists = (artists != null && artists.length() > 0);
                if (haveAlbum || haveDate || haveArtists) {
                    nowPlayingText = title + " (";
                    if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveDate) {
                            nowPlayingText += ", " + date;
                        }
                        if (haveArtists) {
                            nowPlayingText += ", " + artists;
                        }
                    }
                    else if (haveDate) {
                        nowPlayingText += date;
                        if (haveArtists) {
                            nowPlayingText += ", " + artists;
                        }
                    }
                    else if (haveArtists) {
                        nowPlayingText += artists;
                    }
                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = title;
                }
                // Remote items get their URI appended after a space so the shared text names the
                // source.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else {
                // Without a title the URI stands alone.
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second stage of setting a sound, which asks for storage access. Type 1, 2 or 3 (the
     * ringtone, notification and alarm menu groups) maps to setAsSound type 1, 2 or 4, so the
     * alarm entry ends in setAsSound(index, 4). Type and index are stored first because the
     * rationale dialog or onRequestPermissionsResult finishes the work later.
     */
    private void checkPermissionAndSet(final int type, final int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the message is shown first and the request
            // follows only the OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType serves as the request code, keeping values
                                // 1 to 3 so the result switch can tell the sound types apart.
                                ActivityCompat.requestPermissions(Audio229138.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                // Result will be handled in onRequestPermissionsResult()
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel, or any other button, drops the pending choice.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The type doubles as the request code that onRequestPermissionsResult switches
                // on.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // We already have permission
            switch (type) {
                // Permission is already granted, so the matching setAsSound runs at once and the
                // pending pair is then cleared.
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the manager service with LOAD for the playlist JSON file and passes
     * maxAgeMilliseconds as its max-age extra. The answer is a PLAYLIST_LOADED broadcast, or
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent(this, Audio229138_PlaylistManager.class);
        intent.setAction("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.action.LOAD");
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                "Audio229138_playlist.json");
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Finishes a live-stream info request from the metadata callbacks. The task and pending item
     * are cleared at once, and the dialog work is posted to uiHandler so the progress dialog is
     * removed and the info dialog shown on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog entirely, so the next
                    // showDialog(3) goes through onCreateDialog and onPrepareDialog again and
                    // starts a new fetch.
                    removeDialog(3);
                    String shoutcastInfo = "";
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title = metadata.getSongTitle();
                        if (title.length() > 0) {
                            // With a song title, the dialog title becomes the station title, two
                            // line separators and the song; for example "Night FM", a blank line,
                            // then "Howl".
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int serverStatus = metadata.status;
                        // Status 0 reads as offline and any other value as online; each further
                        // line is added after a line separator.
                        shoutcastInfo += getString((serverStatus == 0) ?
                                R.string.metadata_status_offline : R.string.metadata_status_online);
                        int currListeners = metadata.currentListeners;
                        int maxListeners = metadata.maxListeners;
                        int totalListeners = metadata.uniqueListeners;
                        // The current-listeners line formats two numbers: current listeners and
                        // unique listeners.
                        shoutcastInfo += newLine + getString(R.string.metadata_current_listeners,
                                currListeners, totalListeners);
                        int peakListeners = metadata.peakListeners;
                        shoutcastInfo += newLine + getString(R.string.metadata_peak_listeners, peakListeners);
                        shoutcastInfo += newLine + getString(R.string.metadata_max_listeners, maxListeners);
                        int bitrate = metadata.bitrate;
                        shoutcastInfo += newLine + getString(R.string.metadata_bitrate, bitrate);
                    } else {
                        // Without usable metadata only the item title is used, and the SHOUTcast
                        // block stays empty and hidden.
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Live streams carry no tag data here, so these sections are cleared and
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewError(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to the screen's playlist. It stores the enum name
     * under REPEAT_MODE in the shared preferences file that getRepeatMode reads, so the choice
     * outlives the activity. A non-empty message appears in the reused toast; menu selections pass
     * null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // Created once and reused; a later call only replaces the text and shows it again.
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
     * Both buttons share one click listener, which tells them apart by which; back or a touch
     * outside reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.confirm_ok_button, onClickListener)
                .setNegativeButton(R.string.confirm_cancel_button, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service assigns to it; CacheSyncTask uses this to check downloaded flags.
     */
    private boolean cacheFileExists(String uriString)
    {
        return cacheService != null && uriString != null && uriString.length() > 0
                && new File(cacheService.getFilePath(uriString)).exists();
    }

    /**
     * True for a non-null value that differs from lastBadHtml. Null yields false, so an item
     * without a URI never starts a metadata fetch.
     */
    private boolean isNewError(String htmlError)
    {
        return (htmlError != null && !htmlError.equals(lastBadHtml));
    }

    /**
     * First stage of setting a sound when canWriteSettings is false. After confirmation it opens
     * the system write-settings screen for this package with request code 50. onActivityResult
     * then re-checks the permission and continues into checkPermissionAndSet with the stored pair.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * This replaces the service's playlist with a reloaded one while keeping the track that is
     * playing. The current item is matched by identity first, then by URI. If the service is
     * playing a different playlist (another id), the method returns without changing the service.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds the screen's own playlist object, no index needs
                // remapping and only the play state is copied.
                if (!servicePlaylist.equals((Object) playlist)) {
                    // A service playing an unrelated playlist keeps it untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is trusted only while that slot still
                    // holds the playing item. Otherwise the item is searched in the new list by
                    // identity, then by URI. Example: X plays at index 4 of the old list and sits
                    // at index 2 of the new one, so setCurrentIndex(2) is called.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // -1, or an index beyond the new list, leaves the new list's own current index
                    // alone.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the state lets the redrawn rows show playing or paused on the right
                // track.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view when the layout
     * has one.
     */
    private void showStatusText(String statusText)
    {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Makes index current in the screen playlist, then sends the service's PLAY action with
     * TRACK_INDEX. The adapter lookup only validates the index: with no adapter, no item there, or
     * no service, nothing is sent, though the playlist's current index has already changed.
     * recyclerView must exist, so this needs onCreate to have run.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(index);
        }
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                // The intent names the service's own class and play action, so the command reaches
                // the same service this screen is bound to.
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
                startService(playIntent);
                trackTitleView = null;
                // audioService can outlive its binding, because onServiceDisconnected clears only
                // the flag, so the play intent is reused to bind again.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Final stage of setting a sound, run once permissions are in place. It checks in order that
     * external storage is mounted, a playlist exists, the index holds an item, the item is not a
     * live stream, and, for type 1, that the device can make calls; each failure shows a toast.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        // Unable to set a live stream
                        Toast.makeText(Audio229138.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only ringtones need telephony; notification and alarm sounds are still
                        // set on such devices. Example: type 1 on a device with PHONE_TYPE_NONE
                        // shows unable_to_set_ringtone_on_wifi.
                        if (!isCellularDevice() && type == 1) {
                            Toast.makeText(Audio229138.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(Audio229138.this, SetRingtoneService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(Audio229138.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio229138.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio229138.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps setAsSound types 1, 2 and 4 to display names. Any other value, including permission
     * type 3, throws IllegalArgumentException, so callers must convert first, as
     * checkPermissionAndSet does.
     */
    private String getSoundTypeName(int type)
    {
        int stringId;
        switch (type) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Lowercases the fixed label, giving soundboard_event.
     */
    private static String getEventName()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Looks the time view up on first use and ignores layouts without it.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed analytics type; the same label, lowercased, forms getEventName.
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio229138_activity_title);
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
        // Reachability of a parent screen is delegated to the shared static checker.
        return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio229138_activity_title);

        // Rows are laid out in a vertical linear list; fixed size tells RecyclerView that adapter
        // changes do not resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // labelIndex starts at -1, so this runs once per instance.
        if (labelIndex == -1) {
            labelIndex = AppUtils.getAppIndex(this);
        }

        boolean needLoadingDialog = false;

        // Restore after activity destroyed because of configuration change(s)
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the old instance died counts as a loading dialog,
            // which makes the playlist request below use max age 0.
            if (pendingItem != null) {
                needLoadingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown again in the new layout.
            if (statusText != null) {
                showStatusText(statusText);
            }
            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Recreation after a configuration change keeps whatever is playing instead of
        // auto-starting track 0.
        needsAutoStart = (savedInstanceState == null);

        // There are three paths. With the manager idle and an expandable list, the saved JSON is
        // requested. With the manager idle and a plain list, the list is built from resource
        // arrays now and the rows are filled. With the manager busy, the screen waits for its
        // broadcast and shows refresh progress while it expands.
        if (!Audio229138_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio229138_track_types, R.array.Audio229138_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when the track info dialog was open or loading, otherwise 86400000
                // ms, which is 24 hours.
                requestPlaylistLoad(!showingTrackInfo && !needLoadingDialog ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same folder is used in expandPlaylist; asset tracks are opened relative
                // to it.
                expander.folder = "Audio229138/playlist_711100_617121_229138";
                expander = expander.withResources(
                        this, R.array.Audio229138_track_files, R.array.Audio229138_track_titles,
                        R.array.Audio229138_track_descriptions, R.array.Audio229138_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // build() yields the finished playlist, and refreshList installs it in the adapter
                // and may auto-start.
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // On a fresh create these flags are not in a bundle, so they are recomputed; after
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio229138_track_types, R.array.Audio229138_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio229138_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdGroup = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a banner ad into the content ad container.
        AdManager.loadBanner(this, contentAdGroup);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Baseline rotation for the check in onPause.
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner again once delayed ads are allowed.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds to SoundboardService with its START action and player type 1; serviceBindRequested
        // stops a second bind between bindService and the connection callback.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                // Bind Service
                serviceBindRequested = true;
                Intent intent = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START",
                        null, this, SoundboardService.class);
                intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Registers for the playback service's state, now-playing, position, track and error
        // broadcasts, with the default category added to the filter.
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

        // Receives ringtone results from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Load, not-loaded, saved, expanded and error broadcasts from the playlist manager all go
        // to PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // -1 means no swatch, so the previous value is kept.
        if (swatch != -1) {
            lastRotationValue = swatch;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Stops playback when the screen is left while playing, unless the rotation differs from
     * onCreate's, which marks a rotation in progress. Example: created at rotation 0 and paused at
     * 1, playback continues; paused at 0, STOP is sent. The list position is saved either way.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Stop playback unless the activity is only being rotated
                if (lastRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveListPosition();
        // Cleared on every pause. During a configuration change the framework calls
        // onRetainCustomNonConfigurationInstance after onStop, which sets the flag again before
        // onDestroy.
        retainedForConfigChange = false;
    }

    /**
     * On returning, an expandable playlist is reconciled with the manager's stored status:
     * EXPANDED starts another expansion, SAVED loads the file with a 24-hour max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio229138_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog 2 shows the track info view, and dialog 3 is an indeterminate progress dialog. Both
     * ways of closing dialog 2 clear showingTrackInfo, so it is not reopened after a later
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in dialogView because onPrepareDialog and
                // onSaveInstanceState look into it.
                dialogView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.Audio229138_activity_title)
                        .setView(dialogView)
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
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancels only a running fetch, with interruption, then removes the dialog
                        // so its next use is rebuilt from scratch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 3 it starts the fetch: MetadataTask for
     * live streams unless their URI matches lastBadHtml, AssetInfoTask for assets, and
     * RemoteInfoTask otherwise. Each outcome removes dialog 3 and shows dialog 2. For dialog 2 it
     * copies the info fields into the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        switch (id) {
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLive()) {
                        // This is a shoutcast stream
                        if (isNewError(item.uri)) {
                            pendingItem = item;
                            MetadataTask.MetadataCallback onTrackInfo =
                                    new MetadataTask.MetadataCallback() {
                                @Override
                                public void onMetadata(TrackMetadata info) {
                                    showTrackInfo(item, info);
                                }
                                @Override
                                public void onError(String htmlError, int errorCode) {
                                    switch (errorCode) {
                                        // Only error codes -1 and -3 record the URI as bad. On
                                        // any error the loading dialog is replaced by the basic
                                        // track info.
                                        case -3:
                                        case -1:
                                            lastBadHtml = htmlError;
                                            break;
                                    }
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            };
                            // The task is kept in trackInfoTask so that cancelling the progress
                            // dialog or destroying the activity can stop it.
                            MetadataTask metadataTask = new MetadataTask(onTrackInfo);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{ item.uri });
                        }
                        else {
                            // For a known-bad URI the basic info is shown at once, without a
                            // network request.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        // Shared by the asset and remote fetches. It copies artist, album and year
                        // when info arrived, blanks them when info is null, and swaps the progress
                        // dialog for the info dialog.
                        TrackInfoCallback onTrackInfo = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(3);
                                pendingItem = null;
                                trackInfoTitle = item.title;
                                if (info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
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
                                trackInfoTask = null;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(onTrackInfo);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                // Asset URIs are relative to the playlist folder. Example: folder
                                // Audio229138/playlist_711100_617121_229138 and URI a.mp3 open
                                // Audio229138/playlist_711100_617121_229138/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd =  getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{ afd });
                            }
                            catch (IOException e) {
                                // On failure the info dialog still opens, showing the title and
                                // description without tags.
                                e.printStackTrace();
                                // Assume asset is not found
                                trackInfoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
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
                                            showDialog(2);
                                        }
                                    });
                                }
                                return;
                            }
                        }
                        else {
                            // An item that is neither live nor an asset is read by URI in the
                            // background.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(onTrackInfo);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{ item.uri });
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to fetch; the dismissal and toast
                    // are posted to run after this preparation returns.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio229138.this,
                                        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            case 2:
                // Each section shows its heading, separator line and text only when its field is
                // non-empty; otherwise all three are GONE. Views missing from the layout are
                // skipped.
                if (showingTrackInfo && dialogView != null) {
                    TextView fullTitleText = (TextView) dialogView.findViewById(R.id.title_text);
                    if (fullTitleText != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            // An empty title is replaced by the track_has_no_title string.
                            title = getString(R.string.track_has_no_title);
                        }
                        fullTitleText.setText(title);
                    }

                    // Artist
                    View artistHeading = dialogView.findViewById(R.id.artist_heading);
                    View artistLine = dialogView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) dialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    else {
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

                    // Album
                    View albumHeading = dialogView.findViewById(R.id.album_heading);
                    View albumLine = dialogView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) dialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    else {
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

                    // Year
                    View yearHeading = dialogView.findViewById(R.id.year_heading);
                    View yearLine = dialogView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) dialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    else {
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

                    // SHOUTcast status
                    View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    else {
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

                    // Description
                    View descriptionHeading = dialogView.findViewById(R.id.description_heading);
                    View descriptionLine = dialogView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) dialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
                            // post defers the scroll until after layout, when the content height
                            // is known.
                            if (scrollView != null) {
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
                }
                break;

        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Leaving through Home or the task switcher stops playback, except while the activity is
        // being recreated.
        if (audioService != null && !retainedForConfigChange) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save data required to restore the activity when recreated after
        // device configuration change. See onCreate() where this data is
        // restored.

        if (pendingItem != null) {
            // Present only while an info request is pending; onCreate treats a restored value as a
            // pending loading dialog.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is meant to be open; otherwise no key is
        // written and onCreate defaults to 0.
        if (showingTrackInfo && dialogView != null) {
            View scrollView = dialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressShowing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags the coming recreation so onDestroy keeps playback, and returns the superclass's
        // retained object unchanged.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Hands the playlist back to the manager for saving unless a save is already running.
        if (playlistExpandable) {
            if (!Audio229138_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when bound, and resets the request flag so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are dropped and found again lazily in the current layout.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears progressShowing.
        stopRefreshProgress();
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

        // Sends a final stop unless the activity is being recreated, then cancels any fetch and
        // drops the service reference.
        if (audioService != null && !retainedForConfigChange) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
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
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private boolean isCellularDevice()
    {
        // True when no TelephonyManager is available or the phone type is anything but
        // PHONE_TYPE_NONE, so only a confirmed device without a phone radio counts as
        // non-cellular.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            // Play installs the screen's playlist and starts at its current index, or at 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
                    intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service. Otherwise
                // only the screen's current index moves and the rows redraw, without starting
                // playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                String message;
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast for the new mode each time.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the stored enum name, defaulting to OFF. Example: REPEAT_MODE holding ALL_TRACKS gives
     * ALL_TRACKS. valueOf throws IllegalArgumentException for a stored name outside the enum.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row in this activity's preferences under listIndex for
     * refreshList; -1, meaning no row is fully visible, is stored as 0.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays. An empty
     * playlist with this screen's folder, modes and class name goes into the manager's static slot
     * first, so it exists when the service handles EXPAND. SAVE_AFTER_EXPANDING requests the JSON
     * file afterwards. The receiver stops the progress started here on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(getApplicationContext(), Audio229138_PlaylistManager.class);
        intent.setAction("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.action.EXPAND");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio229138/playlist_711100_617121_229138";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist emptyPlaylist = expander.build();
        Audio229138_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio229138_track_files);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio229138_track_titles);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio229138_track_descriptions);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio229138_track_types);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                "Audio229138_playlist.json");
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshProgress();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check appropriate menu items in repeat mode submenu
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        // Checks the submenu entry matching the stored repeat mode; the OFF entry is the default.
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                int repeatModeItemToCheckId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeItemToCheckId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemToCheckId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemToCheckId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItemToCheck = repeatModeMenu.findItem(repeatModeItemToCheckId);
                if (repeatModeItemToCheck != null) {
                    repeatModeItemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // With shareInActionBar, the share item is pinned to the action bar with an icon;
        // otherwise it is removed.
        if (shareInActionBar) {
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
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Items not handled here go to the superclass at the end.
        boolean handled = true;

        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position first so refreshList can return to it after
                // the expansion.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat entries work only with a playlist and pass no toast message.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String shareMsg = "";
                // The share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, followed by the URI of a remote current item.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMsg.length() > 0) {
                            shareMsg += " ";
                        }
                        shareMsg += currentItem.uri;
                    }
                }
                else {
                    // With no track in the service, the text is built from the screen's current
                    // item; -1 means there is none.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareMsg = buildNowPlayingText(currentItem);
                    }
                }
                // Empty text falls back to naming the app.
                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to, AppUtils.getAppName(this, labelIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                handled = false;
            }
        }
        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        // Entries are added only for a valid index. Group ids encode the action (1 ringtone, 2
        // notification, 3 alarm, 4 share) and item ids the row index, which onContextItemSelected
        // decodes.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isCellularDevice()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the row index set by onCreateItemContextMenu; -1 marks a submenu.
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1) {
            // This is a submenu
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneMenuEnabled) {
                    // Write-settings permission is checked before storage access, so the chain
                    // runs requestWriteSettingsPermission, onActivityResult,
                    // checkPermissionAndSet, then setAsSound.
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                return true;
            case 2:
                // Notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                return true;
            case 3:
                // Alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                return true;
            case 4:
                // Share
                if (shareMenuEnabled) {
                    // The share text is built for the selected row, not for the playing track.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String shareMsg = buildNowPlayingText(item);
                            if (shareMsg.length() == 0) {
                                shareMsg = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, labelIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6: {
                // Track info dialog
                if (playlist != null) {
                    // Opening dialog 3 with pendingItem set makes onPrepareDialog start the fetch.
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        item.type.isLive();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                // Cache for listening
                if (playlist != null) {
                    // Only downloadable, non-live items are cached. A bound cache service is
                    // called directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts
                    // AudioCacheService.
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item.uri);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                // Cache without playing
                if (playlist != null) {
                    // Same as caching for listening, but with autoplay off.
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item.uri);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancel download to cache
                if (playlist != null) {
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (cacheService != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Delete from cache
                if (playlist != null) {
                    // Deletes the cached copy, either by a direct call or by a DELETE intent.
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            // Both play entries start the selected row through playTrackAt, which also rebinds the
            // service when needed.
            case 14:
            case 15:
                // Play
                playTrackAt(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause (playlist must be playing current and selected track)
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track, so other rows and other playlists are left alone.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                // Stop (playlist must be playing current and selected track)
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18: {
                // Stop caching, and stop playing if playing
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    // The current track is sought to 0 and its cached size set to 0; any other row
                    // only has its size reset, which needs the cache service. The rows redraw when
                    // anything changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(itemIndex), 0);
                        }
                        handled = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(itemIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 come from checkPermissionAndSet and map to setAsSound types 1, 2
        // and 4 for the stored index. An empty result array counts as denied.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including those passed to the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service's playlist has this playlist's id, whether it is playing, paused
        // or stopped.
        return(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // Request 50 comes from requestWriteSettingsPermission. The result code is ignored and
            // the permission is read again, and the chain continues only when both pending values
            // are set.
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSet(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        // Before API 23, WRITE_SETTINGS is granted at install time, so there is no runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Expands the refresh action view as a spinner. Before the menu exists, the request is parked
     * in progressShowing for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressShowing = false;
        }
        else {
            progressShowing = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressShowing = false;
    }

    /**
     * Places the playlist in the manager's static slot before sending SAVE, so the service saves
     * this instance to the JSON file.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(this, Audio229138_PlaylistManager.class);
        saveIntent.setAction("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.action.SAVE");
        saveIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                "Audio229138_playlist.json");
        Audio229138_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Installs the playlist in the adapter, creating the adapter on first use, and scrolls to the
     * row saved by saveListPosition. It then performs the pending auto-start when a service is
     * connected. It does nothing before the recycler view exists.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio229138));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
        // Same decision as in onServiceConnected. needsAutoStart stays true when the service is
        // not connected yet, leaving the start to the connection callback.
        if (needsAutoStart) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                needsAutoStart = false;
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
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
     * Handles the manager's results. A loaded or expanded playlist replaces the screen's list,
     * takes the current repeat and shuffle modes, reaches the service through
     * updateServicePlaylist, and redraws the rows. A not-loaded result starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Measured before playlist is replaced, because the test compares against the old
                // list.
                boolean isPlaying = false;
                if (audioService != null) {
                    // Playback counts as belonging to this screen when the service has no playlist
                    // yet, or when its playlist has the same id as the one about to be
                    // replaced.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        isPlaying = true;
                    }
                }
                // Modes are read before the swap, and the stored preference overrides whatever the
                // loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio229138_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's static slot holds the result; null leaves the screen
                    // unchanged.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    // The loaded list, now carrying the current modes, is sent back for saving.
                    savePlaylist();
                    // When the service had no playlist or held the old one, the new instance is
                    // installed directly, after updateServicePlaylist has copied position and
                    // state.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded case but without savePlaylist, because expandPlaylist already
                // asked the manager to save after expanding.
                boolean isPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        isPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio229138_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.brametia.scaryringtonestodays.Audio229138.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText = intent.getStringExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
                    // Only ERROR_EXPANDING needs handling, which ends the refresh spinner; load
                    // and save errors leave the screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    /**
     * Broadcasts are ignored unless the service holds this playlist. A state change redraws every
     * row, a position change moves the seek bar and time label, and an error message replaces the
     * title view's text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                int playerType = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);

                // Update list row view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
                // Update if there is an on-screen SeekBar
                SeekBar seekbar = seekBar;
                if (seekbar != null) {
                    // The position extra defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra(
                            "com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                    seekbar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not needed for soundboard
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                // Update UI for current track
                String errorMessage = intent.getStringExtra(
                        "com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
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
     * Reconciles the cache service's record for each playlist row with the disk and with playback,
     * off the main thread. The activity must be assigned to audio before execute, since both
     * doInBackground and onPostExecute read it. It returns whether any record changed, and
     * onPostExecute redraws the rows only then, and only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio229138 audio;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            final Playlist currentPlaylist = audio.playlist;
            if (currentPlaylist != null && audio.cacheService != null) {
                // Both network flags are sampled once per run, so a change during the scan takes
                // effect on the next run.
                boolean saveCache = NetworkState.isCacheAvailable();
                boolean bgCache = NetworkState.isDownloadAllowed();
                if (audio.audioService != null) {
                    boolean musicPlaylistPlaying = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // Current service item if this playlist is playing, otherwise an empty item
                    AudioItem activeItem = musicPlaylistPlaying ?
                            audio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = audio.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Checked before each item so a cancel from onStop ends the scan early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            // activeItem is the empty item when another playlist is playing, so no
                            // row matches it.
                            boolean isActive = item.isSameAs(activeItem);
                            CacheItem cacheItem;
                            if (audio.cacheService.hasItem(uriString)) {
                                cacheItem = audio.cacheService.getItem(uriString);
                                // If the cache is unavailable, or the cached file is gone
                                // from disk, the downloaded flag is cleared so the row no
                                // longer shows the item as downloaded.
                                if (cacheItem.downloaded) {
                                    // A downloaded record stays valid only while caching is
                                    // available and its file exists.
                                    boolean isCacheValid = saveCache && audio.cacheFileExists(uriString);
                                    if (!isCacheValid) {
                                        audio.cacheService.setDownloaded(uriString, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when downloads are
                                // allowed. Live streams and non-downloadable items stay queued.
                                if (bgCache && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading the queued item
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        audio.cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else {
                                    // Stale play states are reset. Example: row 2 still marked
                                    // PLAYING while the service plays row 5 becomes STOPPED, and
                                    // row 5 gets PLAYING or STREAMING just below.
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!musicPlaylistPlaying || !isActive) {
                                            audio.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The active row gets its current state: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped service leaves its record
                            // unchanged.
                            if (musicPlaylistPlaying && isActive) {
                                if (audio.audioService.isPlaying()) {
                                    CacheItem.CacheState streamState;
                                    if (audio.audioService.isStreaming()) {
                                        streamState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        streamState = CacheItem.CacheState.PLAYING;
                                    }
                                    audio.cacheService.setStatus(uriString, streamState);
                                    changed = true;
                                }
                                else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                // No audio service
                else {
                    // Without an audio service there is no play state to reconcile, so only the
                    // downloaded flags are checked.
                    int playlistSize = audio.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            CacheItem cacheItem;
                            if (audio.cacheService.hasItem(uriString)) {
                                cacheItem = audio.cacheService.getItem(uriString);
                                if (cacheItem.downloaded) {
                                    boolean isCacheValid = saveCache && audio.cacheFileExists(uriString);
                                    if (!isCacheValid) {
                                        audio.cacheService.setDownloaded(uriString, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The background result is the Boolean change flag.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}

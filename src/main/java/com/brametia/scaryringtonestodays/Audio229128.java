/*
 * Shows a playlist of audio tracks and plays them through a bound audio service. A track can be
 * set as ringtone, notification or alarm sound, shared, or shown with its track info. The playlist
 * is built from resource arrays, or comes from a playlist manager service that answers load,
 * expand and save requests with broadcasts caught by PlaylistManagerReceiver. Playback commands go
 * to the service as intents, while the binding exposes its playlist and state. Track info runs
 * through managed dialogs: showDialog(3) starts a lookup in onPrepareDialog, and its callback
 * fills the track fields and opens dialog 2.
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

public class Audio229128 extends AndromoActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    private static boolean showAds = true;
    private static AndromoActivity.ParentChecker parentChecker = new ParentChecker();
    /**
     * serviceBound is set only by the connection callback, while serviceStarted marks that a bind
     * is already in flight. onStart binds only when both are false, and onStop clears both after
     * unbinding so the next start binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    private Playlist playlist;
    /**
     * True only on a fresh start with no saved state. Whichever of onServiceConnected or
     * refreshList first finds both the playlist and the service present runs the auto-play check
     * and clears this flag, so that check happens once.
     */
    private boolean initialLoad;
    private PlaylistLoader playlistLoader;
    private AudioService audioService;
    /**
     * Set when the playlist can be expanded from resources. It decides whether onCreateOptionsMenu
     * keeps the refresh item, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private AudioServiceReceiver audioReceiver;
    private TextView timeView;
    private TextView titleView;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. onDestroy and
     * onUserLeaveHint read it to tell recreation from a real exit, and skip stopping playback
     * during recreation.
     */
    private boolean configChanging;
    private CacheSyncTask cacheSyncTask;
    private View infoView;
    /**
     * Item whose track info is being fetched. onPrepareDialog for dialog 3 reads it and the result
     * callbacks clear it. It is saved as a parcelable, so a lookup in progress starts again after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * True while dialog 2 should be visible. Its Done button or a cancel clears it, and each
     * finished lookup sets it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after
     * layout. Each new lookup resets it to 0.
     */
    int scrollY;
    /**
     * Texts shown by dialog 2. A null or empty field hides its heading, divider and text in
     * onPrepareDialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The running lookup, kept so that cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the metadata error callback and read by isNewHtml. Being volatile, a write made
     * on another thread is visible to the reader.
     */
    volatile String lastBadHtml;
    /**
     * A pending request to start the refresh animation, recorded by startRefreshAnim when the menu
     * item does not exist yet. It is saved as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * -1 means nothing is pending. These are filled before any permission prompt so the
     * asynchronous result can finish the same action, and every exit path resets both to -1.
     */
    private int pendingPermType = -1;
    private int pendingTrackIndex = -1;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    private String statusText;
    /**
     * Stays -1 until onCreate looks up the app index. The share fallbacks use it to get the app
     * name.
     */
    int stationId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int defaultBackgroundColor = -536870913;
    private int defaultTextColor = -536870913;
    /**
     * Capability flags. canRingtone, canNotification and canAlarm gate both the context menu
     * entries and their handlers; canShare gates the share entry and canShareMenu gates the share
     * options item.
     */
    private boolean canRingtone = true;
    private boolean canNotification = true;
    private boolean canAlarm = true;
    private boolean canShare = false;
    private boolean canShareMenu = false;
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on its thread, so posted runnables run there. The lookup
     * callbacks use it to touch dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate, which onPause compares against before stopping
     * playback.
     */
    private int rotation = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder wraps a reference to the service. get() may yield null, and the playlist
            // block below checks for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isSeekBarUpdateEnabled();
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // If the service already holds a non-empty playlist matching ours, the service's
                // instance is adopted so its index and state stay in use. If it holds nothing, it
                // is given ours. A different non-empty playlist is left in place.
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // Because && binds tighter than ||, track 0 plays when the service is stopped, or
                // when it is paused on a different playlist. For example, a service paused on this
                // same list is left paused.
                if (initialLoad) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !same) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Loads the cache index file as soon as the cache service is bound.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad("Audio229128_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistLoader = null;
            isAutoPlayEnabled();
        }
    };
    // toggles the current time view on and off
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // blinkVisible holds the visibility to apply on this tick and is then flipped, so
            // successive runs alternate shown and hidden.
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position onto the seek bar and time text, then reposts itself every 1000
     * ms while playing. Once playback stops the loop ends and must be posted again. A position of
     * -1 is still written to the seek bar, but the time reads 0:00. Nothing happens while the seek
     * bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isSeekBarUpdateEnabled();
            }
        }
    };

    /**
     * Builds share text for an item. It takes the title, with whichever of artist, album and year
     * exist in parentheses. For remote items the uri is added after it, and with no title the uri
     * is used alone. For example, title Howl, artist Ann, no album and year 1999 give "Howl (Ann,
     * 1999)". The result is always wrapped in the listening_to string, even when nothing was
     * found.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For remote items the uri is appended, separated by a space unless the title is
                // empty.
                s = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                // Without a title the uri is used instead. With neither, s stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Applies a track as ringtone (type 1), notification (2) or alarm (3), first making sure
     * WRITE_EXTERNAL_STORAGE is held. The type doubles as the permission request code, so
     * onRequestPermissionsResult can tell the requests apart, and the pending fields carry the
     * index there. With the permission already held the track is applied at once, and type 3
     * becomes 4 because applyToType and getRingtoneTypeName use 4 for alarm.
     */
    private void applyWithPermission(int type, int index) {
        this.pendingPermType = type;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes first
            // and only its OK button issues the request. Cancel, back or dismissal clear the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio229128.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermType);
                                    return;
                                default:
                                    pendingPermType = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // No rationale is needed, so the user is prompted directly and the pending values are
            // kept for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                applyToType(index, 1);
                break;
            case 2:
                applyToType(index, 2);
                break;
            case 3:
                applyToType(index, 4);
                break;
            default:
                break;
        }
        this.pendingPermType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge through as
     * MAX_AGE_MILLISECS. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.action.LOAD",
            null, this, Audio229128_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
            "Audio229128_playlist.json");
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track fields for a live stream. With metadata, the title becomes the item title, a
     * blank line and the current song title, and trackShoutcast gets five lines: online or offline
     * status, current and unique listeners, peak, maximum and bitrate. Null metadata or the object
     * returned by TrackMetadata.empty(), compared by reference, leaves only the item title.
     * Artist, album and year are cleared in every case, so those dialog sections stay hidden.
     */
    private void setMetadataTrackInfo(AudioItem item, TrackMetadata metadata) {
        String s;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // A song title of length zero leaves just the item title, with no blank line added.
            trackTitle = metadata.getSongTitle().length() > 0
                ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            s = new StringBuilder()
                .append(getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
                .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        }
        else {
            trackTitle = item.title;
            s = "";
        }
        trackShoutcast = s;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called by the metadata callback and directly from onPrepareDialog. The task and pending item
     * are dropped at once. The dialog changes are posted to uiHandler, so they run on the
     * activity's thread after the current call returns, closing the progress dialog before the
     * info dialog is shown.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setMetadataTrackInfo(item, metadata);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to the current playlist, then stores the enum name
     * under REPEAT_MODE, where getRepeatMode reads it back. commit() writes synchronously. A null
     * or empty message skips the toast; otherwise one lazily created Toast is reused with the new
     * text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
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
     * One click listener serves both buttons and tells them apart by its which argument.
     * cancelListener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.confirm_ok_button, listener).setNegativeButton(R.string.confirm_cancel_button, listener).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean isSeekBarUpdateEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return false;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static boolean isPlaylistControlsEnabled() {
        return false;
    }

    /**
     * True only with a bound cache service and a non-empty uri whose cache path names an existing
     * file.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null uri or for one equal to lastBadHtml, the string recorded by the metadata
     * error callback. onPrepareDialog skips the fetch in that case.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Explains why system settings write access is needed. OK opens the system screen for this
     * package with request code 50, and onActivityResult then checks the grant and resumes with
     * the stored type and index. Any other button, or a cancel, drops the pending request.
     */
    private void requestSettingsPermission(int type, int index) {
        this.pendingPermType = type;
        this.pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                            startActivityForResult(intent, 50);
                            return;
                        default:
                            pendingPermType = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. Both
     * callers assign the new list to playlist first, so the equals check compares the service's
     * list with the new one. If the service is on another list that isSameAs does not match,
     * nothing changes. Otherwise the current index is carried over, and the service's playback
     * state is copied before the new list replaces the old one.
     */
    private void setPlaylistFromManager(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.equals(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new list with
                    // indexOf and, failing that, by uri. An index of -1 leaves the new list's
                    // index as it was.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * statusText keeps the text for onSaveInstanceState. The view is looked up lazily because
     * onStop and playTrack clear the cached reference.
     */
    private void showTrackTitle(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Selects index in the playlist. When the adapter has an item there and the service is bound,
     * it points the service at this playlist with auto-play off and sends a play intent naming the
     * track. recyclerView must already be set by onCreate. Without a service, only the playlist
     * index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so that the next showTrackTitle looks the view up again.
            titleView = null;
            // If the binding was lost, it is made again with the same play intent.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Validates the request, then starts SetRingtoneService with the item, the playlist's folder
     * and the ringtone type (1, 2 or 4). The checks run in order: external storage mounted,
     * playlist present, valid index, not a live stream, and for type 1 a phone radio. Each failure
     * shows its own toast and stops.
     */
    private void applyToType(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone (type 1) needs a device with telephony; notification and alarm
                    // sounds do not.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names and throws IllegalArgumentException for any
     * other value, so callers must turn menu type 3 into 4 first.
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

    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist
     * carrying the folder, the MANUAL source, the current shuffle and repeat modes and this class
     * name is registered with the manager before the intent is sent, while the resource arrays
     * travel in the intent. SAVE_AFTER_EXPANDING asks for the result to be written to the playlist
     * file. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio229128_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio229128/playlist_711100_617121_229128";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio229128_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio229128_track_files);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio229128_track_titles);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio229128_track_descriptions);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio229128_track_types);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
            "Audio229128_playlist.json");
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnim();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its playlist
     * afterwards. It then scrolls to the listIndex saved by saveListIndex, which is 0 if nothing
     * was saved. It also runs the same first-start auto-play check as onServiceConnected, covering
     * the case where the playlist arrives after the service.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio229128));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (initialLoad && playlist != null && audioService != null) {
            boolean same = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !same) {
                playTrack(0);
            }
            initialLoad = false;
        }
    }

    /**
     * Reads the mode saved by setRepeatMode, defaulting to OFF when nothing is stored. valueOf
     * throws IllegalArgumentException if the stored text names no constant. The playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity",
            Context.MODE_PRIVATE);
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // mode starts as SEQUENTIAL, so every call returns SEQUENTIAL and the fallbacks below it
        // are not used.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex in the activity's own preferences.
     * NO_POSITION, as when the list is empty or no row is fully shown, is stored as 0. It is
     * called from onPause and before a refresh, so refreshList can scroll back.
     */
    private void saveListIndex() {
        if (layoutManager == null) {
            return;
        }
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null &&  ((editor = prefs.edit()) != null)) {
            editor.putInt("listIndex", firstVisible);
            editor.commit();
        }
    }

    /**
     * timeView is cached after the first lookup. The blink runnable toggles the same field.
     */
    private void showCurrentTime(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * True when the bound service's playlist matches this one by isSameAs. The receivers and the
     * prev and next buttons use it to decide whether commands go to the service.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 the WRITE_SETTINGS permission is granted at install, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports a
        // device without a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu has not been created yet, progressActive records the request and
     * onCreateOptionsMenu starts the animation later. Otherwise the refresh item's action view is
     * expanded now.
     */
    private void startRefreshAnim() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            pending = true;
        }
        progressActive = pending;
    }

    private void stopRefreshAnim() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Registers the current playlist with the manager and sends a SAVE intent for the playlist
     * file. It is called from onStop and after each load.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.action.SAVE",
            null, this, Audio229128_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
            "Audio229128_playlist.json");
        Audio229128_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds one entry per allowed action. The group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the list position;
     * onContextItemSelected reads both back. An invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with telephony, matching the check in
        // applyToType.
        if (canRingtone && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (canNotification) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canAlarm) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio229128_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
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
     * Request code 50 comes from requestSettingsPermission. If write-settings access is now
     * granted and a request is still pending, the action resumes through applyWithPermission,
     * which may still prompt for storage access. A denial drops the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermType != -1 && pendingTrackIndex != -1) {
                    applyWithPermission(pendingPermType, pendingTrackIndex);
                }
            }
            else {
                pendingPermType = -1;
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
     * Handles the player buttons. Play points the service at this playlist and sends a play intent
     * with the playlist's current index, or 0 without a playlist. Pause and stop go straight to
     * the service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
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
        if (id == R.id.pause) {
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
            // When the service is playing this list, it changes tracks itself. Otherwise only the
            // list's own current index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            String message;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            String message;
            // Each tap moves the mode one step: OFF to ONE_TRACK, to ALL_TRACKS, and back to OFF,
            // with a toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    mode = Playlist.RepeatMode.OFF;
                    break;

                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    break;

                case OFF:
                    message = getString(R.string.repeating_current_song);
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    break;

                default:
                    return;
            }
            setRepeatMode(mode, message);
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, using the item id as the playlist
     * position. Ringtone, notification and alarm check canWriteSettings first: with access they go
     * on to the storage permission check, and without it the user is sent to grant settings
     * access. Most branches return true directly, while those ending in break fall to the
     * analytics calls at the bottom and then return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist position set in onCreateItemContextMenu.
        int position = menuItem.getItemId();
        // -1 means the entry carries no position, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLive();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;

            case 1:
                if (canRingtone) {
                    if (canWriteSettings()) {
                        applyWithPermission(1, position);
                    }
                    else {
                        requestSettingsPermission(1, position);
                    }
                }
                return true;

            case 2:
                if (canNotification) {
                    if (canWriteSettings()) {
                        applyWithPermission(2, position);
                    }
                    else {
                        requestSettingsPermission(2, position);
                    }
                }
                return true;

            case 3:
                if (canAlarm) {
                    if (canWriteSettings()) {
                        applyWithPermission(3, position);
                    }
                    else {
                        requestSettingsPermission(3, position);
                    }
                }
                return true;

            // Share builds text with describeItem, falls back to the app name, and sends it as
            // plain text with ACTION_SEND. A missing playlist or item only shows a toast.
            case 4:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = describeItem(item);
                            if (text.length() == 0) {
                                String stationName = AppUtils.getAppName(this, stationId);
                                text = getString(R.string.listening_to, stationName);
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Groups 11 and 12 download a non-live, downloadable item, either through the bound
            // cache service or with a DOWNLOAD intent when the service is not bound. Group 11
            // passes true where 12 passes false, matching the AUTOPLAY extra.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item.uri);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;

            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item.uri);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                return true;

            // Both play the chosen position.
            case 14:
            case 15:
                playTrack(position);
                break;

            // Pause (16) and stop (17) act only when the service is on this playlist and the
            // chosen row is its current track.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean reset = playlist.isSameAs(audioService.getPlaylist());
                    if (reset && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean reset = playlist.isSameAs(audioService.getPlaylist());
                    if (reset && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // For the current track of this playlist, the service seeks to 0. In either case, a
            // bound cache service has the entry's size reset to 0, and the list is redrawn when
            // anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean dataChanged = false;
                    boolean reset = playlist.isSameAs(audioService.getPlaylist());
                    if (reset && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                        }
                        dataChanged = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(position), 0);
                        dataChanged = true;
                    }
                    if (dataChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file, either through the bound service or with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the list, restores track info and menu state when recreated, and then obtains the
     * playlist. If the manager is idle, an expandable playlist is loaded from its saved file;
     * otherwise the list is built from the resource arrays and shown at once. If the manager is
     * already loading, the activity waits for its broadcast. Finally it loads the banner and
     * records the display rotation for onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio229128_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = AppUtils.getAppIndex(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key spellings must match onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play of the first track happens only on a fresh start.
        initialLoad = savedInstanceState == null;

        if (!Audio229128_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio229128_track_types, R.array.Audio229128_track_files);
            // Expandable lists load from the saved file and get a refresh action. The max age is 0
            // while track info is shown or being fetched, and one day otherwise.
            if (playlistExpandable) {
                needRefreshAction = true;
                // maximum age is one day, in milliseconds
                loadPlaylist(showingTrackInfo || pendingItem != null ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio229128/playlist_711100_617121_229128";
                expander = expander.withResources(this, R.array.Audio229128_track_files, R.array.Audio229128_track_titles,
                    R.array.Audio229128_track_descriptions, R.array.Audio229128_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the refresh flags come from the resource arrays. After recreation
            // the restored values are kept.
            if (savedInstanceState == null) {
                if (Playlist.isExpandable(this, R.array.Audio229128_track_types, R.array.Audio229128_track_files)) {
                    needRefreshAction = true;
                }
                playlistExpandable = needRefreshAction;
            }
            if (Audio229128_PlaylistManager.isExpanding(this)) {
                startRefreshAnim();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info loads. Cancelling it cancels
     * the task and removes the dialog, so the next showDialog(3) builds a fresh one. Dialog 2
     * shows the track info; its view is kept in infoView for onPrepareDialog and
     * onSaveInstanceState, and dismissing it either way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.Audio229128_activity_title).setView(infoView).setPositiveButton(R.string.confirm_done_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * The share item is kept, as an always-visible icon, only when canShareMenu is set. The
     * refresh item is kept only for expandable playlists, and a refresh requested before the menu
     * existed starts its animation here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (canShareMenu) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnim();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, !showAds);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Stops playback only on a real exit, since configChanging is true here during recreation. Any
     * lookup still running is cancelled, and the pending item and service reference are cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioService != null && !configChanging) {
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

    /**
     * Items left unhandled (handled false) go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;

            // The repeat options need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The share text is built in order. It uses the service's now-playing text unless that
            // is the no_track placeholder, plus the uri of a remote track. Failing that it uses
            // the playlist's current item through describeItem, and if the text is still empty,
            // the app name.
            case R.id.share:
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    s = describeItem(item1);
                }
                if (s.length() == 0) {
                    String stationName = AppUtils.getAppName(this, stationId);
                    s = getString(R.string.listening_to, stationName);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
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
        else return true;
    }

    /**
     * Audio that is playing is stopped when the activity pauses with the same display rotation as
     * recorded in onCreate; a changed rotation leaves it running. configChanging is reset here
     * because onRetainCustomNonConfigurationInstance, which sets it, is called after onPause
     * during recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int r = display.getRotation();
                if (rotation == r) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveListIndex();
        configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation. For dialog 2 it fills
     * five sections from the track fields, hiding the heading, divider and text of any empty one.
     * For dialog 3 it starts the lookup that fits the pending item: stream metadata for live
     * items, file metadata for assets, and remote metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                if (showingTrackInfo && infoView != null) {
                    TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows the track_has_no_title text instead.
                        String s = trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title);
                        textView.setText(s);
                    }
                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    TextView subHead = (TextView)infoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (subHead != null) {
                            subHead.setText(trackArtist);
                            subHead.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (subHead != null) {
                            subHead.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    subHead = (TextView)infoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (subHead != null) {
                            subHead.setText(trackAlbum);
                            subHead.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (subHead != null) {
                            subHead.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    subHead = (TextView)infoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (subHead != null) {
                            subHead.setText(trackYear);
                            subHead.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (subHead != null) {
                            subHead.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    subHead = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (subHead != null) {
                            subHead.setText(trackShoutcast);
                            subHead.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (subHead != null) {
                            subHead.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    subHead = (TextView)infoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (subHead != null) {
                            subHead.setText(trackDescription);
                            subHead.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the saved scroll offset is applied after the
                                // dialog lays out its content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (subHead != null) {
                            subHead.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Each path stores the task in trackInfoTask before executing it, so a cancel of the
            // progress dialog can stop it.
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLive()) {
                        // A live item whose uri matches the last failed fetch goes straight to the
                        // empty result, without a network call.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Audio229128$15 callback = new Audio229128$15(this, item);
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            onTrackInfoLoaded(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Audio229128$16 callback = new Audio229128$16(this, item);
                        // Asset paths are relative to the playlist folder when one is set. For
                        // example, folder a/b and uri x.mp3 open a/b/x.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            }
                            catch (IOException ex) {
                                // If the asset cannot be opened, the dialog shows the title and
                                // description only. This is posted so it runs after the current
                                // call returns.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio229128$17(this, item));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if (uiHandler != null) {
                    // Without a pending item there is nothing to look up, so an error toast is
                    // posted.
                    uiHandler.post(new Audio229128$18(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode, treating any unlisted mode as
     * OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeat) {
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
                repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the types from applyWithPermission, and type 3 is applied as alarm
        // type 4. The pending values are cleared whatever the result, so a denial simply ends the
        // request.
        boolean granted = false;
        switch (requestCode) {
            case 1:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    applyToType(pendingTrackIndex, 1);
                }
                break;

            case 2:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    applyToType(pendingTrackIndex, 2);
                }
                break;

            case 3:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    applyToType(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, brings the list in line with the manager's last recorded status.
     * After an expansion it expands again; after a save it reloads the file with a one-day max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus st = Audio229128_PlaylistManager.readStatus(this);
            if (st == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (st == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called during recreation after onPause, so the flag is still set when onDestroy runs.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state and the menu flags under the keys that onCreate reads. The
     * scroll offset is taken from the live view only while the info dialog is shown; otherwise the
     * key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to SoundboardService with player type 1, unless it is already bound or a bind is in
     * flight. It then registers three receivers, each guarded by a null check so a repeated start
     * does not register it twice; onStop unregisters them and sets them back to null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START", null, this,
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
            IntentFilter filter = new IntentFilter(
                "com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, and cancels the cache
     * sync. It unbinds the service and resets both binding flags so onStart binds again,
     * unregisters the receivers, and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio229128_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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
        titleView = null;
        seekBar = null;
        stopRefreshAnim();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundSwatch, int textSwatch) {
        if (backgroundSwatch != -1) {
            toolbarColor = backgroundSwatch;
        }
    }

    /**
     * Stops audio that is playing when the user leaves for another app, for example by pressing
     * Home, unless the activity is being recreated.
     */
    @Override
    protected void onUserLeaveHint () {
        if (audioService != null && !configChanging) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's entries with the playlist off the UI thread and reports
     * whether anything changed. The activity field must be set before execute is called. For each
     * item it clears the downloaded flag when the cache is unavailable or the file is gone, and
     * starts queued downloads when downloading is allowed. It also marks stale PLAYING or
     * STREAMING entries STOPPED, and gives the service's current item PLAYING, STREAMING or
     * PAUSED.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio229128 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean netCache = NetworkState.isCacheAvailable();
                boolean netDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean reset = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, reset is false, so no entry is
                    // marked as current.
                    AudioItem current = reset ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int max = activity.playlist.size();
                    // isCancelled() is checked on each pass, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameAsCurrent = item.isSameAs(current);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // For example, with netCache true but no file at the cache path, the
                            // downloaded flag is cleared.
                            if (cacheItem.downloaded && !(netCache && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                dataChanged = true;
                            }
                            CacheItem.CacheState curState = cacheItem.state;
                            if (netDownload && curState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.startDownload(item.uri, false, false);
                                }
                            }
                            else if (curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING) {
                                // A playing or streaming mark survives only on the service's
                                // current item of this playlist.
                                if (!reset || !sameAsCurrent) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }
                        if (reset && sameAsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                boolean streaming = activity.audioService.isStreaming();
                                CacheItem.CacheState state = streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.cacheService.setStatus(uri, state);
                                dataChanged = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded flags are checked.
                    int max = activity.playlist.size();
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                && !(netCache && activity.cachedFileExists(uri))) {
                            activity.cacheService.setDownloaded(uri, false);
                            dataChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only if the task was not cancelled and something changed.
            Boolean b = (Boolean)(result);
            if (!isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist. State
     * changes redraw the rows, position changes move the seek bar and time text, and errors show
     * the service's message in the title view.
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    showCurrentTime(TimeFormatter.format(position));
                }
                else {
                    isSeekBarUpdateEnabled();
                }
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
                if (s != null) {
                    showTrackTitle(s);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // reset is computed before the field changes. It is true when the service has no
                // playlist, or one matching the old list, and in that case the service is switched
                // to the new list after setPlaylistFromManager.
                boolean reset = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    reset = current == null || current.isSameAs(playlist);
                }
                // The modes are read before the swap, so the new list gets the current repeat and
                // shuffle settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio229128_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshList();
                    // Writes the loaded list back to the playlist file.
                    savePlaylist();
                    if (reset) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    isPlaylistControlsEnabled();
                    isSeekBarUpdateEnabled();
                    isAutoPlayEnabled();
                }
            }
            else if ("com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // PLAYLIST_NOT_LOADED falls back to rebuilding the list from the resource arrays.
                expandPlaylist();
            }
            else if ("com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // This is the same hand-over as for a loaded list, without the save, because
                // expandPlaylist already set SAVE_AFTER_EXPANDING. The refresh animation is
                // stopped afterwards.
                boolean reset = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    reset = current == null || current.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio229128_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshList();
                    if (reset) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    isAutoPlayEnabled();
                }
                stopRefreshAnim();
            }
            else if ("com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.brametia.scaryringtonestodays.Audio229128.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String s = i.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws if the status text names no PlaylistStatus constant. Only an
                    // expansion error needs action here: it ends the refresh animation.
                    PlaylistStatus st = PlaylistStatus.valueOf(s);
                    switch (st) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnim();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}

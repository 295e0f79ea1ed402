/*
 * Runs a soundboard screen that lists audio tracks, drives a bound playback service through
 * intents, and lets the user share a track or set it as a ringtone, notification or alarm sound.
 * The track list is built from resource arrays in onCreate, or, when expandable, requested from a
 * playlist manager service whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap the new
 * playlist into the adapter and the player. Service state comes back through broadcasts that
 * redraw rows, move the seek bar or set the status text. Setting a sound chains a write-settings
 * grant and then a storage permission, carrying the request in pendingType and pendingIndex. Track
 * info runs as progress dialog 3, then a background task, then info dialog 2.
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
 * Acts as its own click listener for the transport buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so bindList passes this activity to the adapter three times. Most state
 * lives in fields that onSaveInstanceState writes and onCreate reads back under matching keys.
 */
public class Audio229130 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Text for the info dialog. showTrackInfo or the file-info callback fills these fields, and
     * onPrepareDialog copies them into the views, hiding any section whose text is null or empty.
     * They also go into the saved state, so a recreated activity can show the same dialog again.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState
     * while the dialog shows, restored in onCreate, reapplied by onPrepareDialog, and reset to 0
     * each time new info arrives.
     */
    int scrollY;
    /**
     * Set when info is ready and cleared when the Done button or a cancel closes dialog 2.
     * onPrepareDialog fills the dialog only while it is set, and onCreate lowers the playlist load
     * age to 0 when the saved value was true.
     */
    boolean showingTrackInfo;
    private View infoView;
    /**
     * Set from Playlist.isExpandable over the track-type and file arrays. When true, the list
     * comes from the playlist manager, onStop saves it and onRestart refreshes it; when false,
     * onCreate builds the list in place.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. Whichever of onServiceConnected and
     * bindList first finds both a playlist and a service consumes it: it starts track 0 if the
     * player is free, then clears the flag.
     */
    private boolean autoPlay;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change. While it is
     * set, onDestroy and onUserLeaveHint leave playback running; onPause resets it.
     */
    private boolean retaining;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is restored from the saved
     * state, or taken from playlistExpandable on a fresh start.
     */
    private boolean needRefresh;
    /**
     * Records that the busy indicator was asked for before refreshItem existed, and
     * onCreateOptionsMenu replays startRefreshing while it is set. It becomes false again once the
     * indicator has actually expanded.
     */
    private boolean refreshing;
    /**
     * Menu item whose action view serves as the busy indicator. It is null when the menu drops the
     * refresh item, and then starting and stopping only update the refreshing flag.
     */
    private MenuItem refreshItem;
    private Playlist playlist;
    private PlaylistLoader cacheRequest;
    private SeekBar seekBar; // Controls
    private TextView timeCurrent;
    private TextView trackTitle;
    private String statusText;
    private int toolbarColor;
    private int windowColor;
    private int titleColor;
    private PlayerType streamType;
    private Toast toast;
    /**
     * serviceBound is set in onServiceConnected. bindRequested marks a bind already in flight, so
     * onStart does not call bindService a second time before the connection arrives. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean shareEnabled;
    private boolean showShare;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    /**
     * Flipped on each blinker tick. A tick hides the time text when the flag is false and shows it
     * when true, so successive ticks alternate.
     */
    private boolean blinkOn;
    private BlinkTimer blinker;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity.
     * showTrackInfo and the asset-error path use it to run their dialog work there.
     */
    private final Handler handler;
    /**
     * Display rotation captured at the end of onCreate, and -1 until then. onPause compares the
     * current rotation with it to tell a rotation apart from the user leaving.
     */
    private int initialRotation;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // State storage
    int fallbackRes;
    /**
     * Track whose info is being fetched. It is stored under GettingTrackInfo in the saved state,
     * so onCreate can see that a fetch was underway. It is cleared when results arrive, on cancel
     * and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * URI that the metadata task last reported with status -3 or -1. A live track with the same
     * URI is shown with empty metadata instead of being queried again. Declared volatile, so a
     * write from one thread is visible to reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * Sound request carried across dialogs and permission callbacks. Type 1, 2 or 3 selects
     * ringtone, notification or alarm, and index is the playlist position. -1 in both means no
     * request is pending.
     */
    private int pendingType;
    private int pendingIndex;

    // Service data
    private AudioService audioService;
    /**
     * Broadcast receivers registered in onStart, then unregistered and nulled in onStop. The null
     * checks keep each one registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the cache connection connects. While cacheService is null, the download and delete
     * actions fall back to sending intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Service lifecycle
    private ServiceConnection playerConnection;
    /**
     * On connect, this connection asks the cache service to load this screen's cache data file; on
     * disconnect, it drops cacheRequest.
     */
    private ServiceConnection cacheConnection;
    /**
     * Reads the player position, updates the seek bar and time text, then reposts itself every
     * 1000 ms for as long as the service reports that it is playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets every field to its no-value default and builds the connections and runnables. These
     * capture this activity and read its fields when they run.
     */
    public Audio229130() {
        super();

        // -1 means the app index has not been looked up yet. onCreate fills it only in that case,
        // so a value set earlier is kept.
        fallbackRes = -1;
        pendingType = -1;
        pendingIndex = -1;
        // Default only; onStart replaces it with the player type from PodcastPreferences.
        streamType = PlayerType.STREAM;
        toast = null;

        windowColor = -536870913;
        titleColor = -536870913;
        serviceBound = false;
        bindRequested = false;

        // These flags decide which context-menu entries onCreateItemContextMenu adds: ringtone,
        // notification and alarm are on, and share is off. showShare being false also removes the
        // share item from the options menu.
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = false;
        showShare = false;

        blinkOn = false;

        handler = new Handler();
        initialRotation = -1;

        // Connection to the playback service, used when onStart and playTrack bind.
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is expected to be the app's ServiceBinder, and its serviceRef is
                // expected to hold an AudioService. Any other binder fails with a
                // ClassCastException here.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;

                // Skipped while this activity has no playlist yet. In that case the
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED handler later hands the playlist over
                // through adoptPlaylist.
                if (playlist != null && audioService != null) {
                    Playlist current = audioService.getPlaylist();

                    // A service holding no playlist, or an empty one, receives this activity's
                    // playlist. A non-empty playlist is kept, and shared only when isSameAs says
                    // it is this list; a different playlist is left playing untouched.
                    if (current != null && current.size() != 0) {
                        // Adopt the service's playlist when it is the same one.
                        if (playlist.isSameAs(current)) {
                            // Taking the service's own instance keeps its current index and
                            // playback state, so the adapter shows the row that is actually
                            // playing.
                            playlist = current;
                            // This is the same player type value 1 that this activity sets
                            // everywhere it hands a playlist to the service, and sends as
                            // PLAYER_TYPE in its intents.
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(current);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    }

                    if (autoPlay) {
                        boolean same = playlist.isSameAs(audioService.getPlaylist());

                        // && binds tighter than ||, so this reads as stopped, or paused on a
                        // different playlist. A player paused on this same list stays paused. One
                        // that is stopped, or paused on another list, starts track 0.
                        if (audioService.isStopped() || audioService.isPaused() && !same) {
                            playTrack(0);
                        }

                        // Cleared even when nothing was started, so later reconnects or bindList
                        // calls never restart playback.
                        autoPlay = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag changes, and audioService keeps its last reference. With
                // serviceBound false, the next playTrack binds again.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Same ServiceBinder cast as the player connection, here expecting an
                // AudioCacheService.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                cacheService.requestLoad("Audio229130_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheRequest = null;
            }
        };

        // Each tick acts only once timeCurrent has been looked up. Before that a tick does
        // nothing, not even toggling blinkOn.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrent != null) {
                    if (blinkOn) {
                        timeCurrent.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrent.setVisibility(View.INVISIBLE);
                    }

                    blinkOn = !blinkOn;
                }
            }
        });

        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int pos = audioService.getPosition();

                    // -1 means the service has no position. The time text then falls back to 0:00
                    // instead of formatting -1.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // Continue only while audio is playing.
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar's handler keeps the loop on the UI thread. Once
                        // playback stops, no new post is made and the loop ends.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Makes a string that describes an item, for sharing.
     * @param item The item to describe.
     * @return The description.
     */
    private String describeItem(AudioItem item) {
        String s = "";

        if (item != null) {
            final String title = item.title;

            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                s = title;

                // Parentheses appear only when at least one of artist, album and year is present,
                // and commas join just the present ones. Example: title Howl, artist Wolf, album
                // Night and no year give Howl (Wolf, Night).
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";

                    if (hasArtist) {
                        s += artist;

                        if (hasAlbum) {
                            s += ", " + album;
                        }

                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;

                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }

                    s += ")";
                }

                // Only remote items get a space and their URI appended. Local asset or file items
                // end at the title or the closing parenthesis.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += item.uri;
                }
            } else {
                // Without a title, the URI stands in. A null or empty URI leaves the description
                // empty.
                final String path = item.uri;

                if (path != null && path.length() > 0) {
                    s = item.uri;
                }
            }
        }

        // The listening_to format is applied even when s is empty. Callers then receive the format
        // text with an empty argument rather than an empty string.
        return getString(R.string.listening_to, s);
    }

    /**
     * Second step of setting a sound, after any write-settings grant. It checks the storage
     * permission and either applies the sound at once or asks for the permission, leaving the rest
     * to onRequestPermissionsResult.
     */
    private void setWithPermission(int type, int index) {
        // Stored first because the permission result arrives in a later callback, which reads
        // pendingIndex to know which track to set.
        pendingType = type;
        pendingIndex = index;

        // Check for permission.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the user has refused before, an OK/Cancel dialog explains the request
                // first. OK falls through to requestPermissions; Cancel or back clears the pending
                // request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request permission.
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    return; // Without asking for permission.
                            }

                            // The request code is pendingType, so onRequestPermissionsResult can
                            // map code 1, 2 or 3 back to the sound type.
                            ActivityCompat.requestPermissions(Audio229130.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingType);
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            } else {
                // Ask for it right now.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }

            // Nothing is set yet. The sound is applied only if the grant comes back.
            return;
        }

        // Permission has already been granted. Set right away.
        switch (type) {
            // Example: type 2 with index 5 calls setAsSound(5, TYPE_NOTIFICATION). Any other type
            // sets nothing but still clears the request below.
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared so that a later onActivityResult or permission result cannot apply this request
        // again.
        pendingType = -1;
        pendingIndex = -1;
    }

    // --- Service management ---

    private void loadPlaylist(long age) {
        // Asks the playlist manager to read the saved playlist JSON if it is no older than age
        // milliseconds. The answer arrives as PLAYLIST_LOADED, which installs the list, or
        // PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
        Intent i;
        i = new Intent("com.brametia.scaryringtonestodays.Audio229130.PlaylistManager.action.LOAD",
            null, this, Audio229130_PlaylistManager.class);

        i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
            "Audio229130_playlist.json");
        i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

        startService(i);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager and tells it to
     * save the result. PLAYLIST_EXPANDED or an ERROR_EXPANDING status later stops the busy
     * indicator started here.
     */
    private void expandPlaylist() {
        Intent i;
        i = new Intent("com.brametia.scaryringtonestodays.Audio229130.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio229130_PlaylistManager.class);

        // A template holding only the folder, the modes and the class name. The track data is
        // named by the resource ids put on the intent below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio229130/playlist_711100_617121_229130";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The template goes into the manager's static slot before startService, because the intent
        // carries only resource ids, the file name and the save flag.
        Audio229130_PlaylistManager.setPlaylist(builder.build());

        i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio229130_track_files);
        i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio229130_track_titles);
        i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio229130_track_descriptions);
        i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio229130_track_types);
        i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
            "Audio229130_playlist.json");
        i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        startRefreshing();
    }

    private void savePlaylist() {
        Intent i;
        i = new Intent("com.brametia.scaryringtonestodays.Audio229130.PlaylistManager.action.SAVE",
            null, this, Audio229130_PlaylistManager.class);
        i.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
            "Audio229130_playlist.json");

        // The playlist to write travels through the same static slot and is set before the intent
        // is sent; the intent names only the file.
        Audio229130_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    /**
     * Shows the current playlist. It creates the adapter on first use and otherwise swaps the
     * playlist into it, then restores the scroll position and runs any pending auto-play. It does
     * nothing before onCreate has found the recycler.
     */
    private void bindList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio229130));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // listIndex is written by saveScrollPosition. 0, the top of the list, is used when
            // nothing has been saved.
            int position = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Same auto-play rule as in onServiceConnected. Whichever runs first with both a playlist
        // and a service clears autoPlay.
        if (autoPlay && playlist != null && audioService != null) {
            boolean same = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !same) {
                playTrack(0);
            }

            autoPlay = false;
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row. -1 comes back when no row is fully visible, such as on
            // an empty list, and is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // commit writes synchronously, so the index is stored before onPause or the
                    // refresh action moves on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the preference file that setRepeatMode also writes, defaulting to
     * OFF; for example, a stored ONE_TRACK gives ONE_TRACK. Only when the preference file is
     * unavailable does it fall back to the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences p;
        p = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);

        Playlist.RepeatMode mode;

        if (p != null) {
            // valueOf throws IllegalArgumentException when the stored text is not the name of a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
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

    /**
     * Returns SEQUENTIAL. Template builders and loaded playlists take their shuffle mode from
     * here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped. While it is false, service broadcasts are ignored and prev and next act
     * only locally.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 the user must grant WRITE_SETTINGS before a system sound can be changed. Earlier
     * versions have no such grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony, so the ringtone choice is withheld only when
     * the device reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before onCreateOptionsMenu has
     * set refreshItem, the request is only recorded in refreshing, which also goes into the saved
     * state.
     */
    private void startRefreshing() {
        boolean pending;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Start once the menu item exists.
            pending = true;
        }

        refreshing = pending;
    }

    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshing = false;
    }

    private static String getAnalyticsEventName() {
        // Yields soundboard_event.
        return "Soundboard".toLowerCase() + "_event";
    }

    private boolean cachedFileExists(String uri) {
        // False when the cache service is unbound or the URI is null or empty. Otherwise it checks
        // whether a file exists at the path the cache service gives for the URI.
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Looks up the time view on first use, and skips silently when the layout has none.
     */
    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the current track when the
     * service was playing the same playlist.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // Does nothing until both a service and a new playlist exist. A service without a playlist
        // simply receives the new one below.
        if (audioService != null && newPlaylist != null) {
            Playlist existing = audioService.getPlaylist();

            if (existing != null) {
                Playlist.prepare();

                // When the service still holds this activity's exact playlist, the index is not
                // remapped and only the playback state is carried over.
                if (!existing.equals((Object) playlist)) {
                    // The service holds some other playlist, so the new one is not handed over and
                    // the other keeps playing.
                    if (!existing.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if it points at the item the service
                    // reports as current.
                    int index = existing.getCurrentIndex();

                    // Otherwise the current item is looked up in the new list, first by item and
                    // then by URI. Example: the service plays an item that sits at index 5 of the
                    // new list; indexOf returns 5 and it becomes current. When nothing matches,
                    // index stays -1 and the new list's index is left alone.
                    if (index == -1 || !AudioItem.areSame(existing.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the replacing playlist records whether
                // it is playing, paused or stopped.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached whenever the earlier return was not taken, whether or not the index was
            // remapped.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which. Back or a touch outside
     * the dialog triggers cancelListener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.confirm_ok_button, listener)
            .setNegativeButton(R.string.confirm_cancel_button, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Called from a background thread. We must switch execution context now.
        infoTask = null;
        // Cleared at once on the calling thread, so from here on onSaveInstanceState writes no
        // GettingTrackInfo entry even before the posted work runs.
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes progress dialog 3, which onContextItemSelected opened.
                    removeDialog(3);

                    String shoutcast = "";

                    // An identity comparison with the shared empty instance, which the error and
                    // known-bad paths pass in.
                    if (info != null && info != TrackMetadata.empty()) {
                        String nl = System.getProperty("line.separator");

                        // Example: track Night Wind whose stream reports song X gets the title
                        // Night Wind, two line separators, then X.
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }

                        // Builds a five-line block: online or offline from status, then current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;

                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // No shoutcast info.
                        infoTitle = item.title;
                    }

                    infoShoutcast = shoutcast;
                    // Stream metadata supplies no artist, album or year here, so those sections
                    // are emptied and onPrepareDialog hides them.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";

                    infoDescription = item.description;

                    scrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills dialog 2 from the fields set above before the dialog
                    // appears.
                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores it under REPEAT_MODE for
     * getRepeatMode, and shows message as a toast. A null or empty message, as passed from the
     * options menu, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences p;
        p = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);

        if (p != null) {
            SharedPreferences.Editor e = p.edit();

            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // A single Toast is reused, so quick taps replace its text instead of queueing
                // several toasts.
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
     * True only for a non-null URI that differs from lastBadHtml. Example: with lastBadHtml null,
     * URI u gives true; a URI equal to lastBadHtml gives false; a null URI gives false, so it is
     * never queried.
     */
    private boolean differsFromLastBad(String s) {
        if (s != null) {
            if (!s.equals(lastBadHtml)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Handles the result of the write settings permission request.
     * @param requestCode See docs.
     * @param resultCode See docs.
     * @param data See docs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettings uses for the system settings screen.
        // The grant is checked again instead of relying on resultCode, and when present the
        // request moves on to the storage step.
        if (requestCode == 50) {
            // If we get permission, continue. Otherwise, clear the state.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of setting a sound on devices that need WRITE_SETTINGS. After OK, the system
     * screen for this package opens, and onActivityResult continues with the stored request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        String message;
        message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent;
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * statusText is kept for onSaveInstanceState, and the title view is looked up on first use.
     */
    private void setStatusText(String text) {
        // Save the text.
        statusText = text;

        // Show the text in the heading. Get the title control if necessary.
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * Makes position the current track. When a service is available and the adapter has an item
     * there, it hands the playlist to the service and sends the play action with the index. The
     * recycler must already exist. Without a service, only the local selection changes.
     */
    private void playTrack(int position) {
        // Set the requested track as current. Start or restart the service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent i;
            i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", position);

            startService(i);

            // Dropped so that the next setStatusText looks the view up again.
            trackTitle = null;

            // Binding with the same intent also covers a lost service connection;
            // onServiceConnected then syncs the playlist.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Third step of setting a sound. It checks storage, playlist, item, live status and telephony,
     * with each failure ending in a toast, then hands the item to SetRingtoneService. That service
     * reports through RINGTONE_SET and ERROR broadcasts, which SetRingtoneReceiver receives.
     */
    private void setAsSound(int position, int type) {
        String state;
        state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        // We cannot set live streams as ringtones or the like.
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Ringtones need a phone, so devices reporting no phone type are refused
                        // here; notification and alarm sounds still pass.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // We've got an item. Send it off for processing.
                        Intent i;
                        i = new Intent(this, SetRingtoneService.class);

                        i.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder is sent along; it is the same folder that prefixes
                        // asset URIs in onPrepareDialog.
                        i.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for messages. Only the three RingtoneManager types used in this
     * activity are accepted, and any other value throws IllegalArgumentException.
     */
    private String typeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                break;
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Negative positions are ignored, and zero and above go straight to playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share), and
     * its item id carries the playlist index; onContextItemSelected decodes both. An invalid index
     * leaves the menu empty, without a header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the flag and telephony, matching the refusal in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio229130_activity_title);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons by view id. Each action becomes an intent to the service class,
     * and play, pause and stop do nothing while no service is known.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {

                if (audioService != null) {
                    // Play first makes the service adopt this playlist, so it works even when the
                    // service held another list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent i;
                    i = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                    int index;
                    // Plays the list's current index, or 0 when there is no playlist.
                    index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
                    i.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);

                    startService(i);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent i;
                    i = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent i;
                    i = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {

                // When the service holds this playlist, it moves the track itself. Otherwise only
                // the local selection moves and the rows are redrawn, without starting playback.
                if (isPlaylistPlaying()) {
                    Intent i;
                    i = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter;
                        adapter = recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {

                if (isPlaylistPlaying()) {
                    Intent i;
                    i = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter;
                        adapter = recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode;
                mode = getShuffleMode();

                String message = "";

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode;
                mode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each
                // step. Example: getRepeatMode returns ONE_TRACK, so ALL_TRACKS is set and
                // repeating_all_songs is shown.
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the list, restores saved state, decides how the playlist is obtained and loads the ad
     * banner. Binding to the player waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio229130_activity_title);

        // setHasFixedSize(true) tells RecyclerView that adapter changes do not change its own
        // size.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // fallbackRes is the screen's index in the start list; its title is shared when no track can be described.
        if (fallbackRes == -1) {
            fallbackRes = AppUtils.getAppIndex(this);
        }

        boolean gettingTrackInfo;
        gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null parcel means a fetch was underway when the state was saved. The fetch is
            // not restarted here, but it lowers the playlist load age below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplied at once, so a recreated screen shows the last status or error text.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            // Restoring refreshing lets onCreateOptionsMenu bring the indicator back once the new
            // menu exists.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play only on a fresh start.
        autoPlay = (savedInstanceState == null);

        // When the manager is not already loading, an expandable playlist is requested from it and
        // shown later by PlaylistManagerReceiver. A plain one is built from the resource arrays
        // and shown right away.
        if (!Audio229130_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio229130_track_types,
                R.array.Audio229130_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                long maxAge;
                // Force a reload unless track info is involved.
                maxAge = (!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
                // 86,400,000 ms is 24 hours, the age accepted in the normal case. The age drops to
                // 0 while the info dialog is showing or a fetch was underway.
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder;
                builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio229130/playlist_711100_617121_229130";

                // withResources reads the file, title, description and type arrays. Source, modes
                // and class name are then set on the builder it returns.
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio229130_track_files,
                    R.array.Audio229130_track_titles, R.array.Audio229130_track_descriptions,
                    R.array.Audio229130_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();

                playlist = resourceBuilder.build();

                bindList();
            }
        } else {
            // The manager is already loading, and its broadcast will deliver the list. On a fresh
            // start needRefresh follows playlistExpandable; after recreation it keeps the saved
            // value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio229130_track_types,
                    R.array.Audio229130_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio229130_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout content;
        content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, content);

        WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();

        if (display != null) {
            // Saved for onPause, which keeps playback going when the rotation has changed.
            initialRotation = display.getRotation();
        }
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress shown while info loads;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 2: {
                LayoutInflater li = LayoutInflater.from(this);
                // Kept in infoView because onPrepareDialog and onSaveInstanceState look up its
                // child views.
                infoView = li.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.Audio229130_activity_title)
                    .setView(infoView)
                    .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag stops onPrepareDialog from refilling the dialog,
                            // and the saved state no longer reports it as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case 3: {
                ProgressDialog dialog;
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancels the fetch and forgets the item. removeDialog discards the
                        // managed dialog, so a later showDialog(3) builds it afresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the list menu, then trims it: share stays only with showShare and refresh only with
     * needRefresh. refreshItem is captured here, so a busy indicator that was still pending starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;
        inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShare) {
            MenuItem item;
            item = menu.findItem(R.id.share);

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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshing) {
                startRefreshing();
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

        LinearLayout adLayout;
        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the player when the activity really ends. During a configuration change retaining
        // is set, and playback carries on into the new instance.
        if (audioService != null && !retaining && audioService.isPlaying()) {
            Intent i;
            i = new Intent(audioService.getStopAction(),
                null, Audio229130.this, audioService.getClass());
            startService(i);
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        // The service reference is dropped after the stop intent has been sent; the binding itself
        // was released in onStop.
        audioService = null;
    }

    /**
     * Decodes a context-menu choice: the group id selects the action and the item id is the
     * playlist index. Each known group returns true even when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu. -1 marks an item that is not
        // tied to a track.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info: the item is parked in pendingItem and dialog 3 is shown, and onPrepareDialog
        // then starts the fetch.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(index);

                if (infoItem != null) {
                    infoItem.type.isLive();
                    pendingItem = infoItem;
                    showDialog(3);
                }
            }

            return true;
        }

        Intent i; // Used by share or to start a service.

        // Groups 1 to 3 set a sound in up to three steps. Example on API 23 or later without the
        // grant: requestWriteSettings(1, 5), the settings screen, onActivityResult with 50,
        // setWithPermission(1, 5), a storage request with code 1, then onRequestPermissionsResult
        // calling setAsSound(5, TYPE_RINGTONE).
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }

                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }

                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }

                return true;

            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item2;
                        item2 = playlist.getItem(index);

                        if (item2 != null) {
                            // When describeItem returns empty text, the name that
                            // AppUtils.getAppName gives for fallbackRes is shared instead.
                            String content = describeItem(item2);

                            if (content.length() == 0) {
                                content = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackRes));
                            }

                            // ACTION_SEND with text/plain lets the user choose any app that
                            // accepts text.
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, content);

                            startActivity(i);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                return true;

            case 11:
                // Download and play.
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(index);

                    // Live streams and items that cannot be downloaded are skipped. When the cache
                    // service is unbound, an intent starts it with the same request, and the
                    // autoplay flag says whether to play once the download is done.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                        if (cacheService != null) {
                            // The third argument is true here and false for download only,
                            // mirroring the AUTOPLAY extra on the intent path.
                            cacheService.startDownload(item2.uri, false, true);
                        } else {
                            i = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
                            i.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
                            startService(i);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;

            case 12:
                // Download only.
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(index);

                    // Same checks as download-and-play, but with playing after the download turned
                    // off.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item2.uri, false, false);
                        } else {
                            i = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
                            i.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }

                return true;

            case 13:
                // Cancel the download.
                if (playlist != null && cacheService != null) {
                    AudioItem item2;
                    item2 = playlist.getItem(index);

                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }

                return true;

            case 14:
            case 15:
                // Groups 14 and 15 both just play the track at index.
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause.
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    // Pause and stop act only when the service holds this playlist and index is
                    // its current track, so the same choice on another row does nothing.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    i = new Intent(audioService.getPauseAction(),
                        null, Audio229130.this, audioService.getClass());
                    startService(i);
                }

                return true;

            case 17:
                // Stop.
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    i = new Intent(audioService.getStopAction(),
                        null, Audio229130.this, audioService.getClass());
                    startService(i);
                }

                return true;

            case 18:
                // Back to the start of the track.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // On the current track, the player seeks to 0. In either branch, the cache
                    // size for the URI is reset to 0 when the cache service is bound, and changed
                    // makes the rows redraw.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(index), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter;
                        adapter = recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem item2;
                    item2 = playlist.getItem(index);

                    if (item2 != null) {
                        // Deletes the cached copy directly when the cache service is bound, and
                        // otherwise asks AudioCacheService to do it through a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteItem(item2.uri);
                        } else {
                            i = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
                            startService(i);
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Handles share, refresh, go-to-current, repeat and stop. Anything left unhandled goes to the
     * superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String s = "";

                // While the service has a track playing or paused, its now-playing text is shared
                // instead of the list selection. The no_track placeholder is left out.
                if (audioService != null && audioService.hasTrack()) {
                    /* Use the service's data. */
                    String nowPlaying = audioService.getNowPlayingText();

                    // Example: now-playing text Night Wind gives the listening_to text with Night
                    // Wind; if the current item is remote, a space and its URI follow.
                    if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem ai = audioService.getCurrentItem();

                    if (ai != null && ai.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }

                        s += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    /* Use the activity's data. */
                    s = describeItem(playlist.getCurrentItem());
                }

                // Empty when nothing above produced text, for example with no service track and no
                // current index.
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackRes));
                }

                Intent i;
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(i);

                handled = true;

                break;
            }
            case R.id.refresh: {
                // Persist the current position.
                saveScrollPosition();

                // Saving first lets bindList scroll back to the same row when the expanded list
                // arrives.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }

            case R.id.goto_current_track: {
                // Only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
            }

            case R.id.repeat_mode_all:
                // The repeat choices need a playlist; without one they fall through to the
                // superclass. No toast is shown on this path.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            // Stop counts as handled even without a service, so the superclass never sees it.
            case R.id.stop: {
                if (audioService != null) {
                    Intent i;
                    i = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(i);
                }

                handled = true;

                break;
            }

            default: {
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);

            if (handled) {
                return true; // Parent handled it.
            }

            return false;
        }

        return handled;
    }

    /**
     * Stops playback when the user leaves and keeps it going across a rotation, then saves the
     * list position and resets retaining.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Stop playback unless the screen is only being rotated.
        if (audioService != null && audioService.isPlaying()) {
            WindowManager window;
            window = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = window.getDefaultDisplay();

            if (display != null) {
                int rotation = display.getRotation();

                // The same rotation means the screen is going away rather than turning. Example:
                // created at ROTATION_0 and paused at ROTATION_90, playback continues; paused
                // still at ROTATION_0, the stop action is sent.
                if (initialRotation == rotation) {
                    Intent i;
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
        }

        saveScrollPosition();

        // onRetainCustomNonConfigurationInstance runs after onPause, so during a configuration
        // change the flag is set again before onDestroy reads it.
        retaining = false;
    }

    /**
     * Dialog 2 gets its views filled from the info fields. Dialog 3 starts the fetch that later
     * replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {

                // Bind the text to the views.
                if (infoView != null) {
                    TextView titleText;
                    titleText = (TextView) infoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        String value = "";

                        // An empty or null title shows the track_has_no_title text instead.
                        if (infoTitle != null && infoTitle.length() > 0) {
                            value = infoTitle;
                        } else {
                            value = getString(R.string.track_has_no_title);
                        }

                        titleText.setText(value);
                    }

                    TextView artistText;
                    View artistHeading;
                    View artistLine;
                    artistHeading = infoView.findViewById(R.id.artist_heading);
                    artistLine = infoView.findViewById(R.id.artist_line);
                    artistText = (TextView) infoView.findViewById(R.id.artist_text);

                    // Each section's heading, line and text are shown or hidden together, so a
                    // section without text leaves no gap. The same pattern repeats for album,
                    // year, stream status and description.
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    TextView albumText;
                    View albumHeading;
                    View albumLine;
                    albumHeading = infoView.findViewById(R.id.album_heading);
                    albumLine = infoView.findViewById(R.id.album_line);
                    albumText = (TextView) infoView.findViewById(R.id.album_text);

                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    TextView yearText;
                    View yearHeading;
                    View yearLine;
                    yearHeading = infoView.findViewById(R.id.year_heading);
                    yearLine = infoView.findViewById(R.id.year_line);
                    yearText = (TextView) infoView.findViewById(R.id.year_text);

                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    TextView shoutcastText;
                    View shoutcastHeading;
                    View shoutcastLine;
                    shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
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

                    TextView descriptionText;
                    View descriptionHeading;
                    View descriptionLine;
                    descriptionHeading = infoView.findViewById(R.id.description_heading);
                    descriptionLine = infoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) infoView.findViewById(R.id.description_text);

                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView;
                            scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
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
            }
        } else if (id == 3) {
            // A null pendingItem leaves nothing to fetch, and the final branch closes the progress
            // and shows a toast.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live items get stream metadata unless their URI last failed; other items get tag
                // info, either from an asset or from a remote file.
                if (item.type.isLive()) {
                    // The URI may have changed since the last failed attempt.
                    if (differsFromLastBad(item.uri)) {
                        // Set again so that the item stays in the saved state while the task runs.
                        pendingItem = item;
                        MetadataTask.MetadataCallback callback;

                        callback = new MetadataTask.MetadataCallback() {
                            @Override
                            public final void onMetadata(TrackMetadata info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String path, int status) {
                                // Statuses -3 and -1 mark the URI as bad. Other errors still show
                                // empty metadata but allow a retry later.
                                if (status == -3 || status == -1) {
                                    // Remember the URI so it is not queried again.
                                    lastBadHtml = path;
                                }

                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };

                        MetadataTask task;
                        task = new MetadataTask(callback);

                        infoTask = task;
                        // infoTask is set before execute, so a cancel from the progress dialog can
                        // reach this task.
                        task.execute(new String[]{item.uri});
                    } else {
                        // The URI has not changed since the last failed attempt.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // It's a file.
                    pendingItem = item;

                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // Does for files what showTrackInfo does for streams: closes the
                            // progress, fills title, tags and description, and shows dialog 2. A
                            // null info shows empty tag sections.
                            removeDialog(3);
                            pendingItem = null;

                            infoTitle = item.title;

                            if (info != null) {
                                infoArtist = info.artist;
                                infoAlbum = info.album;
                                infoYear = info.year;
                            } else {
                                infoArtist = "";
                                infoAlbum = "";
                                infoYear = "";
                            }

                            infoShoutcast = "";
                            infoDescription = item.description;

                            scrollY = 0;
                            showingTrackInfo = true;
                            infoTask = null;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset()) {
                        // It's an asset.
                        AssetInfoTask task;
                        task = new AssetInfoTask(callback);
                        infoTask = task;

                        try {
                            String path = item.uri;

                            // Asset URIs are relative to the playlist folder. Example: folder F
                            // and URI track.mp3 give F/track.mp3, while a null or empty folder
                            // leaves the URI as it is.
                            String folder = (playlist != null) ? playlist.folder
                                : "Audio229130/playlist_711100_617121_229130";

                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the catch below.
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            AssetFileDescriptor[] params = new AssetFileDescriptor[]{descriptor};

                            task.execute(params);
                        } catch (IOException e) {
                            // Show what's known at least.
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                // Falls back to showing the title and description, with empty tag
                                // sections.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        pendingItem = null;
                                        infoTask = null;

                                        infoTitle = item.title;
                                        infoArtist = "";
                                        infoAlbum = "";
                                        infoYear = "";
                                        infoShoutcast = "";
                                        infoDescription = item.description;

                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-live item is read by RemoteInfoTask from its URI.
                        RemoteInfoTask task;
                        task = new RemoteInfoTask(callback);

                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio229130.this, R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches getRepeatMode; OFF, like any unlisted value,
     * checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parent;
        SubMenu sub;
        parent = menu.findItem(R.id.repeat_mode);

        if (parent != null) {
            sub = parent.getSubMenu();

            if (sub != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }

                MenuItem item = sub.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type passed by setWithPermission. Only the first result is
     * checked, and the pending request is cleared whether or not the grant came.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is brought up to date from the manager's
     * last status: EXPANDED expands again, SAVED reloads with the 24-hour age, and other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status;
            status = Audio229130_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The activity is being recreated; keep playback going.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the info dialog, refresh and status state under the keys that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // GettingTrackInfo is written only while a fetch is pending, so its absence means none
        // was.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // TrackInfoScrollY key is written, and onCreate restores 0.
        if (showingTrackInfo && infoView != null) {
            View view;
            view = infoView.findViewById(R.id.scrollview);

            if (view != null) {
                scrollY = view.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the playback service once and registers the three receivers; onStop undoes each of
     * these.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent i;
            // The START action and PLAYER_TYPE 1 go to SoundboardService. BIND_AUTO_CREATE creates
            // the service if needed, and playerConnection receives it.
            i = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START",
                null, this, SoundboardService.class);
            i.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);

            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Listens for the player's state, text, position, track and error broadcasts.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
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

        // Result broadcasts from SetRingtoneService.
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Results from the playlist manager: loaded, not loaded, saved, expanded or error.
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.brametia.scaryringtonestodays.Audio229130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229130.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds the player, unregisters the receivers and drops the looked-up views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it is expandable.
        if (playlistExpandable) {
            if (!Audio229130_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Clearing bindRequested together with serviceBound lets the next onStart bind again.
            unbindService(playerConnection);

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

        // Release references to views in case the views change due to rotation.
        trackTitle = null;
        seekBar = null;

        // Collapses the busy indicator and clears refreshing, so onCreateOptionsMenu does not
        // restart it unless startRefreshing runs again.
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int rgbTitle) {
        // -1 leaves the previous toolbar colour in place.
        if (rgb != -1) {
            toolbarColor = rgb;
        }
    }

    /**
     * Called when the user leaves by choice, such as by pressing Home. Playback stops there unless
     * a configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retaining) {
            if (audioService.isPlaying()) {
                Intent i;
                i = new Intent(audioService.getStopAction(),
                    null, Audio229130.this, audioService.getClass());
                startService(i);
            }
        }
    }

    @Override
    protected void setContentView() {
        // The audio_main layout provides the recycler, the ad layout and the time and title views
        // that this class looks up by id.
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the player's broadcasts, but only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;
            action = intent.getAction();

            // Ignore broadcasts for other playlists.
            if (!isPlaylistPlaying()) {
                return;
            }

            // A state change redraws every row, so each row's playback mark follows the player.
            if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter;
                adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position;
                    // The position extra defaults to 0 and updates both the seek bar and the time
                    // text.
                    position = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                String message;
                message = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");

                if (message != null) {
                    // The error message replaces the status text in the title view.
                    setStatusText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player.
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Activity whose playlist, services and recycler the task reads and updates.
         */
        Audio229130 owner;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the task made a change and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            // True if there are changes to show.
            if (!isCancelled() && result && owner.recycler != null) {
                RecyclerView.Adapter adapter;
                adapter = owner.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist and fixes cache entries: downloads whose files are missing are
         * cleared, queued downloads restart when allowed, stale playing or streaming marks become
         * STOPPED, and the player's current item gets PLAYING, STREAMING or PAUSED. Returns true
         * when anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean doRefresh;
            doRefresh = false;

            if (owner.playlist != null && owner.cacheService != null) {
                boolean verifyFiles;
                // When the cache is not available, every downloaded entry fails the file check
                // below and is marked not downloaded.
                verifyFiles = NetworkState.isCacheAvailable();

                boolean resumeQueue;
                resumeQueue = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean match;
                    match = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    AudioItem target;

                    // On another playlist the empty item is the target, so no row matches and any
                    // playing or streaming mark is set to STOPPED.
                    if (match) {
                        target = owner.audioService.getCurrentItem();
                    } else {
                        target = AudioItem.empty();
                    }

                    int size;
                    size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String src = item.uri;
                        boolean matches = item.isSameAs(target);

                        // Example: with verifyFiles false, !(false && ...) is true, so a
                        // downloaded entry is cleared without the file being checked.
                        if (owner.cacheService.hasItem(src)) {
                            CacheItem entry = owner.cacheService.getItem(src);

                            // Forget downloads whose file is missing.
                            if (entry.downloaded && !(verifyFiles && owner.cachedFileExists(src))) {
                                owner.cacheService.setDownloaded(src, false);
                                doRefresh = true;
                            }

                            CacheItem.CacheState state = entry.state;

                            // Queued downloads are restarted when downloads are allowed. Live
                            // streams and items that cannot be downloaded are skipped.
                            if (resumeQueue && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    owner.cacheService.startDownload(item.uri, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!match || !matches)) {
                                // No longer the playing item.
                                owner.cacheService.setStatus(src, CacheItem.CacheState.STOPPED);
                                doRefresh = true;
                            }
                        }

                        // A stopped player matches but gets no new state; continue leaves the
                        // entry as it was.
                        if (match && matches) {
                            CacheItem.CacheState newState;

                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (owner.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            owner.cacheService.setStatus(src, newState);
                            doRefresh = true;
                        }
                    }
                } else {
                    // Without a player only missing downloads are cleaned up.
                    int size;
                    size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String src = item.uri;

                        if (owner.cacheService.hasItem(src) && owner.cacheService.getItem(src).downloaded
                            && !(verifyFiles && owner.cachedFileExists(src))) {
                            owner.cacheService.setDownloaded(src, false);
                            doRefresh = true;
                        }
                    }
                }
            }

            return doRefresh;
        }
    }

    /**
     * Installs the playlists that the manager delivers and drives the busy indicator from its
     * results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.brametia.scaryringtonestodays.Audio229130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist, or
                // holds a playlist that isSameAs the one being replaced.
                boolean match;
                match = (audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist)));

                // The modes are read before the swap, so any fallback in getRepeatMode still sees
                // the old playlist, and are then copied onto the new one.
                Playlist.RepeatMode mode;
                mode = getRepeatMode();

                Playlist.ShuffleMode shuffle;
                shuffle = getShuffleMode();

                Playlist temp;
                temp = Audio229130_PlaylistManager.getPlaylist();

                if (temp != null) {
                    playlist = temp;

                    // Apply the current modes to the loaded playlist.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    // adoptPlaylist carries the service's current track and state over, and
                    // bindList then shows the list and may auto-play.
                    adoptPlaylist(playlist);

                    bindList();

                    // Make sure the newer playlist file is saved.
                    savePlaylist();

                    // A service that held the old list, or none, is given the new one, with
                    // playerType set to 1 as elsewhere.
                    if (match) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.Audio229130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built afresh from the resource arrays.
                expandPlaylist();
            } else if ("com.brametia.scaryringtonestodays.Audio229130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as a load, except that no save is sent here, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean match;
                match = (audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode mode;
                mode = getRepeatMode();

                Playlist.ShuffleMode shuffle;
                shuffle = getShuffleMode();

                Playlist temp;
                temp = Audio229130_PlaylistManager.getPlaylist();

                if (temp != null) {
                    playlist = temp;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    adoptPlaylist(playlist);

                    bindList();

                    if (match) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Quit showing the refreshing.
                stopRefreshing();
            } else if ("com.brametia.scaryringtonestodays.Audio229130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.brametia.scaryringtonestodays.Audio229130.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name;
                name = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");

                if (name != null) {
                    PlaylistStatus status;
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus. Only ERROR_EXPANDING has an effect, ending the busy
                    // indicator.
                    status = PlaylistStatus.valueOf(name);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}

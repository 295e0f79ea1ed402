/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback by sending action
 * intents to a bound player service, keeping the list in step with the service through its
 * broadcasts. The playlist comes either straight from resource arrays or, when expandable, from a
 * playlist manager service that loads, expands and saves a JSON copy and reports back through
 * PLAYLIST_* broadcasts. Per-row context actions set a track as ringtone, notification or alarm
 * sound (after the write-settings and storage permission steps), share it, play, pause or stop it,
 * or manage its cached download. A track-info dialog is filled by background tasks whose callbacks
 * write shared trackInfo* fields before showing the dialog. onStart binds the player service and
 * registers the three receivers, and onStop saves, unbinds and unregisters them, so the two must
 * stay paired.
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
 * Soundboard activity that lists and plays the tracks of one playlist.
 */

public class Audio229161 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {

    /**
     * Name of the SharedPreferences file that holds the REPEAT_MODE key; setRepeatMode writes it
     * and getRepeatMode reads it, so both must use this same name.
     */
    static final String PREFS_NAME = "com.brametia.scaryringtonestodays.SoundBoardActivity";

    /**
     * Player service taken from the binder in onServiceConnected; it is null before binding and
     * again after onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; onStop calls
     * unbindService only when it is set, and onStart and playTrack bind only when it is clear.
     */
    private boolean serviceBound = false;
    /**
     * Cache service taken from its binder in cacheConnection; the download, delete and reset
     * actions use it directly when set and otherwise fall back to start intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a non-null value means it is currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * List of tracks; its adapter is a PlaylistAdapter created once in refreshList and later only
     * handed new playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, found in onCreateOptionsMenu only when refreshNeeded is true and null
     * otherwise; showRefreshItem and hideRefreshItem expand and collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * Records that a refresh spinner was requested while refreshItem did not exist yet;
     * onCreateOptionsMenu replays it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean refreshNeeded;

    /**
     * True only on a fresh creation without saved state; the first of the service connection or
     * refreshList that has both a playlist and a service consumes it and may start track 0.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs after onPause during a
     * configuration change; onDestroy and onUserLeaveHint then leave playback running, and onPause
     * clears it again.
     */
    private boolean retainedForConfigChange;

    /**
     * Starts at -1 and is filled from AppUtils.getAppIndex in onCreate; it is passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int sourceId = -1;

    private int toolbarSwatch;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Created with the activity, so its Runnables run on the thread that built the activity;
     * track-info callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();

    private static boolean loggingEnabled = true;
    private static ParentChecker themeChecker = new ParentChecker();


    // Fields for the track info dialog.

    AudioItem pendingItem;
    /**
     * Background task currently fetching track information for dialog 3; it is cancelled and
     * nulled when that dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track-info dialog (id 2) is showing; its Done button and cancel listener
     * clear it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last stream whose metadata fetch ended with error code -1 or -3; hasNewBadHtml
     * compares against it so that uri is not fetched again, and volatile makes a write from a
     * callback visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Text shown by dialog 2; every path that shows the dialog sets all six fields first, and they
     * are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, read from the live ScrollView in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Cache reconciliation task; onStop cancels and nulls it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Alternates on each blink tick so the current-time view toggles between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle, saved as StatusText and shown again in onCreate.
     */
    private String statusText;

    private boolean shareVisible = false;
    private boolean serviceStarted = false;
    /**
     * These flags gate which context menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = false;
    /**
     * Whether the playlist is built by the playlist manager rather than straight from resources;
     * onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;

    /**
     * The playlist this screen shows; it may be replaced by the service's instance when isSameAs
     * matches, or by the manager's loaded or expanded copy.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader cacheSession;
    /**
     * Context menu group of a pending ringtone request (1 ringtone, 2 notification, 3 alarm) and
     * the row it targets; both are -1 when nothing is pending, and the type doubles as the
     * permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode so repeated mode changes replace its text instead of
     * queueing new toasts.
     */
    private Toast statusToast = null;
    private int defaultWindowFlags = -536870913;
    private int unsetWindowFlags = -536870913;
    /**
     * Display rotation captured in onCreate; onPause compares it to the current rotation to tell a
     * rotation from leaving the screen.
     */
    private int rotation = -1;

    /**
     * Bind callbacks for the player service; on connect it reconciles this screen's playlist with
     * whatever the service already holds before any auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds only a reference to the service; the cast assumes the player
            // service hands out a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Nothing is reconciled until both a playlist and the service exist; refreshList
            // handles the case where the playlist arrives later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service's playlist is adopted only when it has this screen's playlist id,
                    // so its current index and state show in the list; a different playlist is
                    // left playing untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 1 matches the PLAYER_TYPE extra of 1 that onStart and
                        // onClick send to the service.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one is simply given this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // Auto-play starts track 0 when the service is stopped, or paused on a different
                // playlist; for example, a service paused on this same playlist is left paused,
                // and a playing service is never interrupted.
                if (pendingAutoPlay) {
                    Playlist sourcePlaylist = audioService.getPlaylist();
                    boolean needPlay = audioService.isStopped()
                        || (audioService.isPaused() && ! playlist.isSameAs(sourcePlaylist));
                    if (needPlay) {
                        playTrack(0);
                    }
                    // Cleared whether or not playback started, so auto-play is attempted at most
                    // once per fresh creation.
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Asks the cache service to load its state from this screen's own cache file as soon
            // as it is connected.
            cacheService.requestLoad("Audio229161_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache session is tied to the connection, so it is dropped when the service goes
            // away.
            cacheSession = null;
        }
    };

    // Toggles the visibility of the current time view on every tick.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // The view is shown when blinkVisible is true and hidden otherwise, then the flag
                // flips, so consecutive ticks alternate.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has no position yet; the seek bar still
                    // gets -1 and the time reads 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The runnable reschedules itself a second later only while the service is
                        // playing, so the loop ends on pause or stop until something posts it
                        // again.
                        seekBar.postDelayed(Audio229161.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title followed by whichever of artist, album and year
     * are non-empty in parentheses, then the uri for remote items; for example title "Wind" with
     * only album "Night" gives "Wind (Night)".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of the three fields is
                // non-empty, and its pieces are joined by ", " in artist, album, year order.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri after a space so the shared text points at the stream
                // or file.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                result = title;
            } else {
                // Without a title the uri alone is used; with neither, an empty string is
                // formatted into the listening_to resource.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If the user granted write-settings, the stored ringtone request resumes with the
                // storage permission step.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkPermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // Without write-settings access the pending request is dropped.
                pendingPermissionType = -1;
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
     * Transport buttons send action intents to the service class with the action names the service
     * itself reports, so the service decides how to act on them.
     */
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service first, then the play intent names the
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    if (playlist != null) {
                        playIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        playIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", 0);
                    }
                    playIntent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                    startService(playIntent);

                    final String action = getEventName();
                    final String label = getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it is playing this playlist;
                // otherwise only the local current index moves and the list redraws to show it.
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, applying, saving
                // and toasting the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the per-row context menu: groups 1 to 3 start the ringtone flow, 4 shares, 6 shows
     * track info, 11 to 13 and 19 manage cached downloads, and 14 to 18 control playback of that
     * row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the row position as their item id and the action as their group
        // id, as added in onCreateItemContextMenu.
        final int position = item.getItemId();
        // -1 marks an item without a row.
        if (position != -1) {
            switch (item.getGroupId()) {

                // Stores the item and shows progress dialog 3; onPrepareDialog for that id starts
                // the fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isLive = audioItem.type.isLive();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Setting a sound needs write-settings access first; without it,
                    // requestWriteSettings asks the user and the request resumes in
                    // onActivityResult.
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;

                case 4:
                    if (allowShare) {
                        Intent shareIntent = null;
                        String text = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                text = getNowPlayingText(audioItem);
                                // When no now-playing text results, the app name is shared
                                // instead.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(Audio229161.this, sourceId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // Without a built intent nothing is started and the case breaks out of the
                        // switch.
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the chosen row.
                    playTrack(position);
                    final String action = getEventName();
                    final String label = getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the service's playlist matches this one and the row
                // is its current index; otherwise the case breaks without sending anything.
                case 16:
                    boolean result = false;
                    if (audioService != null && playlist != null) {
                        Playlist sourcePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(sourcePlaylist) && playlist.isCurrentIndex(position)) {
                            result = true;
                        }
                    }
                    if (result) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                case 17:
                    result = false;
                    if (audioService != null && playlist != null) {
                        Playlist sourcePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(sourcePlaylist) && playlist.isCurrentIndex(position)) {
                            result = true;
                        }
                    }
                    if (result) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                // Reset seeks to 0 when the row is the service's current track, and in both cases
                // sets the cached size for that uri to 0 when the cache service is bound; the list
                // then redraws.
                case 18:
                    result = false;
                    if (audioService != null && playlist != null) {
                        Playlist sourcePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(sourcePlaylist) && playlist.isCurrentIndex(position)) {
                            result = true;
                        }
                        if (result) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(position), 0);
                            }
                            result = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(position), 0);
                                result = true;
                            }
                        }
                        if (result) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are downloaded; group 11 asks for
                            // playback once the download finishes and group 12 does not.
                            if (audioItem.isDownloadable() && ! audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true);
                                } else {
                                    // Without a bound cache service the download is requested by a
                                    // start intent carrying the uri and the autoplay flag.
                                    Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && ! audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, false);
                                    return true;
                                } else {
                                    Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                                    startService(intent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Delete goes through the bound cache service when present, or a
                            // DELETE start intent otherwise.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Any handled group that breaks out of the switch still reports the item as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores saved state, then picks the playlist source: wait for a manager
     * already loading, ask the manager to load an expandable playlist, or build a fixed one
     * straight from resources.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio229161_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // sourceId is read only once, when still -1.
        if (sourceId == -1) {
            sourceId = AppUtils.getAppIndex(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info dialog, status text and menu flags saved in onSaveInstanceState;
        // each key must match the one written there.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track-info fetch was in progress when the activity was
            // destroyed.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh creation auto-plays; a recreation, such as after rotation, leaves playback
        // alone.
        pendingAutoPlay = savedInstanceState == null;
        // When the manager is already busy, no new load is started; the result arrives through
        // playlistReceiver, and the spinner shows if an expansion is running.
        if (Audio229161_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio229161_track_types,
                    R.array.Audio229161_track_files);
            }
            if (Audio229161_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            // An expandable playlist is loaded from its saved JSON with a maximum age of 86400000
            // ms (24 × 60 × 60 × 1000, one day); when a track-info dialog is showing or being
            // fetched, 0 is passed instead.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio229161_track_types,
                    R.array.Audio229161_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                if (! showingTrackInfo && ! gettingTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built from the four resource arrays in the playlist folder
                // and shown right away.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.folder = "Audio229161/playlist_711100_617121_229161";
                Playlist.PlaylistExpander expander = pe.withResources(this, R.array.Audio229161_track_files,
                        R.array.Audio229161_track_titles, R.array.Audio229161_track_descriptions,
                        R.array.Audio229161_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The starting rotation is kept for onPause's rotation check.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display dis = wm.getDefaultDisplay();
        if (dis != null) {
            rotation = dis.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs: 2 shows track info and 3 is the indeterminate progress
     * shown while it is fetched; their contents are filled in onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.Audio229161_activity_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3, so the next
                        // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon when shareVisible is set, and
        // removed from the menu otherwise.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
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

        // The refresh item stays only for playlists that can be refreshed.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that refreshItem is
            // available.
            if (progressActive) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base class with false as its third argument.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the activity really ends; a recreation for a configuration change keeps
     * it playing.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (audioService != null && ! retainedForConfigChange && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(stopIntent);
        }
        // A running track-info task is cancelled so its callback no longer reaches this activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Each case sets result when it handles the item; anything left false goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Refresh stores the scroll position before the manager rebuilds the list, so
            // refreshList can return to it.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                final String action = getEventName();
                final String label = getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String text = "";
                boolean isPlaylistActive;
                // While the service has a track loaded, share its now-playing text plus the
                // item's shareable uri; the "no track" placeholder is not shared.
                isPlaylistActive = audioService != null && audioService.hasTrack();
                if (isPlaylistActive) {
                    String nowPlaying;
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active player track, the locally selected item is shared when
                    // there is one.
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                // The app name is shared when no track text could be built.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            // The shuffle items leave result false, so they fall through to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            // Repeat items from the menu apply and save the mode without a toast, since the
            // message is null.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
        }
        if (! result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Stops playback when the screen pauses for any reason other than a rotation; the existing
     * comment marks the rotation exception.
     */
    protected void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    int currentRotation = display.getRotation();
                    // Playback continues across an orientation change.
                    if (rotation == currentRotation) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
        }
        // The scroll position is saved and the retain flag cleared; a configuration change sets
        // the flag again before onDestroy.
        saveScrollPosition();
        retainedForConfigChange = false;
    }

    /**
     * Fills dialog 2 from the trackInfo* fields each time it is shown, and for dialog 3 starts the
     * fetch that will later show dialog 2.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View lineView;
                View headingView;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a line and a text view; all three are shown
                // only when the field is non-empty and set to GONE otherwise, and the same pattern
                // repeats for album, year, stream details and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description's new text has
                        // been laid out; scrolling earlier would be clamped to the old height.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 reads the item stored by the context action or restored from saved state.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get stream metadata, other items get tag information.
                if (item.type.isLive()) {
                    // A uri that last failed with -1 or -3 is not fetched again; the dialog opens
                    // with empty metadata instead.
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.MetadataCallback metadataCallback = new MetadataTask.MetadataCallback() {
                            @Override
                            public void onMetadata(final TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String from, int errorCode) {
                                // Error codes -1 and -3 record the uri as failing; in both error
                                // cases the dialog still opens, with empty metadata.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = from;
                                }
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };

                        MetadataTask metadataTask = new MetadataTask(metadataCallback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});

                    } else {
                        TrackMetadata metadata = TrackMetadata.empty();
                        showTrackInfo(item, metadata);
                    }
                } else {
                    pendingItem = item;
                    // The callback closes the progress dialog, copies artist, album and year from
                    // the result (or empty strings when it is null), and opens dialog 2.
                    final TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            removeDialog(3);
                            pendingItem = null;

                            trackInfoTitle = item.title;
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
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
                            showDialog(2);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder; for example folder
                            // "F" and uri "a.mp3" open "F/a.mp3".
                            if (folder != null && ! "". equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd can fail, for example for a missing asset or one stored
                            // compressed, which leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, a dialog with only title and
                            // description is posted, so the user still sees information.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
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
                        }

                    } else {
                        // Any other non-live item is read by RemoteInfoTask from its uri.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch; closing the dialog and the
                // toast are posted so they run after the current showDialog call completes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio229161.this,
                                    R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The repeat submenu marks the item matching the saved repeat mode; OFF keeps this
                // default.
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // ONE_TRACK and ALL_TRACKS get their own checks; OFF checks the "off" item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the permission types 1 to 3 passed by checkPermissionThenSet; type 3 maps
     * to ringtone type 4 (alarm), matching getRingtoneTypeName.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared whether permission was granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable playlist is refreshed from the manager's last
        // status: EXPANDED expands again, and SAVED reloads the saved copy with the one-day age
        // limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio229161_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    public Object onRetainCustomNonConfigurationInstance() {
        // The flag tells onDestroy and onUserLeaveHint that this destruction is a recreation, so
        // playback must continue.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state and menu flags under the keys onCreate reads back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a fetch is running; its presence makes onCreate treat
        // the fetch as in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only from a dialog actually showing; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound) {
            // serviceStarted prevents a second bindService while the first connection is still
            // pending; onStop resets it.
            if (! serviceStarted) {
                serviceStarted = true;
                Intent bindIntent = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START",
                        null, this, SoundboardService.class);
                bindIntent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Player broadcasts for state, text, position, track and error changes are delivered to
        // AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Created here, unregistered in onStop(); audioReceiver is then set to null.
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Set up a receiver for updates.
            IntentFilter intentFilter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Created here, unregistered in onStop(); ringtoneReceiver is then set to null.
                // Receives updates when service is active.
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Set up a receiver for updates.
            IntentFilter intentFilter = new IntentFilter("com.brametia.scaryringtonestodays.Audio229161.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.Audio229161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.Audio229161.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.Audio229161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.Audio229161.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // Created here, unregistered in onStop(); playlistReceiver is then set to null.
                // Receives updates when service is active.
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist and releases everything onStart acquired, so the next onStart
     * can bind and register again.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // An expandable playlist is saved on stop unless a save or expansion is running.
            if (!Audio229161_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        // The cache task is cancelled so its onPostExecute skips redrawing the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarted is reset with the binding so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Cached views are dropped and looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and the pending spinner request cleared.
        hideRefreshItem();
    }

    protected void onToolbarSwatchReady(int swatchId, int primaryColor) {
        // A swatch id of -1 is ignored and the previous value kept.
        if (swatchId != -1) {
            toolbarSwatch = swatchId;
        }
    }

    /**
     * Leaving through Home or a similar user action stops playback unless the activity is being
     * recreated.
     */
    protected void onUserLeaveHint() {
        if (audioService != null && ! retainedForConfigChange) {
            if (audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fills the trackInfo* fields from stream metadata and shows dialog 2; the task state is
     * cleared at once, while dialog work is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // TrackMetadata.empty() is compared by reference, so only that shared instance
                    // counts as having no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String linefeed = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song; for example "Radio", blank line, "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + linefeed + linefeed;
                            trackInfoTitle += metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section lists online or offline (non-zero status means
                        // online), current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        trackInfoShoutcast = getString(
                            metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        trackInfoShoutcast += linefeed
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += linefeed
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += linefeed + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += linefeed + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        String title = item.title;
                        trackInfoTitle = title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Below Android M there is no runtime write-settings permission, so access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True for a non-null uri that differs from the last failing one; null gives false, so no
     * fetch is started.
     */
    private boolean hasNewBadHtml(String value) {
        return value != null && ! value.equals(lastBadHtml);
    }

    /**
     * Checks that the cache service's file for the url exists on disk; false without a bound
     * service or with an empty url.
     */
    private boolean isFileCached(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE (0) means no telephony; when no TelephonyManager is returned, the device
        // is treated as having it.
        return (tm == null || tm.getPhoneType() != 0);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, saves it under REPEAT_MODE,
     * and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a later getRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            final Toast toast;
            // The toast is created on first use and then only retexted.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast = statusToast;
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    private void setTrackTitle(String value) {
        statusText = value;
        // The title view is looked up lazily, since onStop and playTrack drop the reference.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setTimeText(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    /**
     * Plays a row: moves the local current index, takes the item from the adapter at the same
     * position, and sends a play intent with that index; without an item or a service nothing is
     * sent.
     */
    private void playTrack(int position) {
        AudioItem audioItem;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", position);
                startService(playIntent);

                // The title view is dropped so the next setTrackTitle looks it up again.
                trackTitleView = null;
                // If the service is not bound yet, the play intent itself is used to bind.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks external storage, the row, live-stream status and, for ringtones, telephony, then
     * hands the item, its folder and the type to SetRingtoneService; failures are reported by
     * toast.
     */
    private void setAsRingtone(int position, final int ringtoneType) {
        final boolean externalExists = Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
        String message;
        if (externalExists) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null and gives the "could not get selected
                // item" message.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (! hasTelephony() && ringtoneType == 1) {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the playlist folder so it can find asset files
                        // relative to it; its outcome is broadcast to SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Stores the request first so every later callback can resume or clear it, then asks for
     * storage permission if needed, or sets the sound right away.
     */
    private void checkPermissionThenSet(int permissionType, int position) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;

        if (ActivityCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);

                // The rationale dialog asks again only on OK; Cancel or dismissing it clears the
                // pending request.
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio229161.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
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
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                    permissionType);
            }
        } else {
            // Permission has already been granted
            switch (permissionType) {
                case 1:
                    setAsRingtone(position, 1);
                    break;
                case 2:
                    setAsRingtone(position, 2);
                    break;
                case 3:
                    setAsRingtone(position, 4);
                    break;
            }
            // After a direct set, the pending request is cleared.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows the write-settings rationale; OK opens the system screen for this package, and the
     * answer comes back in onActivityResult with code 50.
     */
    private void requestWriteSettings(int permissionType, int position) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings
                                    .ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri limits the settings screen to this app.
                                intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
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
     * The same click listener serves both buttons and switches on which one was pressed;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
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

    /**
     * Maps ringtone types 1, 2 and 4 to their display names, for example 4 to the alarm sound
     * string.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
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
                // Any other type throws, so callers must pass only 1, 2 or 4.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Always yields "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save it afterwards; the
     * result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.brametia.scaryringtonestodays.Audio229161.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio229161_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = "Audio229161/playlist_711100_617121_229161";
        pe.source = Playlist.PlaylistSource.MANUAL;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.className = getClass().getName();
        // The manager reads this playlist's folder and modes from its static current playlist, so
        // it is set before the intent is sent.
        Audio229161_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229161_track_files);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio229161_track_titles);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio229161_track_descriptions);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio229161_track_types);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                "Audio229161_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // save again.
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshItem();
    }

    /**
     * Shows the current playlist, scrolls back to the saved row, and performs any pending
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as its click and context menu listener;
        // afterwards only its playlist is replaced.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist,
                    R.layout.audio_list_row_audio229161));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences playerPrefs;
        playerPrefs = getPreferences(Context.MODE_PRIVATE);
        if (playerPrefs != null) {
            final int defaultValue = 0;
            // The row saved by saveScrollPosition, or 0 when none was saved.
            int lastIndex = playerPrefs.getInt("listIndex", defaultValue);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
        // Same auto-play rule as the service connection; the flag is cleared only when both
        // playlist and service exist, so the connection can still perform it later.
        if (pendingAutoPlay) {
            if (playlist != null && audioService != null) {
                Playlist sourcePlaylist = audioService.getPlaylist();
                boolean needPlay = audioService.isStopped()
                    || (audioService.isPaused() && ! playlist.isSameAs(sourcePlaylist));
                if (needPlay) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Carries playback state from the service's playlist into a newly loaded one, then hands the
     * new playlist to the service.
     */
    private void setCurrentLoaded(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare is called before the two playlists are compared.
                Playlist.prepare();
                // When the service's playlist differs from this screen's but has the new one's id,
                // its current track is carried over, matched by item and then by uri.
                if (!servicePlaylist.equals((Object) playlist)) {
                    // If the service plays a different playlist, nothing is changed and the
                    // service keeps its own.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only when its item is the one
                    // actually playing; otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by uri, and -1 remains when both fail.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still invalid leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the list shows it
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service also receives the new playlist when it had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Reads the repeat mode from preferences, with OFF when the key is missing; a stored name that
     * is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            mode =
                    Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        // The playlist, service and OFF fallbacks are used only when no preferences object was
        // returned.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The mode starts as SEQUENTIAL and is returned as is.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row in this activity's own preferences under listIndex, which
     * refreshList reads; NO_POSITION, as when no row is fully visible, is saved as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            final int defaultValue = 0;
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = defaultValue;
            }
            SharedPreferences playerPrefs;
            playerPrefs = getPreferences(Context.MODE_PRIVATE);
            if (playerPrefs != null) {
                SharedPreferences.Editor editor = playerPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON, passing the maximum age in milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.brametia.scaryringtonestodays.Audio229161.PlaylistManager.action.LOAD",
            null, this, Audio229161_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229161_playlist.json");
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229161.PlaylistManager.action.SAVE",
                null, this, Audio229161_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229161_playlist.json");
        // The manager saves the playlist from its static current slot, so it is set before the
        // intent is sent.
        Audio229161_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this screen's
     * playlist.
     */
    private boolean isPlaylistActive() {
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expands the spinner now if the menu item exists; otherwise progressActive records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean value = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            value = false;
        }
        progressActive = value;
    }

    /**
     * Collapses the spinner if shown and clears any pending request for it.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio229161_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Row clicks play the row; negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        final String action = getEventName();
        final String label = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu; group ids are the action codes and the item id is the row
     * position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        String title;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                title = audioItem.title;
                menu.setHeaderTitle(title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony.
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the list, seek bar and title, ignoring them unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistActive = isPlaylistActive();
            // Broadcasts about another playlist are ignored so they cannot change this list's
            // display.
            if (isPlaylistActive) {
                if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                    intent.getIntExtra(
                            "com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the seek bar and the time text while the seek bar
                    // exists.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                } else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                    // Player errors replace the track title text.
                    String error = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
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

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one and is synced with the service, a missing saved copy triggers an expansion, and errors
     * may hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            boolean isPlaylistActive;
            Playlist.RepeatMode newRepeatMode;
            Playlist.ShuffleMode newShuffleMode;
            if ("com.brametia.scaryringtonestodays.Audio229161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since afterwards the comparison
                // would be against the new playlist.
                isPlaylistActive = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                newRepeatMode = getRepeatMode();
                newShuffleMode = getShuffleMode();
                newPlaylist = Audio229161_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The manager's copy carries no saved modes, so the preference-based repeat
                    // and shuffle modes are reapplied before it is shown.
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    setCurrentLoaded(playlist);
                    refreshList();
                    // A playlist just loaded is saved back.
                    savePlaylist();
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.Audio229161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.brametia.scaryringtonestodays.Audio229161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlaylistActive = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

                // Restore since service uses separate instance.
                newRepeatMode = getRepeatMode();
                newShuffleMode = getShuffleMode();
                newPlaylist = Audio229161_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    setCurrentLoaded(playlist);
                    refreshList();
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The spinner is hidden once the expansion result has arrived.
                hideRefreshItem();
            } else if ("com.brametia.scaryringtonestodays.Audio229161.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.Audio229161.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (strStatus != null) {
                    // The status string must name a PlaylistStatus constant, or valueOf throws.
                    status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error affects the display, by hiding the spinner.
                            hideRefreshItem();
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and the player
     * state, then redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * The owning activity, whose fields the task reads and changes; it must be set before
         * execute.
         */
        Audio229161 activity;

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task does not touch the list.
            if (isCancelled()) {
                return;
            }
            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both network checks are read once per pass, so all rows use the same answers.
                boolean deleteUnlessCacheOnly = NetworkState.isCacheAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    boolean matches;
                    // When the service plays another playlist, nowPlaying is the empty item, so no
                    // row matches.
                    AudioItem nowPlaying = isPlaylistActive
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks cancellation before each row so onStop can end it early.
                    for (int position = 0; position < count && ! isCancelled(); position++) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            matches = audioItem.isSameAs(nowPlaying);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // The downloaded flag is cleared when the file is missing, or always
                                // when not on Wi-Fi only, which stays consistent with the files on
                                // disk.
                                if (cacheItem.downloaded
                                    && (! deleteUnlessCacheOnly || ! activity.isFileCached(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading once downloads are allowed,
                                // except live and non-downloadable items.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (! audioItem.type.isLive()) {
                                            activity.cacheService.startDownload(audioItem.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING status left on a row that is not the
                                    // current track is reset to STOPPED.
                                    if (! isPlaylistActive || ! matches) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaylistActive && matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && ! isCancelled(); position++) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded
                                    && (! deleteUnlessCacheOnly || ! activity.isFileCached(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boxed flag becomes the result passed to onPostExecute.
            Boolean result = new Boolean(changed);
            return result;
        }
    }
}

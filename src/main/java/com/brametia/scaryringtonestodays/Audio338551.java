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
 * <p>
 * The activity for playing audio streams and playlists.
 * </p>
 */
public class Audio338551 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * <p>
     * Bind the Audio Service to this component.
     * </p>
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Runs on the main thread once binding succeeds. The binder holds a reference to the
        // service, which is read here.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playbackBound = true;
            updateSeekBar();

            // Resuming into a paused service: the time display starts blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {

                // We are resuming paused playback
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this one without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // Initialize the service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {

                    // Use service playlist but don't initialize it
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A reload asked for before the service was bound is carried out here, starting
                // from the first track.
                if (reloadPending) {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }

            // Update shuffle and repeat mode indicators in the control bar
            Playlist.ShuffleMode mode = getShuffleMode();
            updateShuffleIndicator(mode);

            Playlist.RepeatMode repeat = getRepeatMode();
            updateRepeatIndicator(repeat);
        }


        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            playbackBound = false;
        }

    };

    /**
     * <p>
     * Bind the Audio Cache Service to this component.
     * </p>
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Start loading the cache entries from this activity's own cache file as soon as the
            // service is available.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Start loading the cache
            cacheService.requestLoad("Audio338551_cache.dat");
        }


        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The loader belongs to the cache service connection, so it is dropped when that
            // connection ends.
            activeLoader = null;
        }

    };

    /**
     * <p>
     * True if this activity is bound to the Audio Cache Service, otherwise false.
     * </p>
     */
    private boolean cacheBound;

    /**
     * <p>
     * The Audio Cache Service.
     * </p>
     */
    private AudioCacheService cacheService;

    /**
     * <p>
     * The playlist loader, cleared when the cache service disconnects.
     * </p>
     */
    private PlaylistLoader activeLoader;

    /**
     * <p>
     * The total time's TextView widget is saved in the instance because it is used in updating the display.
     * </p>
     */
    private TextView totalTimeText;

    /**
     * <p>
     * The current position's TextView widget is saved in the instance because it is used in updating the display.
     * </p>
     */
    private TextView currentTimeText;

    /**
     * <p>
     * The SeekBar widget is saved in the instance because it is used in updating the display.
     * </p>
     */
    private SeekBar seekBar;

    /**
     * <p>
     * The TextView showing the song title.
     * </p>
     */
    private TextView trackTitleText;

    /**
     * <p>
     * The currently displayed status message.
     * </p>
     */
    private String statusText;

    /**
     * <p>
     * The play button.
     * </p>
     */
    private ImageButton playButton;

    /**
     * <p>
     * The pause button.
     * </p>
     */
    private ImageButton pauseButton;

    /**
     * <p>
     * The color of the playback controls.
     * </p>
     */
    private int normalColor = -536870913;

    /**
     * <p>
     * The color of the shuffle and repeat indicators when they are off.
     * </p>
     */
    private int activeColor = -536870913;

    /**
     * <p>
     * The toolbar color.
     * </p>
     */
    private int toolbarColor;

    /**
     * <p>
     * True if this activity is bound to an instance of AudioService, otherwise false.
     * </p>
     */
    private boolean playbackBound = false;

    /**
     * <p>
     * True if this activity is binding to an instance of AudioService (used to prevent multiple binding).
     * </p>
     */
    private boolean playbackStarting = false;

    /**
     * <p>
     * The audio player service object.
     * </p>
     */
    private AudioService audioService;

    /**
     * <p>
     * The task that loads track metadata.
     * </p>
     */
    TrackInfoTask pendingTask;

    /**
     * <p>
     * Saved audio source item used in dialog display.
     * </p>
     */
    AudioItem pendingItem;

    /**
     * <p>
     * The theme ID used for the app's display name.
     * </p>
     */
    int themeId = -1;

    /**
     * <p>
     * The type of system sound waiting for a permission before it can be saved, or -1 if there is none.
     * </p>
     */
    private int pendingPermissionType = -1;

    /**
     * <p>
     * Index of the track to save as a ringtone or other system sound.
     * </p>
     *
     * @see #checkPermissionAndSave(int, int)
     */
    private int pendingPermissionTrack = -1;

    /**
     * <p>
     * The HTML from the last known track info that was a Group 7 error.
     * </p>
     */
    volatile String lastBad7Html;

    /**
     * <p>
     * True while the track info dialog is showing.
     * </p>
     */
    boolean showingTrackInfo;

    /**
     * <p>
     * The current audio source, containing a list of tracks or stations to play.
     * </p>
     */
    private Playlist playlist;

    /**
     * <p>
     * True if the playlist is expandable, otherwise false.
     * </p>
     *
     * @see #onRestart()
     * @see #onStop()
     */
    private boolean playlistExpandable;

    /**
     * <p>
     * True if the first track should be played once the playlist is shown.
     * </p>
     */
    private boolean reloadPending;

    /**
     * <p>
     * True while the activity is retaining its instance for a configuration change.
     * </p>
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * <p>
     * The refresh action item.
     * </p>
     */
    private MenuItem refreshItem;

    /**
     * <p>
     * True if progress has been requested for the refresh action item before the item was available.
     * </p>
     */
    private boolean refreshProgressStarted;

    /**
     * <p>
     * True if the options menu includes the refresh action, otherwise false.
     * </p>
     */
    private boolean refreshActionReady;

    /**
     * <p>
     * Makes the current time text blink.
     * </p>
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * <p>
     * Posts UI work to the main thread.
     * </p>
     */
    private final Handler handler = new Handler();

    /**
     * <p>
     * True if the current time text is about to be shown; false if it is about to be hidden.
     * This is used solely for a blinking effect.
     * </p>
     */
    private boolean blinkVisible = false;

    /**
     * <p>
     * Receives intent broadcasts from the currently running playback service.
     * </p>
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * <p>
     * Takes broadcasts from the {@link SetRingtoneService}.
     * </p>
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * <p>
     * Receives intents from the Playlist Manager after it has loaded, saved or expanded the playlist.
     * </p>
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * <p>
     * A view showing the display for track info.
     * </p>
     */
    private View trackInfoView;

    /**
     * <p>
     * The position within the scrolling area of track info.
     * </p>
     */
    int trackInfoScrollY;

    /**
     * <p>
     * Title of the current track on display.
     * </p>
     */
    String trackInfoTitle;

    /**
     * <p>
     * Album name of the current track on display.
     * </p>
     */
    String trackInfoAlbum;

    /**
     * <p>
     * Artist name of the current track on display.
     * </p>
     */
    String trackInfoArtist;

    /**
     * <p>
     * Year of the current track on display.
     * </p>
     */
    String trackInfoYear;

    /**
     * <p>
     * Shoutcast status of the current track on display.
     * </p>
     */
    String trackInfoShoutcast;

    /**
     * <p>
     * Description of the current track on display.
     * </p>
     */
    String trackInfoDescription;

    /**
     * <p>
     * The player type specified in preferences.
     * </p>
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * <p>
     * For Toast messages that appear while the activity is open or in the background.
     * </p>
     */
    private Toast toast = null;

    /**
     * <p>
     * True if the context menu offers saving as a ringtone.
     * </p>
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * <p>
     * True if the context menu offers saving as a notification sound.
     * </p>
     */
    private boolean notificationMenuEnabled = true;

    /**
     * <p>
     * True if the context menu offers saving as an alarm sound.
     * </p>
     */
    private boolean alarmMenuEnabled = true;

    /**
     * <p>
     * True if the context menu offers sharing.
     * </p>
     */
    private boolean shareMenuEnabled = true;

    /**
     * <p>
     * True if the share action is shown in the toolbar.
     * </p>
     */
    private boolean shareActionEnabled = true;

    private static boolean firstLaunch = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static final int RQS_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * <p>
     * The display's rotation when the activity was created.
     * </p>
     */
    private int displayRotation = -1;

    /**
     * <p>
     * Event name for use in analytics.
     * </p>
     */
    private static String getEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * <p>
     * Capture all information from an audio service broadcast.
     * </p>
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts from a service that is playing some other playlist are ignored, so this
            // screen never shows another playlist's state.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or names no state. The service is
                // expected to always send a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // While preparing, the time stops blinking and the bar resets to 0:00 until
                    // the position is known.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeText != null) {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:

                        // The service is playing the current stream
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeText != null) {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:

                        // Reset the progress bar and empty the displayed song title
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeText != null) {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }

                        // On stop, the title is cleared unless it already shows the "no track"
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Update the active row
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {

                // Update the progress bar display
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text falls back to "no track". While stopped, other text is
                // blanked so a finished title does not linger.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {

                    // The track is not playing so don't show the now playing text
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }

        }

    }

    /**
     * <p>
     * Synchronize the cache entries with the playlist and the playback service.
     * </p>
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * <p>
         * The activity needed by this task.
         * </p>
         */
        Audio338551 activity;

        /**
         * Runs off the main thread. It brings each playlist item's cache entry into line with the
         * files on disk and the playback service, and returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheAltered = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean canKeepCache = NetworkState.isCacheAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();

                // Validate the cache items
                if (activity.audioService != null) {

                    // Validate downloads even while playing
                    boolean sameSource = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (sameSource) {
                        current = activity.audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(current);

                        if (activity.cacheService.hasItem(uri)) {

                            // Get the cache entry
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {

                                // Check if the downloaded file exists as it should
                                boolean fileExists = canKeepCache &&
                                                     activity.cacheService != null &&
                                                     uri != null &&
                                                     uri.length() > 0 &&
                                                     new File(activity.cacheService.getFilePath(uri)).exists();

                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    cacheAltered = true;
                                }
                            }

                            CacheItem.CacheState currentState = cacheItem.state;
                            // Queued downloads start only when the network allows it, and never
                            // for live streams.
                            if (canDownload && currentState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {

                                    // Signal the download to start
                                    activity.cacheService.startDownload(item.uri, false, false);
                                }
                            }
                            else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {

                                // Only the current item may be active
                                if (!sameSource || !isCurrent) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheAltered = true;
                                }
                            }
                        }

                        // Mirror the service's state on the current item
                        if (sameSource && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setStatus(
                                    uri,
                                    activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                cacheAltered = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                cacheAltered = true;
                            }
                        }
                    }
                }
                else {

                    // No service
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.cacheService.hasItem(uri)) {

                            // Get the cache entry
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {

                                // Check if the downloaded file exists as it should
                                boolean fileExists = canKeepCache &&
                                                     activity.cacheService != null &&
                                                     uri != null &&
                                                     uri.length() > 0 &&
                                                     new File(activity.cacheService.getFilePath(uri)).exists();

                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    cacheAltered = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // True tells onPostExecute to redraw the list.
            return new Boolean(cacheAltered);
        }


        @Override
        protected final void onCancelled() {

        }


        @Override
        protected final void onPostExecute(Object result) {
            final Boolean newLine = (Boolean)result;
            // A cancelled task leaves the list alone even if entries changed.
            if (!isCancelled()) {
                if (newLine) {

                    // At least one cache item has changed
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    /**
     * <p>
     * The cache synchronization task.
     * </p>
     */
    private CacheSyncTask syncTask;

    /**
     * <p>
     * Receives audio cache service broadcasts.
     * </p>
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * <p>
     * Receives Set Ringtone broadcasts.
     * </p>
     */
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

    final class ShowTrackDialogTask implements Runnable {

        final AudioItem item;

        final Audio338551 activity;


        ShowTrackDialogTask(Audio338551 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }


        /**
         * The progress dialog (3) is replaced by the info dialog (2). The URI is then checked
         * against lastBad7Html.
         */
        public final void run() {
            activity.removeDialog(3);
            activity.showDialog(2);
            activity.isNewHtml(item.uri);
        }
    }

    final class TrackInfoErrorTask implements Runnable {

        final Audio338551 activity;


        TrackInfoErrorTask(Audio338551 activity) {
            this.activity = activity;
        }


        public final void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * <p>
     * Set the shuffle mode in the playlists, the indicator and the preferences.
     * </p>
     *
     * @param newMode One of the {@link Playlist.ShuffleMode} values.
     * @param toastText Text to show in a toast, or null for none.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {

        // The activity's playlist is reshuffled on every switch to SHUFFLE.
        if (playlist != null) {

            // Save the new mode in the playlist and shuffle it if required.
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {

                // Shuffle the service playlist unless it was already shuffled as the activity's playlist
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                // The mode is stored by enum name. getShuffleMode reads it back with valueOf, so
                // renaming an enum constant breaks saved preferences.
                prefsEdit.putString("PLAYLIST_MODE", newMode.name());
                prefsEdit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * <p>
     * See {@link #setShuffleMode(Playlist.ShuffleMode, String)}.
     * </p>
     *
     * @param mode One of the {@link Playlist.RepeatMode} values.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {

            // Change the repeat indicator button
            int color;
            switch (mode) {

                // Repeat OFF uses activeColor and the repeating modes use normalColor, matching
                // the shuffle indicator.
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;

                // The current song should repeat when it ends
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;

                // All the songs should repeat indefinitely after the last one ends
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * <p>
     * See {@link #setShuffleMode(Playlist.ShuffleMode, String)}.
     * </p>
     *
     * @param newMode One of the {@link Playlist.RepeatMode} values.
     * @param toastText Text to show in a toast, or null for none.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        // Save the new mode in preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", newMode.name());
                prefsEdit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * <p>
     * Progress of the currently playing track.
     * </p>
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int progress = audioService.getPosition();
            // A position of -1 means none is known. The time then shows 0:00.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }
            else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            // Continue updating each second
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * <p>
     * Start loading the saved playlist in the background.
     * </p>
     */
    private void loadPlaylist(long fileAgeMillisecs) {

        // Launch the service to begin loading.
        Intent loadPlaylistIntent = new Intent("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.action.LOAD", null, this, Audio338551_PlaylistManager.class);
        // The same file name is used for load, save and expand, so all three share one file.
        loadPlaylistIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338551_playlist.json");
        loadPlaylistIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAgeMillisecs);
        startService(loadPlaylistIntent);
    }

    /**
     * <p>
     * Hand the given playlist to the playback service.  If the service is playing an equal playlist, its current
     * track is carried over to the given one; if it is playing a different one, the service is left alone.
     * </p>
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();

            // If the service's playlist fully equals this activity's current playlist, the index
            // carry-over is skipped. Only the playback state and the hand-over below apply.
            if (!servicePlaylist.equals(playlist)) {
                // The service is playing a different playlist, so it is left untouched and the new
                // playlist is not handed over.
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // Make sure the two playlists share the same current item.
                int currentIndex = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only if it points at the item the service is
                // actually playing. Otherwise the item is searched for in the new playlist.
                if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem activeItem = audioService.getCurrentItem();
                    if (activeItem != null) {
                        currentIndex = newPlaylist.indexOf(activeItem);
                        if (currentIndex == -1) {

                            // Try with the name being disregarded
                            currentIndex = newPlaylist.indexOfUri(activeItem.uri);
                        }
                    }
                    else {
                        currentIndex = -1;
                    }
                }
                // An index of -1, or one past the end of the new playlist, leaves the new
                // playlist's current index as it is.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // Copy the service's playback state so the rows show the correct playing or paused
            // marker.
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 0;
    }

    /**
     * <p>
     * Capture all information from a playlist manager broadcast.
     * </p>
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before playlist is replaced below, because it compares the service
                // against the old playlist.
                boolean sameSource = audioService != null &&
                                     (audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().isSameAs(playlist));

                // Keep the repeat mode and shuffle mode from the preferences file
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                final Playlist newPlaylist = Audio338551_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Update shuffle mode and repeat mode indicators in the play control bar
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again at once, with the preference modes
                    // applied.
                    savePlaylist();

                    // The service gets the new playlist only if it had none or was playing the old
                    // one.
                    if (sameSource) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            }
            else if ("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // There is no saved playlist, so expand it now
                expandPlaylist();
            }
            else if ("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean sameSource = audioService != null &&
                                     (audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                final Playlist newPlaylist = Audio338551_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameSource) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops even if no pending playlist was available.
                stopRefreshProgress();
            }
            else if ("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeText = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
                if (statusCodeText != null) {
                    // valueOf throws on an unknown status name. Only a null extra is guarded
                    // against.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCodeText);
                    switch (status) {

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expansion error stops the spinner, since only expansion
                            // started it.
                            stopRefreshProgress();
                            break;

                    }
                }
            }

        }

    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {

            // Start the service for the first time or resume it to whatever it's doing.
            if (audioService != null) {

                // Initialize the playlist if possible
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, playback starts at index 0.
                playIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {

            if (audioService != null) {

                // Pause the current track
                Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.stop) {

            if (audioService != null) {

                // Stop the current track
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {

            // Only while the service plays this playlist does "previous" go to it. Otherwise just
            // the local index moves and the rows are redrawn.
            if (isPlayingPlaylist()) {

                // Use the audio service
                Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(previousIntent);
            }
            else if (playlist != null) {

                // Directly manipulate the index because the service isn't playing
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

            if (isPlayingPlaylist()) {

                // Use the audio service while it is playing this activity's playlist
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {

                // Directly manipulate the index because the service isn't playing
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

            // Turn shuffle mode on or off
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {

            Playlist.RepeatMode repeat = getRepeatMode();

            // Cycle through repeat modes
            switch (repeat) {

                // All the songs repeat indefinitely
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                // The current track repeats indefinitely
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        setToolbarTitle(R.string.Audio338551_activity_title);

        // Inflate the control bar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With no inflated id given, the inflated control bar keeps the id from its own
            // layout, which onToolbarSwatchReady looks up as R.id.music_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Connect the playback control buttons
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

        ImageButton button;

        // Skip to previous, next, etc.
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Other indicators and buttons
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default theme is looked up only once. It is used later to get the app display name
        // for share text.
        if (themeId == -1) {
            themeId = AppUtils.getAppIndex(this);
        }

        // True if track info is showing or being fetched
        boolean mustScan;

        // Restoring after recreation brings back the track info dialog state, the status text and
        // the refresh action flags.
        if (instance != null) {

            // mustScan is true if the info dialog was open or a metadata fetch was in progress
            // when the state was saved.
            mustScan = instance.getBoolean("ShowingTrackInfo");
            showingTrackInfo = mustScan;

            lastBad7Html = instance.getString("LastBad7Html");
            pendingItem = (AudioItem)instance.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                mustScan = true;
            }

            // Track info attributes to be used in the track info dialog display
            trackInfoTitle = instance.getString("TrackInfoTitle");
            trackInfoAlbum = instance.getString("TrackInfoAlbum");
            trackInfoArtist = instance.getString("TrackInfoArtist");
            trackInfoYear = instance.getString("TrackInfoYear");
            trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
            trackInfoDescription = instance.getString("TrackInfoDescription");
            trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);

            statusText = instance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressStarted = instance.getBoolean("StartProgressWhenActionReady");
            refreshActionReady = instance.getBoolean("NeedRefreshAction");
            playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
        }
        else {
            mustScan = false;
        }

        reloadPending = false;

        // Unless the manager is already loading, an expandable playlist goes through the playlist
        // manager. A fixed one is built right away from the resource arrays.
        if (!Audio338551_PlaylistManager.isLoading(this)) {

            // The playlist manager is not loading or expanding yet
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio338551_track_types, R.array.Audio338551_track_files);

            if (playlistExpandable) {

                // The playlist folder is expandable, so load it through the playlist manager
                refreshActionReady = true;

                // Normally a saved playlist up to 86400000 ms (24 hours) old is accepted. While
                // track info is being restored, a max age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !mustScan ? 86400000L : 0L);
            }
            else {

                // Build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This asset folder must match the one in expandPlaylist so both build paths
                // open the same track files.
                expander.folder = "Audio338551/playlist_711100_617121_338551";
                Playlist.PlaylistExpander tracks = expander.withResources(
                        this,
                        R.array.Audio338551_track_files,
                        R.array.Audio338551_track_titles,
                        R.array.Audio338551_track_descriptions,
                        R.array.Audio338551_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else {

            // The playlist manager is already loading or expanding
            if (instance == null) {
                // Only on a fresh start. After recreation these flags were already restored from
                // the bundle above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio338551_track_types, R.array.Audio338551_track_files);
                refreshActionReady = playlistExpandable;
            }

            // An expansion still running in the manager keeps its spinner. startRefreshProgress
            // defers it if the menu item does not exist yet.
            if (Audio338551_PlaylistManager.isExpanding(this)) {

                // Start spinning
                startRefreshProgress();
            }

        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad that will appear at the bottom of the content
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no title color is known yet, so the toolbar theme's primary color is used for
        // the controls.
        applyThemeColor(-1);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        if (shareActionEnabled) {
            MenuItem shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            optionsMenu.removeItem(R.id.share);
        }

        // Keep the refresh action only if the playlist can be refreshed
        if (refreshActionReady) {
            refreshItem = optionsMenu.findItem(R.id.refresh);

            // Start the progress that was requested before the item existed
            if (refreshProgressStarted) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        // The refresh item stays only when the playlist can be refreshed. A spinner asked for
        // before the menu existed is started now.
        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                    setTitle(R.string.Audio338551_activity_title).
                    setView(trackInfoView).
                    setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog by button or by cancel clears the flag, so a
                            // recreated activity does not reopen it.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog stops the running metadata task and
                            // drops the item, so no late result opens the info dialog.
                            if (pendingTask != null) {

                                // Stop the task
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;

                                // Get rid of the dialog
                                removeDialog(3);
                            }
                        }
                    }
                );

                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // A fetch still running is cancelled here so it does not call back into a destroyed
        // activity.
        if (pendingTask != null) {

            // Stop the task
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                {
                    // The list position is saved before refreshing, so refreshPlaylistView can
                    // scroll back to it.
                    savePlaybackPosition();

                    // Trigger the playlist refresh
                    expandPlaylist();

                    String event = getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.repeat_mode_all:

                // All the songs repeat indefinitely
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:

                // The current track repeats indefinitely
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.share:
                {
                    // Send a music-playing message to any other apps that accept it

                    String contentText = "";
                    // Share text is taken from the service's current track if it has one,
                    // otherwise from the playlist's current item, and finally falls back to the
                    // app name.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                contentText = getString(R.string.listening_to, title);
                            }
                        }

                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null) {
                            if (item2.isRemote()) {
                                if (contentText.length() > 0) {
                                    contentText = contentText + " ";
                                }
                                contentText = contentText + item2.uri;
                            }
                        }
                    }
                    else if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem item2 = playlist.getCurrentItem();
                            contentText = formatNowPlaying(item2);
                        }
                    }

                    // Show the app name as last resort
                    if (contentText.length() == 0) {
                        contentText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, contentText);
                    startActivity(shareIntent);
                }
                break;

            // handled stays false after changing the mode, so the base class also sees the
            // selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {

                    // Stop the current track
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;

    }

    @Override
    protected final void onPause() {
        super.onPause();

        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Show information about the track
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView;

            String title = trackInfoTitle;
            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or missing title shows a placeholder string instead of a blank line.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }

            String artist = trackInfoArtist;
            View stub0 = trackInfoView.findViewById(R.id.artist_heading);
            View stub1 = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional field hides its heading, divider line and text together when empty, so
            // no orphan headings remain.
            if (artist != null && artist.length() > 0) {
                if (stub0 != null) { stub0.setVisibility(View.VISIBLE); }
                if (stub1 != null) { stub1.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(artist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (stub0 != null) { stub0.setVisibility(View.GONE); }
                if (stub1 != null) { stub1.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            String album = trackInfoAlbum;
            stub0 = trackInfoView.findViewById(R.id.album_heading);
            stub1 = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (album != null && album.length() > 0) {
                if (stub0 != null) { stub0.setVisibility(View.VISIBLE); }
                if (stub1 != null) { stub1.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(album);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (stub0 != null) { stub0.setVisibility(View.GONE); }
                if (stub1 != null) { stub1.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            String year = trackInfoYear;
            stub0 = trackInfoView.findViewById(R.id.year_heading);
            stub1 = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (year != null && year.length() > 0) {
                if (stub0 != null) { stub0.setVisibility(View.VISIBLE); }
                if (stub1 != null) { stub1.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(year);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (stub0 != null) { stub0.setVisibility(View.GONE); }
                if (stub1 != null) { stub1.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            String stationData = trackInfoShoutcast;
            stub0 = trackInfoView.findViewById(R.id.shoutcast_heading);
            stub1 = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (stationData != null && stationData.length() > 0) {
                if (stub0 != null) { stub0.setVisibility(View.VISIBLE); }
                if (stub1 != null) { stub1.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(stationData);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (stub0 != null) { stub0.setVisibility(View.GONE); }
                if (stub1 != null) { stub1.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }

            String description = trackInfoDescription;
            stub0 = trackInfoView.findViewById(R.id.description_heading);
            stub1 = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (description != null && description.length() > 0) {
                if (stub0 != null) { stub0.setVisibility(View.VISIBLE); }
                if (stub1 != null) { stub1.setVisibility(View.VISIBLE); }
                if (textView != null) {
                    textView.setText(description);
                    textView.setVisibility(View.VISIBLE);

                    // If there was a previously saved scroll position, show it now
                    ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        final ScrollView scrollView2 = scrollView;

                        // Scrolling is posted so it runs after the ScrollView has laid out the new
                        // text. Scrolling before layout would be clamped to 0.
                        scrollView.post(
                            new Runnable() {
                                public final void run() {
                                    scrollView2.scrollTo(0, trackInfoScrollY);
                                }
                            }
                        );
                    }
                }
            }
            else {
                if (stub0 != null) { stub0.setVisibility(View.GONE); }
                if (stub1 != null) { stub1.setVisibility(View.GONE); }
                if (textView != null) { textView.setVisibility(View.GONE); }
            }
        }
        else if (id == 3) {

            // Start the task that gets the track info
            final AudioItem item = pendingItem;
            // With no pending item there is nothing to fetch. Removing the progress dialog is
            // posted rather than done here, because this runs while the dialog is being prepared.
            if (item == null) {
                if (handler != null) {
                    handler.post(new com.brametia.scaryringtonestodays.TrackInfoErrorTask(this));
                }
                return;
            }

            if (item.type.isLive()) {

                // For a live stream whose URI matches the last recorded group 7 failure, skip
                // fetching and show only what is already known.
                if (!isNewHtml(item.uri)) {

                    // Skip the getting track info phase and show what is known
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                // pendingItem and pendingTask are both set before the task starts. The progress
                // dialog's cancel listener and onDestroy rely on pendingTask to stop it.
                pendingItem = item;
                ItemActionListener listener = new ItemActionListener(this, item);

                MetadataTask metadataTask = new MetadataTask(listener);
                pendingTask = metadataTask;
                metadataTask.execute(new String[] { item.uri });
            }
            else {
                pendingItem = item;
                TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, item);

                // Assets must be opened as assets
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {

                        // Find the asset's descriptor for the desired file name.
                        String fileName = item.uri;
                        String assetsFolder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is put in front of the asset name. For
                        // example, folder "sounds" and uri "howl.mp3" give "sounds/howl.mp3".
                        if (assetsFolder != null && !"".equals(assetsFolder)) {
                            fileName = assetsFolder + "/" + fileName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(fileName);

                        assetTask.execute(new AssetFileDescriptor[] { afd });
                    }
                    catch (IOException ex) {

                        ex.printStackTrace();

                        // When the asset cannot be opened, nothing is pending any more. A posted
                        // task swaps the progress dialog for the info dialog with what is already
                        // known.
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new com.brametia.scaryringtonestodays.ShowTrackDialogTask(this, item));
                        }
                    }
                }
                else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                item = submenu.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Obtain the ID, which is the index in the playlist
        final int itemId = item.getItemId();
        // An item id of -1 cannot be a playlist index, so it is left to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action and the item id is the playlist index of the row. Groups 1
        // to 4 and 6 match the menu.add calls in onCreateItemContextMenu.
        switch (item.getGroupId()) {

            case 1:

                // Save as a ringtone
                if (ringtoneMenuEnabled) {
                    // Saving a system sound needs the write-settings grant first. Without it, the
                    // user is sent through requestWriteSettingsPermission, which resumes the save
                    // in onActivityResult.
                    if (canWriteSettings()) {
                        checkPermissionAndSave(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                // The event is consumed even when this menu option is turned off, so the base
                // class never sees it.
                return true;

            case 2:

                // Save as a notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSave(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;

            case 3:

                // Save as an alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSave(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;

            case 4:

                // Share the selected track
                if (shareMenuEnabled) {
                    String contentText;

                    Intent shareIntent = null;
                    if (playlist != null) {
                        // The index may be out of range or point at an empty slot. getItem
                        // returning null is reported to the user instead of sharing nothing.
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            contentText = formatNowPlaying(currentItem);
                            if (contentText.length() == 0) {
                                contentText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, contentText);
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
                        return true;
                    }
                }
                return true;

            case 6:

                // Show descriptive metadata about the selected track
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null) {
                        currentItem.type.isLive();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for that dialog reads it to choose which metadata task to start.
                        pendingItem = currentItem;
                        showDialog(3);
                    }
                }
                return true;

            case 11:

                // Download the selected item and play it
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    // Only downloadable, non-live items are downloaded. Live streams have no fixed
                    // file to keep.
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLive()) {
                        // With a bound cache service, the call goes straight to it. Otherwise an
                        // intent starts the service, and the autoplay flag is carried as an extra
                        // instead.
                        if (cacheService != null) {
                            cacheService.startDownload(currentItem.uri, false, true);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", currentItem.uri);
                            downloadIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:

                // Download the selected item
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(currentItem.uri, false, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", currentItem.uri);
                            downloadIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case 13:

                // Stop downloading the file
                if (playlist != null && cacheService != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }
                return true;

            case 14:
            case 15:

                // Play the selected audio file
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:

                // Pause playback of the selected audio file
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case 17:

                // Stop playback of the selected audio file
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            case 18:

                // Reset the selected audio file
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // If the service holds this playlist and this item is current, it also seeks to 0.
                    // In every case the cached size for the item's URI is reset to 0.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // Refresh the rows only if something was reset, since the row display depends
                    // on cache state.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:

                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(currentItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", currentItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onItemClick(int currentId) {

        // Negative ids are not playlist positions.
        if (currentId < 0) {
            return;
        }

        // Start playing the track at this index
        playTrackAt(currentId);

        String event = getEventName();
        String category = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // No menu is built for an index outside the playlist.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // Set the menu's heading as the track title
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Show descriptive metadata about the selected track
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {

            // Show a generic title
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones are only offered on devices with a phone
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio338551_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
     * <p>
     * Play the track at the given index through the playback service.
     * </p>
     *
     * @param trackIndex The index of the track to play.
     */
    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The track comes from the adapter. Without an adapter, or if the index gives no item,
        // nothing is played, though the playlist index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem selected = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (selected == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // Control playback
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoPlay(false);

        // Send the intent to the service with the track index
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);

        // Clearing the view makes the next updateSeekBar fetch and show the new track's title.
        trackTitleText = null;

        // If not yet bound, bind with the play intent. playbackStarting keeps onStart from binding
        // a second time.
        if (playbackBound) {
            updateSeekBar();
        }
        else {
            playbackStarting = true;
            bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {

        // Request codes here are the save types from checkPermissionAndSave: 1 ringtone, 2
        // notification, 3 alarm. Code 3 becomes ringtone type 4.
        switch (requestCode) {

            case 1:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 1);
                }
                break;

            case 2:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 2);
                }
                break;

            case 3:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // The pending save is cleared after every result, whether granted, denied, or for an
        // unrelated request code passed to super.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected final void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed on return: expanded again if it was last expanded,
        // or reloaded if saved (24 hour max age).
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio338551_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected final void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a retained configuration change. onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // last stored trackInfoScrollY stays unsaved.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressStarted);
        outState.putBoolean("NeedRefreshAction", refreshActionReady);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected final void onStart() {
        super.onStart();

        // Determine the type of player from the preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind only once. The flag covers the time between bindService and onServiceConnected.
        if (!playbackBound && !playbackStarting) {
            playbackStarting = true;

            Intent startServiceIntent = new Intent("com.brametia.scaryringtonestodays.audio.action.START", null, this, AudioService.class);
            // Receivers are created and registered only when absent, so a repeated onStart cannot
            // register twice. onStop unregisters them and clears the fields.
            startServiceIntent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Broadcasts coming from the playback service
        if (audioServiceReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
            intent_filter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent_filter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
            intent_filter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
            intent_filter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intent_filter);
            }
        }

        // Broadcasts coming from the Set Ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            intent_filter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intent_filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent_filter.addAction("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent_filter.addAction("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent_filter.addAction("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent_filter.addAction("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intent_filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it
        boolean savePlaylistFile = playlistExpandable && !Audio338551_PlaylistManager.isSaving(this);
        if (savePlaylistFile) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Reset both flags so the next onStart binds again.
        if (playbackBound) {
            unbindService(playbackConnection);
            playbackBound = false;
            playbackStarting = false;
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

        // The blink timer would keep ticking on this stopped screen. onServiceConnected starts it
        // again after the rebind in onStart if the service is still paused.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeText != null) {
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }

        // Cached views are dropped and looked up again after restart.
        trackTitleText = null;
        seekBar = null;

        // Stop the refresh progress.
        stopRefreshProgress();
    }

    @Override
    protected final void onUserLeaveHint() {
    }

    @Override
    protected final void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * <p>
     * Update the SeekBar to reflect current info about the playback service.
     * </p>
     */
    private void updateSeekBar() {
        // The bar is looked up again each time, because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // With no service, or one playing another playlist, the bar is disabled so dragging cannot
        // seek someone else's track.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);
        if (!audioService.hasTrack()) {
            seekBar.setProgress(0);
        }
        else {
            // The maximum is the track's duration, so progress and seekTo use the same unit as
            // getPosition.
            seekBar.setMax(audioService.getDuration());
            // A null title view means the title needs refreshing, for example right after
            // playTrackAt.
            if (trackTitleText == null) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            int progress = audioService.getPosition();

            if (progress != -1) {
                seekBar.setProgress(progress);
                String timeText = TimeFormatter.format(progress);
                setCurrentTimeText(timeText);
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                String timeText = TimeFormatter.format(duration);
                setTotalTimeText(timeText);
            }
            else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. Progress set by code also calls this listener and must not
                // seek.
                if (fromUser && audioService != null) {

                    // Seek to the new position when the user moves the bar
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // audioService is not null here, since both null paths returned above.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * <p>
     * Show either the Play button or the Pause button.
     * </p>
     *
     * @param playing True if the service is playing; false if it is paused or stopped.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Hide the Play button when playing this playlist, or vice versa
        boolean isPlaying = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }

        }

    }

    /**
     * <p>
     * True if the playback service is using this activity's playlist.
     * </p>
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * <p>
     * Save the activity's playlist through the playlist manager.
     * </p>
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.action.SAVE", null, this, Audio338551_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338551_playlist.json");
        // The playlist is passed through setCurrentPlaylist, not the intent. Only the file name
        // travels as an extra.
        Audio338551_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);

    }

    /**
     * <p>
     * Save the selected track as a system sound once the storage permission is granted, asking for it if needed.
     * </p>
     *
     * @param saveType 1 for a ringtone, 2 for a notification sound, 3 for an alarm sound.
     * @param trackIndex The track index that starts at 0 for the first track.
     */
    private void checkPermissionAndSave(final int saveType, final int trackIndex) {

        // Store the save type and track before any dialog or permission request, because the
        // answer arrives later in a separate callback that reads these two fields.
        this.pendingPermissionType = saveType;
        this.pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain the issue
                showMessageDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                           switch (which) {
                               case DialogInterface.BUTTON_POSITIVE:

                                   // Request the permission
                                   ActivityCompat.requestPermissions(
                                       Audio338551.this,
                                       new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                       pendingPermissionType);
                                   break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:

                                    // Cancel the save
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                           }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {

                            // Cancel the save
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            }

            else {

                // Request the permission; the save type is the request code
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    saveType);
            }
        }

        else {

            // The permission is already held, so save at once. Save type 3 (alarm) maps to
            // ringtone type 4, not 3, because setRingtone and getRingtoneTypeName only accept 1, 2
            // and 4.
            switch (saveType) {

                case 1:

                    // Save the selected track as a ringtone
                    setRingtone(trackIndex, 1);
                    break;

                case 2:

                    // Save the selected track as a notification sound
                    setRingtone(trackIndex, 2);
                    break;

                case 3:

                    // Save the selected track as an alarm sound
                    setRingtone(trackIndex, 4);
                    break;
            }

            // Clear the pending save once it has been handed to setRingtone, so onActivityResult
            // cannot repeat it.
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * <p>
     * Stop the refresh progress.
     * </p>
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressStarted = false;
    }

    /**
     * <p>
     * Start the refresh progress, or remember to start it once the refresh item exists.
     * </p>
     */
    private void startRefreshProgress() {
        // With no menu item yet, the request is remembered in refreshProgressStarted and carried
        // out by onCreateOptionsMenu.
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else {
            pending = true;
        }
        refreshProgressStarted = pending;
    }

    @Override
    protected final void onToolbarSwatchReady(int mainColor, int titleColor) {

        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout backing = (LinearLayout)findViewById(R.id.music_controls);
            if (backing != null) {
                backing.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleColor);
    }

    private void applyThemeColor(int titleColor) {

        // Use the given color for the playback controls, or the toolbar theme's primary text color if there is none
        if (titleColor == -1) {
            // With no title color given, the toolbar theme's primary text color is used if such a
            // theme exists. Otherwise normalColor keeps its earlier value.
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                normalColor = titleColor;
            }
        }
        else {
            normalColor = titleColor;
        }
        activeColor = normalColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // The shuffle and repeat indicators get normalColor dimmed by the toolbar theme's
            // disabled alpha.
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), normalColor);
        }

        ImageView b;

        b = (ImageView)findViewById(R.id.play);
        if (b != null) {
            b.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView)findViewById(R.id.pause);
        if (b != null) {
            b.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        b = (ImageView)findViewById(R.id.prev);
        if (b != null) {
            b.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        b = (ImageView)findViewById(R.id.next);
        if (b != null) {
            b.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        b = (ImageView)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        b = (ImageView)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
    }

    /**
     * Builds share text. For example, title "Howl", album "Night" and year "1999" give "Howl
     * (Night, 1999)", with the URI added when the item shows it, all wrapped in the listening_to
     * string.
     */
    private String formatNowPlaying(AudioItem item) {

        String contentText = "";

        // Format the track into a message to be sent elsewhere
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    contentText = title + " (";
                    if (hasAlbum) {
                        contentText = contentText + album;
                        if (hasArtist) {
                            contentText = contentText + ", " + artist;
                        }
                        if (hasYear) {
                            contentText = contentText + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        contentText = contentText + artist;
                        if (hasYear) {
                            contentText = contentText + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        contentText = contentText + year;
                    }

                    contentText = contentText + ")";
                }
                else {
                    contentText = title;
                }

                if (item.isRemote()) {
                    if (contentText.length() > 0) {
                        contentText = contentText + " ";
                    }
                    contentText = contentText + item.uri;
                }
            }
            else {
                // With no title, only the URI is used.
                String address = item.uri;
                if (address != null && address.length() > 0) {
                    contentText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, contentText);
    }

    private boolean canWriteSettings() {

        // From Marshmallow on, writing settings needs a separate permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void requestWriteSettingsPermission(final int type, final int index) {

        // If the user clicks okay, open the system page where the permission can be given.

        pendingPermissionType = type;
        pendingPermissionTrack = index;

        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings page is scoped to this app's own package through a
                                // "package:" URI.
                                intent.setData(Uri.parse("package:" + "com.brametia.scaryringtonestodays"));
                                startActivityForResult(intent, RQS_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel the save
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the save
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * <p>
     * Continue a pending save once the write settings permission was given.
     * </p>
     *
     * @param requestCode   The request code.
     * @param resultCode    The result as provided.
     * @param data          The data as provided.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled here. The user comes back from the system
        // settings page, so the permission is checked again rather than taken from resultCode.
        switch (requestCode) {
            case RQS_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {

                    // Continue writing the file
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        // The storage permission is checked next, so one save may pass through two
                        // separate permission steps.
                        checkPermissionAndSave(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {

                    // Stop writing the file
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        // super is always called, including for the request code handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showMessageDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(R.string.confirm_ok_button, listener).
            setNegativeButton(R.string.confirm_cancel_button, listener).
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    /**
     * <p>
     * Show the track's metadata in the track info dialog.
     * </p>
     *
     * @param item The audio source track
     * @param metadata The metadata from the stream, or null to display what's known
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task has finished, so nothing is pending. The dialog work is posted to the main
        // thread through the handler.
        pendingTask = null;
        pendingItem = null;

        final Audio338551 activity = this;
        if (activity.handler != null) {
            activity.handler.post(new Runnable() {
                public final void run() {
                    activity.removeDialog(3);

                    final CharSequence station;
                    // The empty metadata is checked by identity, so only the shared empty instance
                    // counts as having no stream data.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle  = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Any status other than 0 counts as online.
                        int resource = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        station =
                            getString(resource) + lineSeparator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        station = "";
                    }

                    trackInfoShoutcast = station.toString();
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    activity.showDialog(2);

                    activity.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for null, and for the URI of the last group 7 failure.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brametia.scaryringtonestodays.AudioActivity", 0);
    }

    /**
     * <p>
     * Show a short Toast message, reusing the same Toast object.
     * </p>
     *
     * @param messageText The text to display.  Nothing appears if there isn't one or it is empty.
     */
    private void showToast(String messageText) {

        if (messageText != null && messageText.length() > 0) {
            if (toast == null) {
                // One Toast is reused so a new message replaces the previous one instead of
                // queuing behind it.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * <p>
     * Set the status text that appears in the control bar.
     * </p>
     *
     * @param st The status text to show.
     */
    private void setTrackTitle(String st) {
        // The text is stored even if the view is missing, so onSaveInstanceState keeps it.
        statusText = st;
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(st);
        }
    }

    /**
     * <p>
     * Ask the playlist manager to expand the playlist and show the refresh progress.
     * </p>
     */
    private void expandPlaylist() {

        Intent expandPlaylistIntent = new Intent("com.brametia.scaryringtonestodays.Audio338551.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio338551_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio338551/playlist_711100_617121_338551";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The current playlist must be set before the service starts, because the manager takes it
        // from there.
        Audio338551_PlaylistManager.setCurrentPlaylist(expander.build());

        // The string arrays that describe the tracks
        expandPlaylistIntent.putExtra(
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio338551_track_files);

        expandPlaylistIntent.putExtra(
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio338551_track_titles);

        expandPlaylistIntent.putExtra(
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio338551_track_descriptions);

        expandPlaylistIntent.putExtra(
            "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio338551_track_types);

        expandPlaylistIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338551_playlist.json");
        // The manager saves the playlist right after expanding, so no separate save request is
        // needed.
        expandPlaylistIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        startRefreshProgress();
    }

    /**
     * <p>
     * Show the playlist for this activity.
     * </p>
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio338551);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scroll back to the saved first visible row, 0 by default.
            int currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }

        // Play the first track if a reload is pending and the service is free for it
        if (reloadPending) {
            if (playlist != null && audioService != null) {
                boolean sameAs = playlist.isSameAs(audioService.getPlaylist());

                // A pending reload plays track 0 only if the service is stopped, or paused on
                // another playlist. It never interrupts this playlist's paused track.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
                    playTrackAt(0);
                }

                // The reload flag is cleared only once a service and playlist existed to check it
                // against.
                reloadPending = false;
            }
        }

    }

    /**
     * <p>
     * Retrieve the shuffle mode from the preferences.
     * </p>
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws on an unknown stored name. The later fallbacks apply only when there
            // are no preferences at all.
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * <p>
     * Retrieve the repeat mode from the preferences.
     * </p>
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * <p>
     * Save the list position and the playback status.
     * </p>
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0.
            int currentId = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentId == -1) {
                currentId = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentId);

                    if (playlist != null) {
                        // Playback state is stored by enum name and the current index may be -1.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * <p>
     * True if the device has a phone, or if that can't be determined.
     * </p>
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony manager, the device is taken to have a phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // SEQUENTIAL uses activeColor and SHUFFLE uses normalColor, so the two states
                    // look different.
                    color = activeColor;
                    break;

                case SHUFFLE:
                    color = normalColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setCurrentTimeText(String timeValue) {

        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeValue);
        }
    }

    private void setTotalTimeText(String timeValue) {

        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeValue);
        }
    }

    /**
     * <p>
     * Save the track as a system sound through the {@link SetRingtoneService}.
     * </p>
     *
     * @param trackIndex The index of the track, using track numbers that start at 0.
     * @param ringtoneType 1 for a ringtone, 2 for a notification sound, 4 for an alarm sound.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        // Saving a system sound needs mounted external storage. Otherwise the user is told and
        // nothing is sent.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }

        if (item != null) {

            if (item.type.isLive()) {
                Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            }
            else {

                 // Ringtone type 1 is refused on devices without a phone. Notification and alarm
                 // types still go through.
                 if (!hasTelephony() && ringtoneType == 1) {
                     Toast.makeText(this,
                         R.string.unable_to_set_ringtone_on_wifi,
                         Toast.LENGTH_LONG).show();
                 }
                 else {
                    Intent saveRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    saveRingtoneIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
                    saveRingtoneIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    saveRingtoneIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(saveRingtoneIntent);
                 }
            }
        }
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * <p>
     * Retrieve the name of a ringtone type.
     * </p>
     */
    private String getRingtoneTypeName(int type) {
        int resource;
        switch (type) {
            case 1:
                resource = R.string.ringtone;
                break;
            case 2:
                resource = R.string.notification_sound;
                break;
            case 4:
                resource = R.string.alarm_sound;
                break;
            default:
                // Only 1, 2 and 4 are valid. Callers map alarm save type 3 to 4 before calling.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }
}

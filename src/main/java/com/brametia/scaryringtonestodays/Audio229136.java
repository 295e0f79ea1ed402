/*
 * Runs a soundboard screen: a RecyclerView lists a Playlist that is either built straight from
 * resource arrays or loaded and expanded by Audio229136_PlaylistManager. Taps and context-menu
 * picks send intents to a bound AudioService, which does the playing. Broadcast receivers are
 * registered in onStart and unregistered in onStop. They feed back playback position, state and
 * errors, plus playlist load and expand results; those results replace the playlist, resync it
 * with the service and redraw the list. Context-menu actions also set a track as ringtone,
 * notification or alarm sound through SetRingtoneService once write-settings and storage
 * permissions are granted, share now-playing text, manage downloads through AudioCacheService, and
 * open a track-info dialog filled by background tasks. Dialog and info state is written in
 * onSaveInstanceState and read back in onCreate.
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
import android.content.res.AssetFileDescriptor;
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
 * Listens for clicks on the transport buttons and for row clicks and row context menus from
 * PlaylistAdapter. Much of its state (playlist, audioService, the info fields) is shared between
 * lifecycle callbacks, receivers, dialog callbacks and background tasks, so the order in which
 * those callbacks run matters.
 */
public class Audio229136 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Changed only by onToolbarSwatchReady, and only when that callback passes a color other than
     * -1.
     */
    private int toolbarColor;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, or -1 when
     * nothing is pending. It doubles as the runtime-permission request code, and every success,
     * denial or cancel path sets it back to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row the pending ringtone, notification or alarm request applies to, or -1. It is
     * set together with permissionRequestCode and cleared together with it.
     */
    private int pendingTrackIndex = -1;
    private AudioService audioService;
    /**
     * List shown on screen. It can be replaced by the service's own instance when the service
     * binds, or by the manager's result when a load or expand finishes, so references to an older
     * instance become stale.
     */
    private Playlist playlist;
    private PlaylistLoader pendingTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last message written to the track title view. It is saved across recreation so that an error
     * message reappears after rotation.
     */
    private String statusText;
    /**
     * True only when the activity was created without saved state. It is consumed, and set to
     * false, the first time either the service connection or refreshList gets to decide whether
     * track 0 should start.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist comes from the manager's load and expand pipeline rather than being
     * built directly from the resource arrays. onRestart and onStop use it to decide whether to
     * reload or save.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. When it is false, onCreateOptionsMenu removes
     * the item and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * A spinner request that is remembered until a refresh menu item exists to expand.
     * startRefreshAnimation leaves it true when the menu is not built yet, and onCreateOptionsMenu
     * then honours it.
     */
    private boolean progressActive;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause. While it is set,
     * onDestroy and onUserLeaveHint skip stopping playback during a configuration change.
     */
    private boolean retainingConfig;
    /**
     * Whether the track-info dialog (id 2) is open. It is saved so the dialog content can be
     * rebuilt after recreation, and it is cleared when the dialog is closed or cancelled.
     */
    boolean showingTrackInfo;
    private View infoDialogView;
    /**
     * Background task fetching info for pendingItem, or null. Cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Track whose info is being fetched. Saved as a parcelable, so a fetch that is interrupted by
     * recreation marks track info as pending in onCreate.
     */
    AudioItem pendingItem;
    /**
     * String recorded by the metadata task on error codes -1 and -3. isNewBadHtml compares a
     * stream uri against it, so the same live stream is not queried again after such a failure.
     */
    volatile String lastBadHtml;
    /**
     * The info fields (title through scroll position) hold the contents of the track-info dialog.
     * They are filled by the fetch callbacks, rendered in onPrepareDialog, and saved and restored
     * across recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int infoScrollY;
    private int stateFlagA;
    private int stateFlagB;
    /**
     * serviceBound follows the audio connection's callbacks. serviceStarted records that a bind
     * was already requested, so onStart does not bind twice before the connection arrives.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * Index from AppUtils.getAppIndex, resolved once in onCreate while still -1. It names the app
     * in share text when no track text is available.
     */
    int sourceId;
    /**
     * Per-action switches for the context menu. An item is added in onCreateItemContextMenu and
     * acted on in onContextItemSelected only when its flag is true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareIconShown;
    /**
     * One Toast reused by setRepeatMode, so fast repeat-mode taps replace the text instead of
     * stacking toasts.
     */
    private Toast toast;
    private TextView trackTitleView;
    /**
     * Cache reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private AudioCacheService cacheService;
    /**
     * Phase of the blinking time label; flipped on every blink tick.
     */
    private boolean titleBlinkOn;
    private BlinkTimer blinkRunnable;
    /**
     * Created in the constructor. Dialog removal and info-dialog display are posted to it, so they
     * run after the current callback returns.
     */
    private final Handler handler;
    /**
     * Self-rescheduling poll of the playback position. It keeps running only while the service
     * reports that it is playing.
     */
    private Runnable progressUpdater;
    /**
     * Display rotation read in onCreate, or -1. onPause compares the current rotation against it
     * to tell a real pause from a rotation.
     */
    private int displayRotation;
    private static boolean sEnabled;
    /**
     * Created in the static initializer and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker;

    /**
     * Sets the default flags and builds the two service connections and the two Runnables here, so
     * they already exist when onStart binds and when callbacks fire.
     */
    public Audio229136() {
        this.sourceId = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.stateFlagA = -536870913;
        this.stateFlagB = -536870913;

        this.serviceBound = false;
        this.serviceStarted = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = false;
        this.shareIconShown = false;
        this.titleBlinkOn = false;

        this.handler = new Handler();
        this.displayRotation = -1;

        // Connection for the audio service. On connect it reconciles the service's playlist with
        // this screen's list and may start autoplay.
        ServiceConnection audio = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder must be a ServiceBinder; the service itself is taken from its
                // serviceRef.
                audioService = (AudioService) (((ServiceBinder) binder).serviceRef.get());
                serviceBound = true;

                // Nothing is reconciled until a playlist exists. A list that arrives later is
                // handed over by refreshList or by the receiver's syncPlaylist.
                if (playlist != null && audioService != null) {
                    Playlist p = audioService.getPlaylist();

                    // An empty service is given this playlist; one already holding the same playlist
                    // is adopted instead, so the list shows the service's current track.
                    if (p == null || p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // Player type 1 is the value this activity uses every time it hands the
                        // playlist to the service. Autoplay is turned off so that only explicit
                        // play intents start sound.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(p)) {
                        // Adopting the service's instance keeps its current index and playback
                        // state. The adapter is repointed so the rows reflect them.
                        playlist = p;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }

                    if (autoPlayPending) {
                        boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                        // Example: service stopped, so track 0 starts; paused on another playlist,
                        // so track 0 starts; paused on this playlist, or playing, so nothing
                        // starts.
                        if ((audioService.isStopped()) ||
                                (audioService.isPaused() && !isThisPlaylist)) {
                            playTrackAt(0);
                        }

                        // Cleared whether or not a track started, so a later rebind (after onStop
                        // and onStart) does not restart playback.
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag changes. audioService keeps its last reference until onDestroy
                // nulls it.
                serviceBound = false;
            }
        };
        this.audioConnection = audio;
        // Connection for the cache service. On connect it immediately asks the service to load its
        // saved state from the named data file.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) (((ServiceBinder) binder).serviceRef.get());
                cacheBound = true;
                cacheService.requestLoad("Audio229136_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Dropping pendingTask on disconnect means no loader is treated as in progress
                // afterwards.
                pendingTask = null;
            }
        };
        // Each tick shows the time label if the phase flag is set and hides it otherwise, then
        // flips the flag, so the label alternates between visible and invisible.
        this.blinkRunnable = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(titleBlinkOn ?
                                                          View.VISIBLE :
                                                          View.INVISIBLE);

                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });

        // Copies the service position into the seek bar and time label, then reposts itself after
        // 1000 ms only while playing. Once playback stops, the chain ends by itself.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService == null)
                    return;

                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // A position of -1 means none is known. The bar still receives -1, and the
                    // label shows "0:00" instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0)
            return;

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry is offered only on devices with a phone radio, the same check
        // setAsSound repeats.
        if (ringtoneMenuEnabled && hasPhoneService())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio229136_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchType) {
        if (color != -1)
            toolbarColor = color;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1)
                    requestSoundPermission(this.permissionRequestCode, this.pendingTrackIndex);
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        switch (view.getId()) {
            case R.id.play:
                // Play hands this playlist to the service first, then starts it with the current
                // index (0 when there is no playlist). That way the service plays the row the list
                // shows as current.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                               audioService.getClass());

                    intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                    this.startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.prev:
                // When the service holds this playlist, it moves to the previous track itself.
                // Otherwise only the local cursor moves and the rows are redrawn, and nothing
                // plays.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    // Same split as previous; the local cursor advances in MANUAL mode.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = loadShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    getString(R.string.audio_shuffle_is_off);
                }
                break;
            }
            // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Each step is
            // applied, persisted and announced by setRepeatMode, starting from the stored mode.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String title = getString(R.string.repeating_current_song);

                        setRepeatMode(mode, title);
                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        String title = getString(R.string.repeating_all_songs);

                        setRepeatMode(mode, title);
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        String title = getString(R.string.repeat_is_off);

                        setRepeatMode(mode, title);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();

        switch (groupId) {
            // Groups 1–3 share one flow. If the app may already write system settings, it goes
            // straight to the storage-permission step; otherwise it first shows the settings
            // dialog. Both paths record the sound type and row, and the item is consumed.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestSoundPermission(1, id);
                    else
                        requestWriteSettingsPermission(1, id);

                    return true;
                }

                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestSoundPermission(2, id);
                    else
                        requestWriteSettingsPermission(2, id);

                    return true;
                }

                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestSoundPermission(3, id);
                    else
                        requestWriteSettingsPermission(3, id);

                    return true;
                }

                break;
            // Share builds the row's now-playing text, using the app-name text when the result is
            // empty. It shows an error toast when the playlist or the row is missing, and returns
            // true only once the chooser is started.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);

                        if (item != null) {
                            String text = buildNowPlayingText(item);

                            if (text.length() == 0) {
                                String sourceName = AppUtils.getAppName(this, sourceId);

                                text = getString(R.string.listening_to, sourceName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);

                        return true;
                    }
                }

                break;
            // Track info stores the row item and opens the progress dialog; onPrepareDialog then
            // starts the matching fetch. The item is consumed even when the playlist or row is
            // missing.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);

                    if (item != null) {
                        item.type.isLive();

                        pendingItem = item;
                        showDialog(3);
                    }
                }

                return true;
            // Queues a download without autoplay, and only for downloadable, non-live items. It
            // calls the bound cache service directly, or sends a DOWNLOAD intent carrying the uri
            // when the service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);

                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        Intent i;

                        if (cacheService != null)
                            cacheService.startDownload(item.uri, false, false);
                        else {
                            i = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null,
                                           this.getApplicationContext(), AudioCacheService.class);

                            i.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI",
                                       item.uri);
                            i.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY",
                                       false);
                            this.startService(i);
                        }

                        return true;
                    }
                }

                break;
            // Same as the plain download, but with autoplay on. It falls out of the switch to the
            // final return, which also consumes it.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);

                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        Intent i;

                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true);
                        }
                        else {
                            i = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null,
                                           this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item.uri);
                            i.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);

                            this.startService(i);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            // Cancels the row's download. This needs a bound cache service, because this action
            // has no intent route.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item = playlist.getItem(id);

                        if (item != null) {
                            cacheService.cancelDownload(item.uri);

                            return true;
                        }
                    }
                }

                break;
            // Both groups play the selected row through playTrackAt.
            case 15:
            case  14:
                playTrackAt(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Deletes the row's cached media, directly when the cache service is bound, otherwise
            // through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);

                    if (item != null) {
                        Intent i;

                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);

                            return true;
                        }

                        i = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE", null,
                                       this.getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI",
                                   item.uri);
                        this.startService(i);

                        return true;
                    }
                }

                break;
            // Restart: if the row is the service's current track, the service seeks to 0 and the
            // cached size is zeroed; for any other row, only the cached size is zeroed, and only
            // if the cache service is bound. The list redraws when either change happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrent;

                    // Actions on the playing track apply only when the service holds this same
                    // playlist and the item is its current one.
                    isCurrent =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(id);

                    if (isCurrent) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(id), 0);
                        }
                    }
                    else {
                        isCurrent = false;

                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(id), 0);
                            isCurrent = true;
                        }
                    }

                    if (isCurrent) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }

                break;
            // Pause applies only when the row is the service's current track of this same
            // playlist.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrent;

                    isCurrent =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(id);

                    if (isCurrent) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent i = new Intent(audioService.getPauseAction(), null, this,
                                              audioService.getClass());
                        this.startService(i);

                        return true;
                    }
                }

                break;
            // Stop follows the same rule as pause.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrent;

                    isCurrent =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(id);

                    if (isCurrent) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent i = new Intent(audioService.getStopAction(), null, this,
                                              audioService.getClass());
                        this.startService(i);

                        return true;
                    }
                }

                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Groups that break out of the switch still land here, so they count as handled and super
        // never sees them.
        return true;
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        setToolbarTitle(R.string.Audio229136_activity_title);

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved only once; later recreations of the same instance keep the value.
        if (this.sourceId == -1)
            this.sourceId = AppUtils.getAppIndex(this);

        Bundle state = args;
        // set when the track info dialog was showing or still being fetched
        boolean trackInfoPending = false;

        // Keys match those written in onSaveInstanceState. A saved pendingItem alone also counts
        // as pending track info.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                trackInfoPending = true;

            infoTitle = state.getString("TrackInfoTitle");
            infoAlbum = state.getString("TrackInfoAlbum");
            infoArtist = state.getString("TrackInfoArtist");
            infoYear = state.getString("TrackInfoYear");
            infoShoutcast = state.getString("TrackInfoShoutcast");
            infoDescription = state.getString("TrackInfoDescription");
            infoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");

            if (statusText != null)
                setStatusText(statusText);

            progressActive = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay is armed only on a fresh start, never after recreation.
        autoPlayPending = args == null;

        // While the manager is already loading or expanding, no new request is sent. Expandability
        // is recomputed only on a fresh start, and the spinner is shown if an expand is running;
        // the result arrives later through PlaylistManagerReceiver.
        if (Audio229136_PlaylistManager.isLoadingOrExpanding(this)) {
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio229136_track_types,
                                                           R.array.Audio229136_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio229136_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio229136_track_types,
                                          R.array.Audio229136_track_files);

            Playlist.PlaylistExpander expander;

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: on a fresh start the load accepts a saved playlist up to 86,400,000 ms
                // (24 hours) old; while track info was showing or being fetched it passes 0
                // instead.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;

                startPlaylistLoad(maxAge);
            }
            else {
                // A list that cannot be expanded is built directly from the track resource arrays
                // inside the fixed asset folder, with stored repeat and shuffle modes, and shown
                // at once.
                expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio229136/playlist_711100_617121_229136";
                expander = expander.withResources(this, R.array.Audio229136_track_files,
                                                  R.array.Audio229136_track_titles,
                                                  R.array.Audio229136_track_descriptions,
                                                  R.array.Audio229136_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager window = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();

        // The rotation recorded here is what onPause compares against to decide whether to stop
        // playback.
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3: {
                ProgressDialog pDialog = new ProgressDialog(this);

                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);

                // Cancelling clears state only while a fetch task exists: the task is cancelled,
                // the pending item dropped, and the dialog removed so the next showDialog(3)
                // builds a fresh one and fetches again.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return pDialog;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.Audio229136_activity_title)
                        .setView(infoDialogView)
                        .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Closing the dialog in either way clears the flag, so it is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareIconShown) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActive)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class overload that takes the inflater, passing false as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            this.startService(i);
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Playlist.RepeatMode mode;

        switch (item.getItemId()) {
            case R.id.share: {
                // Share text comes from the service's now-playing text, ignoring the no_track
                // string, with the item uri appended for remote items. Without a service track, it
                // comes from the playlist's current item. Example: now-playing "Wolf" for a remote
                // item gives listening_to("Wolf"), a space, then the uri.
                String listeningTo = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, nowPlaying);

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null) {
                        boolean showsFileName = item1.isRemote();

                        if (showsFileName) {
                            if (listeningTo.length() > 0)
                                listeningTo += " ";

                            listeningTo += item1.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    listeningTo = buildNowPlayingText(item1);
                }

                // When no text was built, the app name fills the listening_to format instead.
                if (listeningTo.length() == 0) {
                    String sourceName = AppUtils.getAppName(this, sourceId);
                    listeningTo = getString(R.string.listening_to, sourceName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                return true;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            // The repeat entries in the menu apply the mode silently (null toast) and only when a
            // playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Saves the scroll position before expanding, so refreshList can scroll back to the
            // same row once the expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                result = true;
                break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            if (display != null) {
                int currentRot = display.getRotation();

                if (displayRotation == currentRot) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                                          audioService.getClass());
                    startService(i);
                }
            }
        }

        saveScrollPosition();
        // Cleared here so that a later destroy or leave hint, not tied to this configuration
        // change, stops playback again.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View scrollView;

        switch (id) {
            case 3: {
                final AudioItem item = pendingItem;

                // With no pending item there is nothing to fetch. Removal and the toast are posted
                // to the handler so they run after this prepare call returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio229136.this, R.string.unable_to_get_track_info,
                                               Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    return;
                }

                boolean isRadioStream = item.type.isLive();

                // Live items get stream metadata, but only when the uri differs from the last
                // recorded failure; otherwise the dialog opens at once with empty metadata.
                if (isRadioStream) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.MetadataCallback callback =
                                new MetadataTask.MetadataCallback() {
                                    @Override
                                    public void onMetadata(TrackMetadata metadata) {
                                        showTrackInfo(item, metadata);
                                    }

                                    // Error codes -1 and -3 record the reported string in
                                    // lastBadHtml. Every error still shows the dialog, with empty
                                    // metadata.
                                    @Override
                                    public void onError(String html, int error) {
                                        switch (error) {
                                            case -1:
                                            case -3:
                                                lastBadHtml = html;
                                                break;
                                            default:
                                                break;
                                        }
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                };

                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(item, TrackMetadata.empty());

                    return;
                }

                // Non-live items get artist, album and year; assets are read through an
                // AssetFileDescriptor and other uris by a remote task.
                pendingItem = item;

                // Swaps the progress dialog for the info dialog. A null info blanks artist, album
                // and year, and the title and description always come from the item.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        removeDialog(3);
                        pendingItem = null;
                        infoTitle = item.title;

                        if (info != null) {
                            infoArtist = info.artist;
                            infoAlbum = info.album;
                            infoYear = info.year;
                        }
                        else {
                            infoArtist = "";
                            infoAlbum = "";
                            infoYear = "";
                        }

                        infoShoutcast = "";
                        infoDescription = item.description;
                        infoScrollY = 0;
                        showingTrackInfo = true;
                        infoTask = null;
                        showDialog(2);
                    }
                };

                // The asset path joins the playlist folder and the item uri. Example: folder
                // "Audio229136/playlist_711100_617121_229136" and uri "a.mp3" give
                // "Audio229136/playlist_711100_617121_229136/a.mp3"; a null or empty folder uses
                // the uri alone.
                boolean isLocal = item.isAsset();

                if (isLocal) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String asset =
                                (folder == null || "".equals(folder)) ? uri : folder + "/" + uri;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    pendingItem = null;
                                    infoTask = null;
                                    infoTitle = item.title;
                                    infoArtist = "";
                                    infoAlbum = "";
                                    infoYear = "";
                                    infoShoutcast = "";
                                    infoDescription = item.description;
                                    infoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    break;
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                break;
            }
            case 2: {
                // Title falls back to track_has_no_title. Artist, album, year, shoutcast and
                // description each show their heading, divider line and text only when non-empty;
                // otherwise all three are set to GONE.
                if (showingTrackInfo && infoDialogView != null) {
                    TextView view = (TextView) infoDialogView.findViewById(R.id.title_text);

                    if (view != null) {
                        view.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle :
                                             getString(R.string.track_has_no_title));
                    }

                    View heading = infoDialogView.findViewById(R.id.artist_heading);
                    View lineView = infoDialogView.findViewById(R.id.artist_line);

                    view = (TextView) infoDialogView.findViewById(R.id.artist_text);

                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(infoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = infoDialogView.findViewById(R.id.album_heading);
                    lineView = infoDialogView.findViewById(R.id.album_line);
                    view = (TextView) infoDialogView.findViewById(R.id.album_text);

                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(infoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = infoDialogView.findViewById(R.id.year_heading);
                    lineView = infoDialogView.findViewById(R.id.year_line);
                    view = (TextView) infoDialogView.findViewById(R.id.year_text);

                    if (infoYear != null && infoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(infoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                    lineView = infoDialogView.findViewById(R.id.shoutcast_line);
                    view = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);

                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(infoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = infoDialogView.findViewById(R.id.description_heading);
                    lineView = infoDialogView.findViewById(R.id.description_line);
                    view = (TextView) infoDialogView.findViewById(R.id.description_text);

                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (view != null) {
                            view.setText(infoDescription);
                            view.setVisibility(View.VISIBLE);

                            scrollView = infoDialogView.findViewById(R.id.scrollview);
                            final ScrollView scroll = (ScrollView) scrollView;

                            if (scroll != null) {
                                // The saved scroll offset is applied through post, so it runs
                                // after the text has been set and the ScrollView has had a chance
                                // to measure it.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode1 = menu.findItem(R.id.repeat_mode);

        if (mode1 != null) {
            SubMenu menuCtrl = mode1.getSubMenu();

            if (menuCtrl != null) {
                int id;
                mode1 = null;
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        mode1 = menuCtrl.findItem(id);
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        mode1 = menuCtrl.findItem(id);
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        mode1 = menuCtrl.findItem(id);
                        break;
                }

                if (mode1 != null) {
                    mode1.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsSound(pendingTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsSound(pendingTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsSound(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including codes handled by super.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio229136_PlaylistManager.loadStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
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
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (infoDialogView != null) {
                View scrollView = infoDialogView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent i = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START", null, this,
                                  SoundboardService.class);

            i.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
            this.bindService(i, audioConnection, 1);
        }

        if (audioReceiver == null) {
            IntentFilter filterx = new IntentFilter(
                    "com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");

            filterx.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterx.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
            filterx.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
            filterx.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
            filterx.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                this.registerReceiver(audioReceiver, filterx);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filterx = new IntentFilter(
                    "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");

            filterx.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            filterx.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                this.registerReceiver(ringtoneReceiver, filterx);
        }

        if (playlistReceiver == null) {
            IntentFilter filterx = new IntentFilter("com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterx.addAction("com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterx.addAction("com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterx.addAction("com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterx.addAction("com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.broadcast.ERROR");
            filterx.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                this.registerReceiver(playlistReceiver, filterx);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding. Then the
        // cache task is cancelled, the service unbound, receivers unregistered, cached views
        // dropped and the spinner stopped.
        if (playlistExpandable && !Audio229136_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Resetting serviceStarted lets the next onStart bind again.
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingConfig && audioService.isPlaying()) {
            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(i);
        }
    }

    /**
     * Returns "Soundboard_event" lowercased, that is "soundboard_event".
     */
    private static String getEventName() {
        String eventName = "Soundboard" + "_event";

        return eventName.toLowerCase();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * If the refresh item does not exist yet, progressActive stays true and onCreateOptionsMenu
     * expands it later; once expanded, the request is cleared.
     */
    private void startRefreshAnimation() {
        progressActive = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
    }

    /**
     * Collapses the refresh action view if present and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        progressActive = false;
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE intent starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.action.SAVE", null, this,
                                   Audio229136_PlaylistManager.class);

        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229136_playlist.json");
        Audio229136_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the folder, modes and class name, then
     * sends the four resource array ids. The manager saves the expanded list to the same JSON
     * file, and the spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
                                   Audio229136_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Audio229136/playlist_711100_617121_229136";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = this.getClass().getName();
        Audio229136_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229136_track_files);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229136_track_titles);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229136_track_descriptions);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229136_track_types);

        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229136_playlist.json");
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        startRefreshAnimation();
    }

    /**
     * The result comes back as a broadcast. PLAYLIST_LOADED installs the list, and
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.action.LOAD", null, this,
                                   Audio229136_PlaylistManager.class);

        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229136_playlist.json");
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        this.startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It scrolls to
     * the row stored under "listIndex" by saveScrollPosition, then gives a pending autoplay its
     * chance.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio229136);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(0);

        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // Autoplay starts track 0 only while the service is stopped, or paused on another playlist;
        // either way the pending flag is cleared.
        if (autoPlayPending && playlist != null && audioService != null) {
            boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if ((audioService.isStopped()) ||
                    (audioService.isPaused() && !isThisPlaylist)) {
                playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Updates the seek bar and time label on POSITION_CHANGED, redraws rows on STATE_CHANGED, and
     * shows ERROR messages as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    int pos = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED"
                    .equals(action)) {
                intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (!"com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                if (!"com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                    if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
                        if (message != null)
                            setStatusText(message);
                    }
                }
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
     * Turns playlist manager results into screen state: a missing saved list triggers an expand,
     * and a loaded or expanded list replaces the current one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service takes the new playlist only when it holds none or already plays this
                // same playlist; another screen's playlist is left alone.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // The stored repeat and shuffle modes override whatever modes the loaded list
                // carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio229136_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first carries the service's current index and playback state into
                    // the new list, before the rows redraw and the list is saved back.
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // updateService was computed before the playlist field was replaced, so it
                    // compares against the list that was shown before.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expanded = Audio229136_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if (!"com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStr = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");

                    if (statusStr != null) {
                        // valueOf throws IllegalArgumentException for a status name the enum does
                        // not define. Only ERROR_EXPANDING has a visible effect (stopping the
                        // spinner).
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                        switch (status) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                        }
                    }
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
     * Reconciles the cache service's per-uri records with the playlist and the service's playback
     * in the background. doInBackground returns whether anything changed, and onPostExecute
     * redraws the rows only when the task was not cancelled and something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio229136 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isModified = false;

            if (activity.playlist != null && activity.cacheService != null) {
                int size;

                // keepCachedMedia gates whether an existing cached file counts; networkAvailable
                // gates starting queued downloads.
                boolean keepCachedMedia = NetworkState.isCacheAvailable();
                boolean networkAvailable = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isThisPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // comparison item, and isThisPlaylist is false anyway.
                    AudioItem currentItem =
                            (isThisPlaylist) ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    for (int trackNumber = 0, count = activity.playlist.size();
                         trackNumber < count && !isCancelled(); trackNumber++) {

                        AudioItem item = activity.playlist.getItem(trackNumber);

                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem citem = activity.cacheService.getItem(uri);

                            // A record marked downloaded is unmarked unless caching is available
                            // and its file exists. Example: downloaded=true but the file is
                            // missing, so setDownloaded(uri, false).
                            if (citem.downloaded &&
                                    !(keepCachedMedia && activity.isCachedFilePresent(uri))) {

                                activity.cacheService.setDownloaded(uri, false);
                                isModified = true;
                            }

                            CacheItem.CacheState state = citem.state;

                            // Queued records start downloading only when downloads are allowed and
                            // the item is downloadable and not live.
                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.startDownload(item.uri, false, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isThisPlaylist || !isCurrentTrack)) {

                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                isModified = true;
                            }
                        }

                        // Only the service's current track of this playlist gets its live state
                        // refreshed below.
                        if (!isThisPlaylist || !isCurrentTrack)
                            continue;

                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming())
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            else
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                            isModified = true;

                        }
                        else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            isModified = true;
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded flags are reconciled.
                    size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.cacheService.hasItem(uri) &&
                                activity.cacheService.getItem(uri).downloaded &&
                                !(keepCachedMedia && activity.isCachedFilePresent(uri))) {

                            activity.cacheService.setDownloaded(uri, false);
                            isModified = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return isModified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;

            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri, and a file at the path the service
     * reports for that uri.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Type 1 is ringtone, 2 notification, 4 alarm, matching getSoundTypeName. External storage
     * must be mounted, live streams are refused, and ringtones need a phone radio. Then
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            String fileResource = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, fileResource), Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null) {
            // An out-of-range position gives a null item and the "could not get selected item"
            // toast.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (item != null) {
                if (item.type.isLive()) {
                    String typeName = getSoundTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG)
                            .show();

                    return;
                }

                boolean hasPhone = hasPhoneService();

                if (!hasPhone && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and the playlist, and stores its enum name under
     * "REPEAT_MODE" for loadRepeatMode. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = this.getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a loadRepeatMode right after this already sees
                // the new mode.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Records the pending request. Without storage permission, it either explains first through a
     * confirm dialog or asks the system directly with soundType as the request code, and
     * onRequestPermissionsResult continues from there. With permission, the sound is set at once,
     * type 3 mapping to alarm type 4.
     */
    private void requestSoundPermission(int soundType, int index) {
        permissionRequestCode = soundType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                                  "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                DialogInterface.OnClickListener onPermissionClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface iface, int which) {
                        switch (which) {
                            // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE.
                            // Only the positive button goes on to the system permission prompt.
                            case -2:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio229136.this,
                                                                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                                  permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelClick = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface iface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onPermissionClick, onCancelClick);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{
                                                          "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                  soundType);
            }

            // Returning here leaves the pending fields set, because the permission result still
            // needs them.
            return;
        }

        switch (soundType) {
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

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Looks the time label up lazily, so the first call after the layout exists finds it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Confirming opens the system write-settings screen for this package with request code 50,
     * which onActivityResult picks up. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        permissionRequestCode = soundType;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener onPermissionClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface iface, int which) {
                switch (which) {
                    case -2:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");

                        intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelClick = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface iface) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onPermissionClick, onCancelClick);
    }

    /**
     * Hands source to the service after carrying over its current index and playback state. If the
     * service holds a different playlist (not isSameAs source), it returns early and the service
     * keeps its own list.
     */
    private void syncPlaylist(Playlist source) {
        if (audioService == null || source == null) {
            return;
        }

        Playlist oldPlaylist = audioService.getPlaylist();

        if (oldPlaylist != null) {
            Playlist.prepare();

            // The current index is carried over only when the service's playlist has the new
            // one's id; when the stored index no longer matches the playing item, it is looked up by
            // item, then by URI.
            if (!oldPlaylist.equals(playlist)) {
                if (!oldPlaylist.isSameAs(source))
                    return;

                int currentIndex = oldPlaylist.getCurrentIndex();

                // Example: the service's stored index 3 no longer points at its playing item,
                // which sits at index 5 in source. indexOf finds 5, or failing that indexOfUri
                // does. If both give -1, isValidIndex rejects it and source keeps its own index.
                if (currentIndex == -1 || !AudioItem.areSame(
                        oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        currentIndex = source.indexOf(currentItem);

                        if (currentIndex == -1) {
                            currentIndex = source.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        currentIndex = -1;
                    }
                }

                if (source.isValidIndex(currentIndex)) {
                    source.setCurrentIndex(currentIndex);
                }
            }

            // The service's playback state is copied even when the current index is not.
            source.playbackState = audioService.getState();
        }

        audioService.setPlaylist(source);
        audioService.playerType = 1;
    }

    /**
     * Builds "title (artist, album, year)" using only the non-empty parts, appends the uri for
     * remote items, and formats the result with listening_to. Example: title "Howl", no artist,
     * album "Night", year "1999" gives "Howl (Night, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        boolean showsFileName;
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String infoText = title + " (";

                    if (hasArtist) {
                        infoText += artist;

                        if (hasAlbum) {
                            infoText += ", " + album;
                        }

                        if (hasYear) {
                            infoText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        infoText += album;

                        if (hasYear) {
                            infoText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        infoText += year;
                    }

                    title = infoText + ")";
                }

                showsFileName = item.isRemote();

                if (showsFileName) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            }
            else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE counts
     * as no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            int type = manager.getPhoneType();

            return (type != TelephonyManager.PHONE_TYPE_NONE);
        }

        return true;
    }

    /**
     * Reads the name stored by setRepeatMode, defaulting to OFF. valueOf throws for an unknown
     * stored name. The fallback chain runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity",
                                                            MODE_PRIVATE);

        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Returns SEQUENTIAL for every caller.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row under "listIndex", using 0 when no row is fully visible
     * (-1), for refreshList to scroll back to.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1)
                position = 0;

            SharedPreferences preferences = getPreferences(0);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Remembers the message for state saving, then writes it to the lazily looked-up track title
     * view.
     */
    private void setStatusText(String message) {
        statusText = message;

        if (trackTitleView == null)
            trackTitleView = (TextView) this.findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(message);
    }

    /**
     * Moves the playlist cursor, then reads the row through the adapter. Only when the row exists
     * and a service is present does it hand over the playlist and send the play intent. The title
     * view is dropped so it is looked up again, and if not yet bound, the same intent is used to
     * bind.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());

            intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
            this.startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                this.bindService(intent, audioConnection, 1);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * runs the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener result, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(R.string.confirm_ok_button, result).setNegativeButton(R.string.confirm_cancel_button, result).setOnCancelListener(cancel).create().show();
    }

    /**
     * Clears the fetch state immediately, then posts the dialog swap. Metadata that is null or the
     * reference from TrackMetadata.empty() gives only the item title; real metadata adds the song
     * title after two line separators, plus a block of status, listener and bitrate lines.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    else {
                        String title = item.title;
                        String separator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            title += separator + separator + metadata.getSongTitle();
                        }

                        infoTitle = title;

                        // A non-zero status shows the online string, zero the offline one.
                        String status = metadata.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        String info = status + separator +
                                getString(R.string.metadata_current_listeners,
                                          metadata.currentListeners, metadata.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners,
                                                      metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                        infoShoutcast = info;
                    }

                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null input; true only when it differs from the last recorded failure, which
     * starts out null.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Maps the setAsSound types 1, 2 and 4 to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    static {
        // Runs once per class load, before any instance can call isParentReachable.
        sEnabled = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }
}

/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound audio service, and
 * lets the user set a track as ringtone, notification or alarm sound, share it, or view its track
 * info. The playlist is built from resource arrays in onCreate, or loaded and expanded by
 * Audio229157_PlaylistManager, whose broadcasts PlaylistManagerReceiver merges with the service's
 * list before refreshing the adapter. onStart binds the service and registers receivers, and
 * onStop undoes both, so the two must stay paired. Setting a sound passes through the
 * write-settings screen, the storage permission and setAudioAs, with pendingPermissionType and
 * pendingTrackIndex carrying the choice between these asynchronous steps.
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
 * The activity is its own click, item-click and context-menu listener, so refreshList hands this
 * same instance to the PlaylistAdapter three times, and row taps and long presses come back to
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio229157 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; isParentReachable is its only user here, and it passes this
     * activity with a fixed key.
     */
    private static AndromoActivity.ParentChecker sNavigationHelper =
        new AndromoActivity.ParentChecker();

    private static boolean sDefaultEnabled = true;

    /**
     * Null until onServiceConnected fills it, and set back to null in onDestroy; each method that
     * uses it checks for null first, because clicks can arrive before the bind completes.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set as soon as a bind is requested, so a second onStart, or playTrackAt, does not bind again
     * while the first bind is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceStartRequested;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Stays -1 until onCreate reads the display rotation; onPause compares the current rotation
     * with it to decide whether to stop playback.
     */
    private int initialRotation = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause; while true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True only when onCreate had no saved state; whichever of onServiceConnected or refreshList
     * first sees both a playlist and a bound service uses it once and clears it.
     */
    private boolean autoPlayPending;
    private Playlist playlist;
    /**
     * Saved and restored across recreation; when true, onRestart and onStop talk to the playlist
     * manager, and the refresh menu action is offered.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistLoader playbackCache;
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Null while the options menu has not been built or when the refresh item was removed;
     * startRefreshProgress then records the request in startProgressWhenReady, and
     * onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * The value -1 means not yet resolved; onCreate replaces it with AppUtils.getAppIndex, and the
     * share paths use it to get the app name for their fallback text.
     */
    int stationId = -1;
    private int unsetFlagsPrimary = -536870913;
    private int unsetFlagsSecondary = -536870913;

    private int toolbarColor;

    /**
     * These flags gate both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4, so changing one affects both places.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;

    /**
     * blinkTask reads this before flipping it, so a run with the flag false hides the time text
     * and the next run shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Created on first use by applyRepeatMode and then reused, so each new repeat label replaces
     * the text of the toast on screen instead of queueing a second toast.
     */
    private Toast toast = null;

    /**
     * Cancelled and cleared in onStop, so a scan still in progress stops between items once the
     * activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles each playlist item's cache record with the file system and with the service's
     * playback state, off the UI thread. The activity field must be set before execute, because
     * doInBackground reads it without a null check. The Boolean result tells whether any record
     * changed, and onPostExecute redraws the rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio229157 activity;

        @Override
        protected final Object doInBackground(Object[] none) {
            // Set by any step that writes a record, so an untouched cache returns false and the
            // list is not redrawn.
            boolean changed = false;
            if (activity.playlist == null || activity.cacheService == null) {
                return new Boolean(changed);
            } else {
                // Both network flags are read once per run, so every item in this pass is judged
                // against the same network state even if it changes during the scan.
                boolean keepCached = NetworkState.isCacheAvailable();
                boolean allowDownloads = NetworkState.isDownloadAllowed();
                int size;
                // With a bound service, the scan also syncs play states; without one, the branch
                // below only checks downloaded files.
                if (activity.audioService != null) {
                    boolean isPlayingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    // isPlayingItem later compares each row against this value, so when the
                    // service is on another list the comparison is made against AudioItem.empty()
                    // instead of another list's track.
                    if (isPlayingThisList) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    size = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop takes
                    // effect between items, not in the middle of one.
                    for (int i = 0; (i < size) && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cachedOnExternal;
                                    // An item marked downloaded keeps that mark only while
                                    // the cache is available and its file still exists. If either
                                    // condition fails, for example the file was deleted or the uri
                                    // is empty, the record is demoted to not downloaded.
                                    if (keepCached && (activity.cacheService != null) &&
                                            (uri != null) && (uri.length() > 0)) {
                                        String cachePath = activity.cacheService.getFilePath(uri);
                                        File cacheFile = new File(cachePath);
                                        if (cacheFile.exists()) {
                                            cachedOnExternal = true;
                                        } else {
                                            cachedOnExternal = false;
                                        }
                                    } else {
                                        cachedOnExternal = false;
                                    }
                                    if (!cachedOnExternal) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // A QUEUED record starts downloading only while downloads are
                                // allowed and the item is downloadable and not live. A record left
                                // PLAYING or STREAMING is reset to STOPPED unless it belongs to
                                // the service's current item in this list, which clears the
                                // indicators after playback has moved to another track or another
                                // list.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (allowDownloads && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingThisList || !isPlayingItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This sits outside the hasItem test, so the current item's status is
                            // written whether or not a record existed: STREAMING or PLAYING while
                            // the service plays, PAUSED while it is paused. A stopped service
                            // leaves the record unchanged.
                            if (isPlayingThisList && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, no status is written; only records marked downloaded are
                    // checked against their files, as in the branch above.
                    size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i += 1){
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cachedOnExternal;
                                    if (keepCached && (activity.cacheService != null) &&
                                            (uri != null) && (uri.length() > 0)) {
                                        String cachePath = activity.cacheService.getFilePath(uri);
                                        File cacheFile = new File(cachePath);
                                        if (cacheFile.exists()) {
                                            cachedOnExternal = true;
                                        } else {
                                            cachedOnExternal = false;
                                        }
                                    } else {
                                        cachedOnExternal = false;
                                    }
                                    if (!cachedOnExternal) {
                                        activity.cacheService.setDownloaded(uri, false);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // A cancelled run, or one that changed nothing, skips notifyDataSetChanged, which
            // avoids redrawing the list for nothing.
            Boolean b = (Boolean) obj;
            if (!isCancelled() && (b.booleanValue() == true)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private SeekBar seekBar;
    private TextView timeCurrentView;

    private final Handler handler = new Handler();

    /**
     * Each run flips timeCurrentView between visible and invisible, which makes the elapsed time
     * blink; when the run happens is up to BlinkTimer.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
        new Runnable(){
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Binds the activity to the playback service and merges the two playlists on connect, so
     * returning to the screen shows the track that is already playing instead of resetting it.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's serviceRef, so audioService can be null
            // when the get() call returns null; the checks below guard that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if ((playlist != null) && (audioService != null)){
                Playlist currentPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that isSameAs this one, the
                // activity adopts the service's instance, so the current index and playback state
                // survive a restart. If the service's list is null or empty, it receives this
                // activity's list. A different non-empty list is left playing as it is.
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist; // resume where we left off
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // Track 0 starts only when the service is stopped, or is paused on a different
                // list; a track paused in this same list stays paused. The flag clears either way,
                // so the automatic start happens at most once per launch.
                if (autoPlayPending){
                    boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameList)){
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className){
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder){
            // As soon as the cache service connects, it is asked to load this activity's own cache
            // file, so the download and play states of the rows come from that file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestLoad("Audio229157_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className){
            cacheServiceBound = false;
            // The playback cache is dropped together with the connection.
            playbackCache = null;
        }
    };

    /**
     * pendingItem is the item whose info is being fetched. It is saved under "GettingTrackInfo",
     * so a recreated activity can restart the fetch through dialog 3. The track fields hold the
     * text of dialog 2, and onSaveInstanceState and onCreate save and restore each one under its
     * own key.
     */
    AudioItem pendingItem;
    String trackTitle, trackAlbum, trackArtist, trackYear, trackDescription, trackShoutcast;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    /**
     * Written by the metadata error callback; volatile makes each write visible to whichever
     * thread next reads it in hasNewErrorHtml.
     */
    volatile String lastBadHtml;

    private String statusText;
    private TextView trackTitleView;

    private View trackInfoView;

    /**
     * The value -1 in both fields means no sound-setting request is in progress; every outcome of
     * the permission chain, whether granted, denied or cancelled, sets them back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored, so a tap on a row that is
     * being removed starts nothing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The index is stored on the playlist first, so the list handed to the service already marks
     * the track as current. The item comes from the adapter; with no adapter, or a null item, the
     * method returns after the index was set but sends no intent. The play intent carries the
     * index in the TRACK_INDEX extra, and setAutoPlay(false) is applied before each start.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so that the next showStatusText looks the view up again with findViewById.
            trackTitleView = null;
            // When the connection is not bound, a bind is requested with the same play intent, so
            // onServiceConnected can merge the playlists.
            if (!serviceBound){
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds the long-press menu. The group id encodes the action (1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the row position. The ringtone entry also needs
     * hasCellularNetwork, so a device with no phone radio is never offered it. An invalid position
     * gives a menu with no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasCellularNetwork()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * ringtoneType here is the menu group (1, 2 or 3), not a RingtoneManager constant, and it
     * doubles as the permission request code, so onRequestPermissionsResult can map it back. The
     * position is stored first because the dialog and permission callbacks read pendingTrackIndex,
     * not this argument.
     */
    private void ensureStoragePermissionThenSet(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;
        int res = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (res != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
            // When the system advises a rationale, a confirm dialog explains the need first. OK
            // requests the permission using pendingPermissionType as the request code, while
            // Cancel, or dismissing the dialog, clears both pending fields.
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio229157.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingPermissionType
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClick, onCancel);
            } else {
                // No rationale is needed, so the system prompt is shown at once; the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // The permission is already granted, so the group maps straight to a RingtoneManager
            // type; for example group 2 becomes TYPE_NOTIFICATION. Any other value sets nothing,
            // and both pending fields are reset afterwards in every case.
            switch (ringtoneType) {
                case 1: {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Takes RingtoneManager constants, not menu group numbers, and throws IllegalArgumentException
     * for any other value. In this class it is reached only from setAudioAs, which receives one of
     * the three constants.
     */
    private String describeSetType(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return label;
    }

    /**
     * Checks in a fixed order, each failure ending in a long toast: external storage mounted, a
     * playlist present, a valid index with a non-null item, a non-live item, and for ringtones a
     * phone radio. The actual work goes to SetRingtoneService through intent extras (the item, the
     * playlist folder and the type); its result broadcasts reach SetRingtoneReceiver.
     */
    private void setAudioAs(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)){
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        String typeLabel = describeSetType(ringtoneType);
                        String toastLabel = getString(
                            R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, toastLabel, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasOnlyWifi = !hasCellularNetwork();
                        // A notification or alarm sound proceeds on any device; a ringtone
                        // proceeds only when hasCellularNetwork is true. For example, a tablet
                        // with phone type NONE can set an alarm sound but gets the wifi-only
                        // message for a ringtone.
                        if ((ringtoneType != RingtoneManager.TYPE_RINGTONE) || !hasOnlyWifi) {
                            Intent intent = new Intent(this,
                                SetRingtoneService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService(intent);
                        } else {
                            String toastLabel =
                                getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, toastLabel, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    String toastLabel =
                        getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, toastLabel, Toast.LENGTH_LONG).show();
                }
            } else {
                String toastLabel = getString(R.string.error_no_playlist);
                Toast.makeText(this, toastLabel, Toast.LENGTH_LONG).show();
            }
        } else {
            // The storage message includes the type label from describeSetType, for example the
            // ringtone label when ringtoneType is TYPE_RINGTONE.
            String typeLabel = describeSetType(ringtoneType);
            String toastLabel = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, toastLabel, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the service exists and its list isSameAs this playlist; the service's playing,
     * paused or stopped state is not checked here.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the play action with the playlist's current index (0 when there is no
            // playlist) and player type 1; unlike playTrackAt, it neither changes auto-play nor
            // binds the service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    intent.putExtra(
                        "com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, Previous is delegated to it. Otherwise only
                // this playlist's current index moves back and the rows are redrawn, so the next
                // Play starts from the moved index.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as Previous: the service advances its own list, or the local playlist
                // advances with AdvanceMode.MANUAL and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String toastLabel = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastLabel = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF; applyRepeatMode stores the new mode and shows its label, so three taps
                // return to the starting mode.
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String toastLabel = getString(R.string.repeating_current_song);
                        applyRepeatMode(repeatMode, toastLabel);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String toastLabel = getString(R.string.repeating_all_songs);
                        applyRepeatMode(repeatMode, toastLabel);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        String toastLabel = getString(R.string.repeat_is_off);
                        applyRepeatMode(repeatMode, toastLabel);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The menu item id carries the list position, set by onCreateItemContextMenu, and the group id
     * carries the action. An id of -1 means the item did not come from this list's menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        // For groups 1 to 3 the allowed flag is checked again, and then settings access: with it,
        // the storage permission step follows; without it, the write-settings screen is requested,
        // and the chain resumes in onActivityResult with the same type and position.
        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(1, pos);
                    } else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(2, pos);
                    } else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(3, pos);
                    } else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // This uses a raw position without an isValidIndex check; Playlist.getItem
                        // returns null for out-of-range positions.
                        AudioItem shareItem = playlist.getItem(pos);
                        if (shareItem != null) {
                            String shareTitle = describeTrack(shareItem);
                            // describeTrack always wraps its text in the listening-to string. This
                            // fallback to the app name applies only if that result is empty.
                            if (shareTitle.length() == 0) {
                                shareTitle = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, stationId));
                            }
                            // The text goes out as a plain-text ACTION_SEND; the chooser opens
                            // only when an item was found, and the toasts above cover the other
                            // cases.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                        } else {
                            String toastLabel =
                                getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, toastLabel, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String toastLabel = getString(R.string.error_no_playlist);
                        Toast.makeText(this, toastLabel, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Groups 11 and 12 both download a downloadable, non-live item. Group 11 asks for
            // playback once it is downloaded (its third startDownload argument and its AUTOPLAY
            // extra are true) and also runs the analytics calls, while 12 only caches. Without a
            // bound cache service, the same request is sent as a DOWNLOAD intent through
            // startService.
            case 11: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(pos);
                    if ((cacheItem != null) && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(cacheItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI",
                                cacheItem.uri);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(pos);
                    if ((cacheItem != null) && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(cacheItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI",
                                cacheItem.uri);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the selection does nothing,
            // since there is no intent fallback as in the download groups.
            case 13: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem cacheItem = playlist.getItem(pos);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both start playback at the chosen position through playTrackAt.
            case 14:
            case 15: {
                playTrackAt(pos);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause acts only when the row is the current item of the list the service holds; a
            // pause chosen on any other row is ignored.
            case 16: {
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)){
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)){
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // For the service's current item this seeks to 0 and resets the cached size for its
            // uri; for any other row it only resets the cached size, which needs the cache
            // service. The rows are redrawn only when one of these writes happened.
            case 18: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)){
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(pos), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(pos), 0);
                                changed = true;
                            }
                        }
                        if (changed){
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy of the item, directly through the bound cache service or,
            // when none is bound, through a DELETE intent carrying the uri.
            case 19: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(pos);
                    if (cacheItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(cacheItem.uri);
                        } else {
                            Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI",
                                cacheItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Stores the item in pendingItem and shows dialog 3; onPrepareDialog then starts the
            // matching info fetch from pendingItem, so the dialog and the fetch are always started
            // together.
            case 6: {
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(pos);
                    if (infoItem != null) {
                        infoItem.type.isLive();
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // True is returned for every group handled above, including ones where an allowed flag or
        // a null check stopped the action, so those selections do not reach the parent class.
        return true;
    }

    /**
     * Sets up the list, restores the dialog and refresh state, and then picks how the playlist is
     * obtained: loaded by the playlist manager, built at once from resource arrays, or left to a
     * manager task that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio229157_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only while still -1, so a value set before onCreate is kept.
        if (stationId == -1) {
            stationId = AppUtils.getAppIndex(this);
        }
        boolean restoringTrackInfo;
        // The keys read here must match those written in onSaveInstanceState. A saved pendingItem
        // counts as restoring track info even when no dialog was open, because a fetch was in
        // progress when the state was saved.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status text is shown again at once, so an error reported before recreation
            // stays visible.
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // True only for a fresh launch; after recreation the service keeps its own state and
        // nothing is started automatically.
        autoPlayPending = savedInstanceState == null;
        // With the manager idle, an expandable playlist is loaded from its saved file, passing a
        // max age of 86400000 ms (24 hours) on a normal start and 0 while track info is showing or
        // being restored. A non-expandable playlist is built at once from the resource arrays and
        // shown through refreshList.
        if (!Audio229157_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio229157_track_types, R.array.Audio229157_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This folder must stay identical to the one in expandPlaylist so both paths build
                // playlists whose asset tracks open from the same place.
                expander.folder = "Audio229157/playlist_711100_617121_229157";
                expander = expander.withResources(this, R.array.Audio229157_track_files,
                    R.array.Audio229157_track_titles, R.array.Audio229157_track_descriptions,
                    R.array.Audio229157_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so its result will arrive later as a broadcast. On a
            // fresh start the flags are derived here, because there is no saved state to supply
            // them, and a running expansion restarts the refresh spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio229157_track_types, R.array.Audio229157_track_files);
            }
            if (Audio229157_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The starting rotation is stored for onPause to compare against; when getDefaultDisplay
        // returns null, initialRotation stays -1.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads for the scroll position. Closing it by
     * Done or by cancel clears showingTrackInfo, so it is not reopened after recreation. Dialog 3
     * is the indeterminate progress shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                Context context = this;
                LayoutInflater inflater = LayoutInflater.from(context);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.Audio229157_activity_title).setView(trackInfoView)
                    .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener(){
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int button){
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public final void onCancel(DialogInterface dialogInterface){
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                //set a cancel listener
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog){
                        // A cancel cancels the running task and removes the dialog, so the next
                        // showDialog(3) builds a fresh one; when no task is running the cancel
                        // changes nothing.
                        if (trackInfoTask != null){
                            //cancel the task
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                dialog.setOnCancelListener(cancelListener);
                return dialog;
            }
            default:{
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23, so older versions, where the permission is
     * granted at install, are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Opens the system write-settings screen for this app with request code 50. onActivityResult
     * then checks canWriteSettings again instead of reading the result code, and continues with
     * the stored type and index. Declining the confirm dialog clears both pending fields.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri limits the settings screen to this app's own entry.
                        manageIntent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                        startActivityForResult(manageIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClick, onCancel);
    }

    /**
     * Removes the actions that do not apply: share unless showShareAction is set, refresh unless
     * needRefreshAction is set. A spinner requested before the menu existed starts here, once
     * refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Playback stops unless the activity is being recreated for a configuration change. Any
     * running info task is cancelled, and the service reference is dropped, which stops later
     * callbacks from using it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ((audioService != null) && !retainingConfig) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Each branch that acts sets handled; an item that no branch handles goes on to the parent
        // class.
        int itemId = item.getItemId();
        if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        } else if (itemId == R.id.share) {
            String shareTitle = "";
            // Sharing prefers the service's live title plus uri. A title equal to the "no track"
            // text is skipped. If the service has no track, the playlist's current item is used,
            // and the app name is the last fallback.
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                    shareTitle = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if ((item2 != null) && item2.isRemote()) {
                    if (shareTitle.length() > 0) {
                        // For example, a service title "Song" on a remote item with uri U gives
                        // the listening_to text for Song, then a space, then U.
                        shareTitle += " ";
                    }
                    shareTitle += item2.uri;
                }
            } else if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareTitle = describeTrack(currentItem);
                }
            }
            if (shareTitle.length() == 0) {
                shareTitle = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
            startActivity(sendIntent);
            handled = true;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                applyRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                applyRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                applyRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before the re-expansion, so refreshList can return to
            // the same row once PLAYLIST_EXPANDED arrives.
            saveListIndex();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Playback stops only when the current display rotation equals the one recorded in onCreate;
     * with a different rotation it keeps playing. The scroll position is saved, and
     * retainingConfig is reset so a later destroy that is not a configuration change stops
     * playback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (initialRotation == rotation){
                        startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                    }
                }
            }
        }
        saveListIndex();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // The title falls back to track_has_no_title. Artist, album, year, shoutcast details
            // and description each have a heading, a rule line and a text view; all three are made
            // visible when the value is non-empty and set GONE otherwise, so an empty field leaves
            // no gap in the dialog.
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                        if (titleText != null) {
                            String displayText;
                            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                                displayText = trackTitle;
                            } else {
                                displayText = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(displayText);
                        }
                        int infoVisibility = View.VISIBLE;
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackArtist != null) && (trackArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(infoVisibility);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(infoVisibility);
                            }
                            if (artistText != null) {
                                artistText.setText(trackArtist);
                                artistText.setVisibility(infoVisibility);
                            }
                        } else {
                            infoVisibility = View.GONE;
                            if (artistHeading != null) {
                                artistHeading.setVisibility(infoVisibility);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(infoVisibility);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(infoVisibility);
                            }
                        }
                        infoVisibility = View.VISIBLE;
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(infoVisibility);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(infoVisibility);
                            }
                            if (albumText != null) {
                                albumText.setText(trackAlbum);
                                albumText.setVisibility(infoVisibility);
                            }
                        } else {
                            infoVisibility = View.GONE;
                            if (albumHeading != null) {
                                albumHeading.setVisibility(infoVisibility);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(infoVisibility);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(infoVisibility);
                            }
                        }
                        infoVisibility = View.VISIBLE;
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackYear != null) && (trackYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(infoVisibility);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(infoVisibility);
                            }
                            if (yearText != null) {
                                yearText.setText(trackYear);
                                yearText.setVisibility(infoVisibility);
                            }
                        } else {
                            infoVisibility = View.GONE;
                            if (yearHeading != null) {
                                yearHeading.setVisibility(infoVisibility);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(infoVisibility);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(infoVisibility);
                            }
                        }
                        infoVisibility = View.VISIBLE;
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(infoVisibility);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(infoVisibility);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackShoutcast);
                                shoutcastText.setVisibility(infoVisibility);
                            }
                        } else {
                            infoVisibility = View.GONE;
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(infoVisibility);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(infoVisibility);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(infoVisibility);
                            }
                        }
                        infoVisibility = View.VISIBLE;
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackDescription != null) && (trackDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(infoVisibility);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(infoVisibility);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackDescription);
                                descriptionText.setVisibility(infoVisibility);
                                // The saved scroll offset is applied in a posted runnable, which
                                // runs on a later pass of the UI thread, after this method has
                                // returned and the new text is in place.
                                final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            infoVisibility = View.GONE;
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(infoVisibility);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(infoVisibility);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(infoVisibility);
                            }
                        }
                    }
                }
                break;
            }
            // Starts one background fetch for pendingItem, picked by the kind of item: stream
            // metadata for live items, embedded tags for assets, remote tags otherwise. Each path
            // ends by removing dialog 3 and showing dialog 2 with the track fields filled.
            case 3: {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // A live stream whose uri equals lastBadHtml skips the network fetch and shows
                    // empty metadata at once.
                    if (item.type.isLive()) {
                        if (hasNewErrorHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask.MetadataCallback callback = new MetadataTask.MetadataCallback(){
                                @Override
                                public void onMetadata(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String message, int responseCode) {
                                    // For response codes -3 and -1 the message is kept in
                                    // lastBadHtml; any error still opens the dialog, with empty
                                    // metadata.
                                    if (responseCode == -3 || responseCode == -1) {
                                        lastBadHtml = message;
                                    }
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            };
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Shared by the asset and remote tasks. A null trackInfo gives empty
                        // artist, album and year, which onPrepareDialog then hides, while the
                        // title and description always come from the playlist item.
                        TrackInfoCallback callback = new TrackInfoCallback(){
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                removeDialog(3);
                                pendingItem = null;
                                trackTitle = item.title;
                                if (trackInfo != null){
                                    trackArtist = trackInfo.artist;
                                    trackAlbum = trackInfo.album;
                                    trackYear = trackInfo.year;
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
                                showDialog(2);
                            }
                        };
                        // The asset path is the playlist folder plus the item uri: folder F and
                        // uri a.mp3 open "F/a.mp3", while a null or empty folder opens "a.mp3" as
                        // it is.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String assetName = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null) {
                                    if (!"".equals(folderName)) {
                                        assetName = folderName + "/" + assetName;
                                    }
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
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
                                        showDialog(2);
                                    }
                                });
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted runnable and a toast reports it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio229157.this,
                                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu item for the stored repeat mode is checked; OFF and any unlisted mode keep
        // the off item.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // The off submenu item is the default selection. ONE_TRACK and ALL_TRACKS each pick
                // their own item.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        break;
                    }
                }
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by ensureStoragePermissionThenSet. A grant
     * in the first result calls setAudioAs with the stored position; a denial, or an empty result
     * array from an interrupted request, sets nothing. Both pending fields are cleared for every
     * code, including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults){
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the screen returns from the background, an expandable playlist is refreshed from the
     * manager's last status: EXPANDED starts a new expansion, SAVED reloads the file with a
     * 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio229157_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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
     * Marks that the activity is being recreated for a configuration change, so onDestroy keeps
     * playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while track info is showing;
     * otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * A missing TelephonyManager counts as having a phone radio, so ringtone options stay
     * available in that case.
     */
    private boolean hasCellularNetwork() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Builds the share text for an item. Title T with artist A and year Y gives "T (A, Y)"; an
     * empty artist with album B gives "T (B)"; a remote item then appends a space and its uri. An
     * item without a title uses its uri alone. The result is wrapped in listening_to even when it
     * is empty.
     */
    private String describeTrack(AudioItem item){
        String str = "";
        if (item != null){
            String title = item.title;
            if ((title != null) && (title.length() > 0)){
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                str = title;
                if (hasArtist || hasAlbum || hasYear){
                    str += " (";
                    if (hasArtist){
                        str += artist;
                        if (hasAlbum){
                            str += ", " + album;
                        }
                        if (hasYear){
                            str += ", " + year;
                        }
                    } else if (hasAlbum){
                        str += album;
                        if (hasYear){
                            str += ", " + year;
                        }
                    } else if (hasYear){
                        str += year;
                    }
                    str += ")";
                }
                if (item.isRemote()){
                    if (str.length() > 0){
                        str += " ";
                    }
                    str += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)){
                    str = item.uri;
                }
            }
        }
        String msg = getString(R.string.listening_to, str);
        return msg;
    }

    // Fills the track info fields from stream metadata
    private void fillStreamTrackInfo(AudioItem item, TrackMetadata metadata) {
        String details;
        // The metadata is compared by reference with the shared empty instance. Any other instance
        // is formatted, with the song title placed below the item title after a blank line.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0
                ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // The details text has one line each for online or offline status (status non-zero
            // counts as online), current and unique listeners, peak listeners, max listeners and
            // bitrate; dialog 2 shows it in the shoutcast section.
            details = new StringBuilder()
                .append(getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(newline)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackTitle = item.title;
            details = "";
        }
        // Artist, album and year are cleared so that tags from a previously viewed track do not
        // show for a stream.
        trackShoutcast = details;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Task references are cleared at once so a later cancel does not act on a finished task. The
     * dialog switch goes through handler, which was built on the UI thread during construction, so
     * the dialog calls run there whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri gives false, which
     * leads to empty metadata without a fetch.
     */
    private boolean hasNewErrorHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the text for onSaveInstanceState and shows it; the view is looked up lazily, since
     * onStop and playTrackAt clear the cached reference.
     */
    private void showStatusText(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing at this time
            } else if ("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action)) {
                // do nothing at this time
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded lists replace the current
     * playlist, keep the stored repeat and shuffle modes, take over the service's current track
     * when both lists share an identity, and redraw the rows. A failed load falls back to a full
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio229157.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, from the old list: true when the bound
                // service has no list or holds one that isSameAs the list being replaced.
                boolean isAutoPlay = (audioService != null) && (
                    (audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist)
                );
                // The stored modes are put on the new list, so a list read from a file does not
                // override the user's repeat setting.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio229157_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist target = playlist;
                    if (audioService != null) {
                        boolean targetOk = true;
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null) {
                            Playlist.prepare();
                            // If the service's list is not equal to this playlist but has
                            // the same id, the current track is carried over. The service's index
                            // is trusted only if it points at the same track the service reports
                            // as current. Otherwise the current item is looked up first by
                            // identity, then by uri. An index of -1 or one out of range leaves the
                            // new list's index untouched.
                            if (!serviceList.equals((Object) playlist)) {
                                if (serviceList.isSameAs(target)) {
                                    int cur = serviceList.getCurrentIndex();
                                    if ((cur == -1) ||
                                        !AudioItem.areSame(serviceList.getItem(cur), audioService.getCurrentItem())) {
                                        AudioItem current = audioService.getCurrentItem();
                                        if (current != null) {
                                            cur = target.indexOf(current);
                                            if (cur == -1) {
                                                cur = target.indexOfUri(current.uri);
                                            }
                                        } else {
                                            cur = -1;
                                        }
                                    }
                                    if (target.isValidIndex(cur)) {
                                        target.setCurrentIndex(cur);
                                    }
                                } else {
                                    // the service holds an unrelated playlist
                                    targetOk = false;
                                }
                            }
                            if (targetOk) {
                                // The playback state comes from the service, so the new list
                                // records whether it is playing, paused or stopped.
                                target.playbackState = audioService.getState();
                            }
                        }
                        // The service receives the new list when it had none or one with the same
                        // identity; an unrelated list stays with the service, and only this screen
                        // switches.
                        if (targetOk) {
                            audioService.setPlaylist(target);
                            audioService.playerType = 1;
                        }
                    }
                    refreshList();
                    // The merged list is written back so the next load starts from the updated
                    // index and state.
                    savePlaylist();
                    if (isAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.Audio229157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed or stale load falls back to rebuilding the playlist from its resources.
                expandPlaylist();
            } else if ("com.brametia.scaryringtonestodays.Audio229157.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like PLAYLIST_LOADED except that no save is sent, because the expand
                // request already asked the manager to save afterwards; the refresh spinner stops
                // at the end.
                boolean isAutoPlay = (audioService != null) && (
                    (audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist)
                );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio229157_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist target = playlist;
                    if (audioService != null) {
                        boolean targetOk = true;
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null) {
                            Playlist.prepare();
                            if (!serviceList.equals((Object) playlist)) {
                                if (serviceList.isSameAs(target)) {
                                    int cur = serviceList.getCurrentIndex();
                                    if ((cur == -1) ||
                                        !AudioItem.areSame(serviceList.getItem(cur), audioService.getCurrentItem())) {
                                        AudioItem current = audioService.getCurrentItem();
                                        if (current != null) {
                                            cur = target.indexOf(current);
                                            if (cur == -1) {
                                                cur = target.indexOfUri(current.uri);
                                            }
                                        } else {
                                            cur = -1;
                                        }
                                    }
                                    if (target.isValidIndex(cur)) {
                                        target.setCurrentIndex(cur);
                                    }
                                } else {
                                    // the service holds an unrelated playlist
                                    targetOk = false;
                                }
                            }
                            if (targetOk) {
                                target.playbackState = audioService.getState();
                            }
                        }
                        if (targetOk) {
                            audioService.setPlaylist(target);
                            audioService.playerType = 1;
                        }
                    }
                    refreshList();
                    if (isAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshProgress();
            } else if ("com.brametia.scaryringtonestodays.Audio229157.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // we don't _need_ to do anything for this event
            } else if ("com.brametia.scaryringtonestodays.Audio229157.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name is parsed with valueOf, which throws IllegalArgumentException
                // for a name that is not a PlaylistStatus; only ERROR_EXPANDING changes anything
                // here.
                String statusName = intent.getStringExtra(
                    "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // Stop any loading/refreshing animation
                            stopRefreshProgress();
                            break;
                        }
                        default: {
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
     * Broadcasts from the player are ignored unless the service holds this playlist, so another
     * screen's playback does not redraw these rows. A state change redraws the rows, a position
     * change moves the seek bar and the time text, and an error message is shown as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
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
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        String progressText = TimeFormatter.format(seekPosition);
                        timeCurrentView.setText(progressText);
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                    "com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Copies the service position to the seek bar and the time text, and reposts itself every 1000
     * ms while the service is playing, so the updates stop on their own once playback ends. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1){
                        seekBar.setProgress(position);
                        if (timeCurrentView == null){
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null){
                            String result = TimeFormatter.format(position);
                            timeCurrentView.setText(result);
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null){
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null){
                            timeCurrentView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * If the menu item exists, its action view expands now; otherwise the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a spinner requested earlier does
     * not appear once the work is done.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is published to the manager's static holder before the SAVE intent goes out, so
     * the manager saves this exact list; the result comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist(){
        Intent saveIntent = new Intent("com.brametia.scaryringtonestodays.Audio229157.PlaylistManager.action.SAVE",
            null, this, Audio229157_PlaylistManager.class);
        saveIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
            "Audio229157_playlist.json");
        Audio229157_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read the saved file, passing the maximum age the caller allows; the
     * outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs){
        Intent loadIntent = new Intent("com.brametia.scaryringtonestodays.Audio229157.PlaylistManager.action.LOAD",
            null, this, Audio229157_PlaylistManager.class);
        loadIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
            "Audio229157_playlist.json");
        loadIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Publishes an empty builder-made playlist as the manager's current list, then sends the
     * resource array ids so the service can fill it in the background. The folder must match
     * the one used in onCreate. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist(){
        Intent expandIntent = new Intent("com.brametia.scaryringtonestodays.Audio229157.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio229157_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio229157/playlist_711100_617121_229157";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist newList = expander.build();
        Audio229157_PlaylistManager.setCurrentPlaylist(newList);
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio229157_track_files);
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio229157_track_titles);
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio229157_track_descriptions);
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio229157_track_types);
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
            "Audio229157_playlist.json");
        expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(expandIntent);
        // The spinner starts after the request is sent; PLAYLIST_EXPANDED or ERROR_EXPANDING stops
        // it.
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by saveListIndex (0 if none). A pending auto-play runs here when the service bound
     * before the playlist was ready, with the same stopped or paused-elsewhere rule as
     * onServiceConnected.
     */
    private void refreshList(){
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio229157));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null){
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null){
                layoutManager.scrollToPosition(index);
            }
        }
        if (autoPlayPending){
            if ((playlist != null) && (audioService != null)){
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)){
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the preferences file that applyRepeatMode writes, defaulting to OFF.
     * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode. The
     * playlist, the service and OFF are consulted, in that order, when no mode was found.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(
            "com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null){
            String modeName = settings.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null){
            if (playlist != null){
                repeatMode = playlist.repeatMode;
            } else if (audioService != null){
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The result is SEQUENTIAL as assigned here; the fallbacks below are consulted only when
        // this value is null.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null){
            if (playlist != null){
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null){
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible, and commit
     * writes it synchronously so refreshList can read it right away.
     */
    private void saveListIndex(){
        if (layoutManager != null){
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION){
                first = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null){
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null){
                    editor.putInt("listIndex", first);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the soundboard service with the start action and player type 1 unless a bind is
     * already in place or pending, then registers the three receivers. Each receiver is registered
     * only while its field is null, so repeated starts do not register twice; onStop unregisters
     * and clears them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent i = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START", null,
                this, SoundboardService.class);
            i.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter1 = new IntentFilter(
                "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            filter1.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter1);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter2 = new IntentFilter(
                "com.brametia.scaryringtonestodays.Audio229157.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.brametia.scaryringtonestodays.Audio229157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.brametia.scaryringtonestodays.Audio229157.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.brametia.scaryringtonestodays.Audio229157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.brametia.scaryringtonestodays.Audio229157.PlaylistManager.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter2);
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value; dismissing the
     * dialog goes to onCancel instead.
     */
    private void showConfirmDialog(
        String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(R.string.confirm_ok_button, onClick).setNegativeButton(R.string.confirm_cancel_button, onClick)
            .setOnCancelListener(onCancel).create().show();
    }

    /**
     * Produces "soundboard_event" from the lower-cased activity type.
     */
    private static String analyticsEventName(){
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding, so two
     * writes do not overlap. Then the cache scan is cancelled, the service is unbound, the
     * receivers are unregistered, cached views are dropped and the spinner stops, the reverse of
     * onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable){
            if (!Audio229157_PlaylistManager.isSavingOrExpanding(this)){
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null){
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Applies the mode to the service, the playlist and the shared preferences that getRepeatMode
     * reads, so the choice survives restarts. A null or empty label, as passed from the options
     * menu, shows no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastLabel){
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences(
            "com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastLabel != null) && (toastLabel.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastLabel);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 is ignored, so the last valid toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * When the user leaves the screen, for example with Home, playback stops unless a
     * configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if ((audioService != null) && !retainingConfig) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
            }
        }
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int resId = R.string.Audio229157_activity_title;
        String localizedString = getString(resId);
        return localizedString;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared navigation helper for this activity with the fixed "material" key.
        return sNavigationHelper.isReachable(Audio229157.this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is pending, the chain continues with the storage
     * permission step; otherwise both pending fields are cleared, so a declined screen leaves
     * nothing queued.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) &&
                    (pendingTrackIndex != -1)) {
                    ensureStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

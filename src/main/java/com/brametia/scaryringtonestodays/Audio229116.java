/*
 * Shows a soundboard list of audio tracks, plays them through a bound AudioService, and lets the
 * user make a track the ringtone, notification sound or alarm sound through SetRingtoneService
 * once the write-settings and storage permissions are granted. The playlist is either built at
 * once from resource arrays in onCreate or loaded and expanded by Audio229116_PlaylistManager.
 * That manager replies with broadcasts, and PlaylistManagerReceiver then swaps in the new list,
 * syncs it with the service and redraws the adapter. onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them. Track-info lookups run
 * as background tasks whose results are posted back to show a dialog. Playback is stopped when the
 * user leaves the screen or pauses it without rotating.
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

public class Audio229116 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Each request code serves two purposes. It is passed to requestPermissions as the runtime
     * request code, and it is stored in pendingPermissionRequest as the pending action.
     * checkPermissionAndSet and onRequestPermissionsResult map each code back to its sound type,
     * so the three codes must stay distinct from each other.
     */
    private final static int REQUEST_SET_RINGTONE = 1;
    private final static int REQUEST_SET_NOTIFICATION = 2;
    private final static int REQUEST_SET_ALARM = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen. Its separate
     * value lets onActivityResult pick that result out from the permission codes above.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Values handed to SetRingtoneService as the RINGTONE_TYPE extra and to soundTypeName. Any
     * value other than these three makes soundTypeName throw.
     */
    private final static int SOUND_TYPE_RINGTONE = 1;
    private final static int SOUND_TYPE_NOTIFICATION = 2;
    private final static int SOUND_TYPE_ALARM = 4;

    /**
     * The action and track position that wait on a permission answer, with -1 meaning that nothing
     * is pending. checkPermissionAndSet and requestWriteSettings set both together, and every
     * outcome (grant, denial, cancel, the negative button) resets both to -1. These fields are not
     * saved in the instance state, so a pending request is lost if the activity is recreated.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    private static boolean sShowDebug = true;

    /**
     * Static, so every instance of this screen shares one checker. isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Replaced in each onStart with the player type read from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Holds -1 until onCreate fills it from AppUtils.getAppIndex. The share actions use it to get
     * the app name for the fallback "listening to" text.
     */
    int stationId = -1;
    /**
     * True only on a fresh launch, with no saved state. Either refreshList or onServiceConnected
     * consumes it, whichever first has both a playlist and a bound service, to start track 0 once.
     * Each of them clears it so that the track is not started twice.
     */
    private boolean needsPlaylistLoad;

    /**
     * onPause sets this to false. During a configuration change,
     * onRetainCustomNonConfigurationInstance runs after onPause and sets it to true. onDestroy and
     * onUserLeaveHint then see true and leave playback running across the rotation.
     */
    private boolean isRetaining;

    /**
     * Set from onToolbarSwatchReady whenever a real color (not -1) arrives.
     */
    private int toolbarColor;

    /**
     * Whether the track arrays need expanding by the playlist manager rather than a direct build.
     * It is kept in the instance state, decides whether onStop saves the playlist, and decides
     * whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * needRefreshAction decides whether the refresh item stays in the options menu.
     * refreshProgressShown records a request to show progress that arrived before the menu item
     * existed. refreshMenuItem is null whenever the item was removed or the menu is not built yet.
     */
    private boolean needRefreshAction;
    private boolean refreshProgressShown;
    private MenuItem refreshMenuItem;

    /**
     * IDs for the managed dialog API. showDialog creates the dialog through onCreateDialog the
     * first time and fills it through onPrepareDialog each time it is shown.
     */
    private final static int DIALOG_PROGRESS = 3;
    private final static int DIALOG_TRACK_INFO = 2;

    /**
     * Returns a user-friendly name for an audio type.
     * @param type 1 for a ringtone, 2 for a notification sound or 4 for an alarm sound
     * @return A user-friendly name
     */
    private String soundTypeName(int type) {
        // Callers must pass one of the three SOUND_TYPE constants. Every other value leaves the
        // switch and throws IllegalArgumentException. setAsSound forwards its type unchanged, and
        // its callers only pass these constants.
        switch (type) {
            case SOUND_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case SOUND_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case SOUND_TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                break;
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Returns the analytics event category for this screen.
     */
    private static String soundboardEventName() {
        // Lower-cases the screen type and adds a suffix, so the result is "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /*************************************************************************
     * PlaylistAdapter.ItemClickListener and ContextMenuListener callbacks
     *************************************************************************/

    @Override
    public void onItemClick(int position) {
        // Negative positions are dropped before playTrack, because that method would otherwise
        // write the position into the playlist as its current index.
        if (position < 0) {
            return;
        }
        playTrack(position);
        soundboardEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * These flags control which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. shareEnabled is false, so no share entry is added.
     * shareVisible is false, so onCreateOptionsMenu removes the share action. blinkTimer toggles
     * blinkVisible.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    private boolean blinkVisible = false;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid index. Each entry carries the row position as its
        // item ID and the action as its group ID, which onContextItemSelected decodes. Without an
        // item, the header falls back to a generic title.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on phone-capable devices. setAsSound repeats this
            // check, because the ringtone path can also be reached through permission callbacks.
            if (ringtoneEnabled && isPhoneCapable()) {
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

    /**
     * Handles item selections
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu encodes the track position as the item ID and the action as the group
        // ID, as set in onCreateItemContextMenu. Group 1 sets the ringtone, 2 the notification sound, 3
        // the alarm sound and 4 shares.
        int position = item.getItemId();
        // An item ID of -1 carries no row position, so it goes straight to the superclass. For the
        // known groups, leaving the switch with break still reports the item as handled.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 need two permissions in order. If writing system settings is
                    // not allowed, requestWriteSettings stores the request and onActivityResult
                    // resumes it. Only after that does checkPermissionAndSet check the storage
                    // permission and call setAsSound.
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(REQUEST_SET_RINGTONE, position);
                            return true;
                        }
                        checkPermissionAndSet(REQUEST_SET_RINGTONE, position);
                        return true;
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
                            return true;
                        }
                        checkPermissionAndSet(REQUEST_SET_NOTIFICATION, position);
                        return true;
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(REQUEST_SET_ALARM, position);
                            return true;
                        }
                        checkPermissionAndSet(REQUEST_SET_ALARM, position);
                        return true;
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // Builds a plain-text ACTION_SEND from the track description. A missing
                        // item or playlist shows a toast instead, and no chooser is started.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String desc = describeTrack(audioItem);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            }
                            else {
                                int resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            int resId = R.string.error_no_playlist;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Records the item as pendingItem and shows the progress dialog. onPrepareDialog
                // then starts the info lookup for pendingItem, so pendingItem must be set before
                // showDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    return true;

                // Queues a download that plays when it finishes. It goes through the bound cache
                // service if there is one, or otherwise through a DOWNLOAD intent that carries
                // FROM_URI and AUTOPLAY=true. Live items are never downloaded, and
                // non-downloadable items fall through.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (audioItem.type.isLive()) {
                                return true;
                            }
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.brametia.scaryringtonestodays.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.brametia.scaryringtonestodays.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            soundboardEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;

                // Same as group 11 but with autoplay off. This group reports handled even when
                // nothing was queued.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (audioItem.type.isLive()) {
                                return true;
                            }
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.brametia.scaryringtonestodays.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.brametia.scaryringtonestodays.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    return true;

                // A download can be cancelled only through a bound cache service. There is no
                // intent fallback here.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                // Both of these groups start playback at the row position, like a plain row tap.
                case 14:
                case 15:
                    playTrack(position);
                    soundboardEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pausing applies only when the service holds this list and the row is its current
                // track. For any other row nothing is sent.
                case 16:
                    boolean save = false;
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        boolean loadItem = playing && playlist.isCurrentIndex(position);
                        if (loadItem) {
                            save = true;
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    if (save) {
                        return true;
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        boolean loadItem = playing && playlist.isCurrentIndex(position);
                        if (loadItem) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // The rewind targets the playing item, or just the cache entry of another row. In
                // both cases the whole list is redrawn afterwards, so the row shows its reset
                // state.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean invalidate = false;
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        boolean loadItem = playing && playlist.isCurrentIndex(position);
                        if (loadItem) {
                            invalidate = true;
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            // Rewinding also resets the cached size to 0 for that uri. When this
                            // item is not the one playing, only the cache entry is reset.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(position), 0);
                            }
                        }
                        else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                            invalidate = true;
                        }
                        if (invalidate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                        break;
                    }
                    break;

                // Removes the cached file for the row through the bound cache service, or through
                // a DELETE intent with FROM_URI when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.brametia.scaryringtonestodays.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Group IDs that this screen does not define belong to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /*************************************************************************
     * Activity overrides
     *************************************************************************/

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides the return value. An item left unhandled, such as a repeat choice made
        // with no playlist, is passed on to the superclass.
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The scroll position is saved before the re-expansion starts, so that refreshList can
            // scroll back to the same row when the EXPANDED broadcast delivers the new list.
            case R.id.refresh: {
                saveListIndex();
                startPlaylistExpand();
                soundboardEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The repeat choices from the menu pass a null message, so setRepeatMode updates the
            // service, the playlist and the preferences without a toast.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                Intent intent = null;
                String desc = "";
                // While the service has a track, the share text comes from its now-playing text and
                // current item. The placeholder "no track" status is skipped. Otherwise the
                // playlist's current track is described. If all of that is empty, the station name
                // is shared.
                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(
                            getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, status);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (desc.length() > 0)
                            desc += " ";
                        desc += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        desc = describeTrack(audioItem);
                    }
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to,
                            AppUtils.getAppName(this, stationId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            // The stop action is reported as handled even when no service is bound and nothing is
            // sent.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        // Runs when the user leaves through Home or a similar action. Playback stops unless the
        // activity is being kept across a configuration change. The stop is sent as a service
        // intent, so the service itself handles the change of state.
        if (audioService != null && !isRetaining) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int score) {
        // -1 means no usable swatch color, so the previous toolbar color is kept.
        if (color != -1)
            toolbarColor = color;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called when returning from the write-settings screen; continues setting
     * the pending sound if the permission was granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the user comes back from the write-settings screen and the permission is still
        // missing, the pending request is dropped. Otherwise the stored action and track continue
        // through the storage-permission check. The result code is not used; the decision rests
        // only on canWriteSettings.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (!canWriteSettings()) {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                else if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    checkPermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code sends a grant to setAsSound with the stored track. An empty result
        // array, which Android delivers when the request is interrupted, counts as a denial. The
        // pending fields are cleared after every branch, including the superclass case, so they
        // are read before they are reset.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, SOUND_TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Handles the back button.
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the Play, Pause, Stop, Previous, Next, shuffle and repeat buttons.
     *
     * @param view The view that was clicked
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored. Every other view is matched by ID.
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Hands this list to the service and sends a play intent with the playlist's current
        // index, or with index 0 when there is no playlist. The player-type extra 1 matches the
        // playerType set on the service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(
                        "com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
                        trackIndex);
                intent.putExtra(
                        "com.brametia.scaryringtonestodays.extra.PLAYER_TYPE",
                        1);
                startService(intent);
                soundboardEventName();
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
            // While the service holds this list, the service moves to the previous track.
            // Otherwise only the local current index moves, and the list is redrawn so the
            // highlighted row follows it.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Mirrors the previous-track branch. Without service playback, the playlist advances
            // in MANUAL mode and the list is redrawn.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String msg = getString(R.string.audio_shuffle_is_on);
            }
            else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String msg = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves to the next repeat mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, and shows a toast naming the new mode.
            switch (getRepeatMode()) {
                case OFF:
                    String msg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    break;
                case ONE_TRACK:
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    break;
                case ALL_TRACKS:
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    break;
            }
        }
    }

    /**
     * Saves the state of the main activity.
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        // Every key written here is read back in onCreate under the same name, so the two lists
        // must be changed together. The dialog scroll offset is saved only while the track-info
        // dialog is open; otherwise onCreate reads the default of 0.
        super.onSaveInstanceState(state);
        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", infoTitle);
        state.putString("TrackInfoAlbum", infoAlbum);
        state.putString("TrackInfoArtist", infoArtist);
        state.putString("TrackInfoYear", infoYear);
        state.putString("TrackInfoShoutcast", infoShoutcast);
        state.putString("TrackInfoDescription", infoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /*************************************************************************
     * Activity life cycle and options menu/toolbar customization callbacks
     *************************************************************************/

    @Override
    protected void setContentView() {
        // This layout must contain the recycler, contentAdLayout, track_title and time_current
        // views that later code looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio229116_activity_title);

        // Rows do not change the RecyclerView's own size, so setHasFixedSize lets it skip a
        // relayout when the adapter changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the station ID.
        if (stationId == -1) {
            stationId = AppUtils.getAppIndex(this);
        }

        boolean gettingTrackInfo = false;
        boolean showTrackInfo = false;
        // Restores the state that onSaveInstanceState wrote. gettingTrackInfo is true when a
        // lookup was in progress, and it later shortens the playlist load age.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a launch with no saved state triggers the one-time auto-play of track 0.
        needsPlaylistLoad = (savedInstanceState == null);

        // When the manager is idle, an expandable list is requested with a maximum age. The age is
        // 0 while a track-info dialog is shown or pending, and 86,400,000 ms (24 hours) otherwise.
        // A list that is not expandable is built directly from the four resource arrays under its
        // asset folder and shown at once.
        if (!Audio229116_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio229116_track_types,
                    R.array.Audio229116_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long ageMillis = (showingTrackInfo || gettingTrackInfo) ?
                        0L : 86400000L;
                requestPlaylistLoad(ageMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio229116/playlist_711100_617121_229116";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this,
                        R.array.Audio229116_track_files,
                        R.array.Audio229116_track_titles,
                        R.array.Audio229116_track_descriptions,
                        R.array.Audio229116_track_types);
                tracksExpander.source = Playlist.PlaylistSource.MANUAL;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        }
        else {
            // The manager is already busy, so the playlist arrives later through
            // PlaylistManagerReceiver. On a fresh launch, only the refresh flags are set here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio229116_track_types,
                        R.array.Audio229116_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, progress is requested now. Because the menu usually
            // does not exist yet, showRefreshProgress only marks it pending, and
            // onCreateOptionsMenu shows it later.
            if (Audio229116_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure the advertising banner.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation time. onPause compares it with the current rotation to
        // tell a rotation from a real pause.
        Display defaultDisplay = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share action is removed unless shareVisible is set. The refresh action is kept only
        // when needRefreshAction is set, and a progress request that came earlier is applied once
        // the item exists.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown)
                showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the menu item of the current repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The repeat submenu is checked again each time the menu opens, so it reflects the mode
        // stored in the preferences even after a change made through the indicator button.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // OFF leaves repeat_mode_off checked; ONE_TRACK and ALL_TRACKS move the check to
                // their own items.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Playback stops here unless the activity is being kept for a configuration change. A
        // running info lookup is cancelled, and the item and service references are dropped so
        // that callbacks arriving later find nothing pending.
        super.onDestroy();

        if (audioService != null && !isRetaining && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(intent);
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Binds the soundboard service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // The service is bound only when it is neither bound nor requested. bindRequested stops a
        // second bind while the first connection is still coming in, and onStop resets both flags.
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null.
        super.onStart();

        // Get the podcast player preference.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind the service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.brametia.scaryringtonestodays.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist, unbinds the service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        // An expandable list is saved unless the manager is already saving. The background cache
        // task is cancelled and the service is unbound. The cached views are set to null so they
        // are looked up again, and hiding the refresh progress also clears its pending flag.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio229116_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (playlistLoader != null) {
            playlistLoader.cancel(true);
            playlistLoader = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // If the display cannot be read, playback is left running. The list scroll position is
        // saved each time. isRetaining is reset here, so only a retain call that comes after this
        // pause can keep playback alive.
        super.onPause();
        // Stop playback unless the screen rotation has changed.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display defaultDisplay = ((WindowManager)
                        getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (defaultDisplay != null) {
                    int currentRotation = defaultDisplay.getRotation();
                    if (lastRotation == currentRotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        saveListIndex();
        isRetaining = false;
    }

    @Override
    protected void onRestart() {
        // When coming back to a stopped expandable list, the manager's stored status decides what
        // happens. EXPANDED starts a fresh expansion, SAVED reloads with the 24-hour maximum age,
        // and any other status leaves the list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio229116_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs during a configuration change, after onPause. The flag tells onDestroy and
        // onUserLeaveHint to keep playback going.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio229116_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starts the service to load the playlist without expanding it.
     */
    private void requestPlaylistLoad(long ageMillis) {
        // Uses the same JSON file name as savePlaylist and startPlaylistExpand, so a load reads
        // what those wrote. The age is in milliseconds.
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.action.LOAD", null,
                this, Audio229116_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                "Audio229116_playlist.json");
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageMillis);
        startService(intent);
    }

    /**
     * The last text shown in the track-title view. It is kept even when the view is missing so
     * that onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;

    /**
     * Builds "Title (album, artist, year) uri". Empty parts and their commas are dropped. For
     * example, title "A", artist "B" and year "1999" give "A (B, 1999)". The uri is appended only
     * when the item is remote. Without a title the uri alone is used. The result is always wrapped in
     * listening_to.
     */
    private String describeTrack(AudioItem audioItem) {
        String desc = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean test;

                // Get whether each of the important fields exist
                test = album != null && album.length() > 0;
                boolean gotAlbum = test;
                test = artist != null && artist.length() > 0;
                boolean gotArtist = test;
                test = year != null && year.length() > 0;
                boolean gotYear = test;

                // Build the album, artist and year part
                if (gotAlbum || gotArtist || gotYear) {
                    // Traced cases: album "X" alone gives "A (X)", year alone gives "A (1999)",
                    // and album with year gives "A (X, 1999)". The opening parenthesis is added
                    // only when at least one part exists.
                    title = title + " (";
                    if (gotAlbum) {
                        title += album;
                        if (gotArtist)
                            title += ", " + artist;
                        if (gotYear)
                            title += ", " + year;
                    }
                    else if (!gotArtist) {
                        if (gotYear)
                            title += year;
                    }
                    else {
                        title += artist;
                        if (gotYear)
                            title += ", " + year;
                    }
                    title += ")";
                }
                // Append the uri
                if (audioItem.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                desc = title;
            }
            else {
                // Without a title, the uri is used alone, whether or not the item is remote. An
                // empty uri leaves the description empty before it is wrapped.
                String str = audioItem.uri;
                if (str != null && str.length() > 0) {
                    desc = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Handles updates from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds this screen's list, so playback from
            // another playlist never redraws these rows. STATE_CHANGED redraws every row,
            // POSITION_CHANGED moves the seek bar and the time text in milliseconds, and ERROR
            // puts the message in the status line.
            String action = intent.getAction();
            boolean playlistPlaying = isPlaylistPlaying();
            if (!playlistPlaying) {
                return;
            }

            if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra(
                        "com.brametia.scaryringtonestodays.extra.STATE");
                final int playerType = intent.getIntExtra(
                        "com.brametia.scaryringtonestodays.extra.PLAYER_TYPE",
                        0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int msecs = intent.getIntExtra(
                            "com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msecs);
                    setTimeText(TimeFormatter.format(msecs));
                }
                else {
                    updatePlayerControls();
                }
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            }
            else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra(
                        "com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setStatusText(errorMsg);
            }
        }
    }

    /**
     * Handles updates from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast is handled the same way, by one call to updateCacheStatus.
            updateCacheStatus();
        }
    }

    /**
     * The view is looked up lazily, because onStop and playTrack set trackTitleView to null. The
     * text is stored first so it is kept even when the view cannot be found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks up the current-time view lazily, and skips the update if the layout has no such view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Hooks that currently do nothing and always report false.
    private static boolean updatePlayerControls() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean updateCacheStatus() {
        return false;
    }

    private static boolean startCacheCheck() {
        return false;
    }

    /**
     * Receives the results from the SetRingtoneService.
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

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * serviceBound becomes true in onServiceConnected, and becomes false on a disconnect or on
     * unbinding in onStop. bindRequested is true from the bind call until onStop, so overlapping
     * bind attempts are avoided.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Created when the activity is constructed, which happens on the main thread. Task callbacks
     * use it to post their dialog and field updates back to that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Receives updates from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // playlistPlaying is computed before the list is swapped. It is true when the service
            // has no playlist, or when its playlist matches the list being replaced. On LOADED,
            // the manager's list is adopted with the screen's repeat and shuffle modes, synced to
            // the service, redrawn and saved back. NOT_LOADED falls back to a full expansion.
            String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean playlistPlaying = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist != null) {
                        playlistPlaying = oldPlaylist.isSameAs(playlist);
                    }
                    else {
                        playlistPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio229116_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playlistPlaying) {
                        // audioService is not null here, because playlistPlaying can only be true
                        // when a service was present at the top of this branch.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    startCacheCheck();
                    updatePlayerControls();
                    updateCacheStatus();
                }
            }
            else if ("com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                startPlaylistExpand();
            }
            else if ("com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as LOADED, but without a save, because the expand request already
                // asked the manager to save after expanding. The refresh progress is hidden even
                // when no list came back.
                boolean playlistPlaying = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist != null) {
                        playlistPlaying = oldPlaylist.isSameAs(playlist);
                    }
                    else {
                        playlistPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio229116_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateCacheStatus();
                }
                hideRefreshProgress();
            }
            else if ("com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws on
                // any other string. Only a failed expansion changes the UI, by hiding the refresh
                // progress.
                String name = intent.getStringExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Hands the new playlist to the service, keeping the current track
     * selected when the service was playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the playlist field before calling, so playlist and newPlaylist are
        // then the same object. When the service's old list equals it, the index lookup is
        // skipped. When the old list is a different one that is not even the same list, the method
        // returns and leaves the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.equals((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old current index is trusted only while it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // as an object and then by uri. A result of -1 leaves the new list's own
                    // current index alone.
                    int index = oldPlaylist.getCurrentIndex();
                    // Example: if the old current index is 3 and the item at 3 is the one the
                    // service plays, 3 is kept and then applied if it is valid in the new list. If
                    // the service's item moved, its position is searched in the new list instead.
                    if (index == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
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
                // The playback state is copied whenever the service had any playlist, even when the
                // current index was not carried over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * The playlist built here carries only the folder, the source, the modes and the class name.
     * The manager gets the resource array IDs through the intent to fill it in, and saves the
     * result afterwards. Progress stays visible until an EXPANDED broadcast, or an ERROR with
     * ERROR_EXPANDING, hides it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio229116_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio229116/playlist_711100_617121_229116";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio229116_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio229116_track_files);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio229116_track_titles);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio229116_track_descriptions);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio229116_track_types);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                "Audio229116_playlist.json");
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Called when the current playlist has changed, such as when the
     * refresh button is pressed.
     */
    private void refreshList() {
        // The first call creates the adapter with this activity as both the click listener and the
        // context-menu listener. Later calls only swap its playlist. The list then scrolls to the
        // saved listIndex, which defaults to row 0.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio229116));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Go to the same spot you were before you left.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // The fresh-launch auto-play starts here if the service is already bound. If it is not,
        // onServiceConnected performs the same check when the connection arrives.
        if (needsPlaylistLoad && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean sameList = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
            needsPlaylistLoad = false;
        }
    }

    /**
     * Inflated in onCreateDialog for the track-info dialog and filled in onPrepareDialog.
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The scroll offset of the info dialog. It is reset to 0 for each new lookup and restored in
     * onPrepareDialog through a posted scroll, so the scroll happens after layout.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be shown. It is saved in the instance state, and the
     * dialog's Done and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Set from the metadata error callback and compared with the item uri in isNewBadHtml. While
     * the two are equal, a live item shows empty metadata instead of starting a new lookup.
     * volatile makes each write visible to later reads on any thread.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, cleared
     * when a result is shown or the lookup is cancelled, and saved as a Parcelable so that
     * onCreate knows a lookup was in progress.
     */
    AudioItem pendingItem;

    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    private int lastRotation = -1;

    /**
     * Checks the cache state of every playlist item in the background.
     */
    final class PlaylistLoadTask extends AsyncTask {

        Audio229116 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing is checked without both a playlist and a cache service, and the run then
            // reports no change.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean enableCache = NetworkState.isCacheAvailable();
                boolean downloadMainStream = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean playlistPlaying = owner
                            .playlist.isSameAs(owner.audioService.getPlaylist());
                    // When this list is not the one the service holds, rows are compared against
                    // an empty item, so no row counts as the current track.
                    AudioItem currAudioItem = playlistPlaying ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = owner.playlist.size();
                    // The loop also checks isCancelled, so onStop's cancel ends the pass between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean isCurrAudioItem =
                                    audioItem.isSameAs(currAudioItem);
                            // Check the cache state
                            if (owner.cacheService.hasItem(filename)) {
                                CacheItem cacheItem = owner
                                        .cacheService.getItem(filename);
                                // Clear its downloaded flag if caching is off or the file is gone.
                                if (cacheItem.downloaded) {
                                    boolean exists = enableCache && owner.cachedFileExists(filename);
                                    if (!exists) {
                                        owner.cacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading only when the network state
                                // allows it, and only for a downloadable item that is not live. A
                                // PLAYING or STREAMING mark on any row other than the current
                                // track is reset to STOPPED.
                                if (downloadMainStream &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLive()) {
                                            owner.cacheService.startDownload(
                                                    audioItem.uri,
                                                    false, false);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !isCurrAudioItem) {
                                        owner.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Mark the state of the current track
                            if (playlistPlaying && isCurrAudioItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(
                                                filename,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setStatus(
                                                filename,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(
                                            filename,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only the downloaded flags are checked against the
                    // files on disk.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (owner.cacheService.hasItem(filename)) {
                                CacheItem cacheItem = owner
                                        .cacheService.getItem(filename);
                                // Clear its downloaded flag if caching is off or the file is gone.
                                if (cacheItem.downloaded) {
                                    boolean exists = enableCache && owner.cachedFileExists(filename);
                                    if (!exists) {
                                        owner.cacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object object) {
            Boolean boolResult = (Boolean) object;
            if (!isCancelled() && boolResult &&
                    owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private PlaylistLoadTask playlistLoader;

    /**
     * Reports false when there is no cache service or no file name. Otherwise it checks whether
     * the path that the cache service gives for the name exists on disk.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Saves the scroll position of the list so that it can be scrolled to
     * the same place if the user comes back.
     */
    private void saveListIndex() {
        // Saves the first fully visible row, or 0 when no row is fully visible. commit writes
        // synchronously, so refreshList can read the value at once. Without a layout manager
        // nothing is saved.
        int index = -1;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences.Editor editor = null;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the list itself is handed over through the
     * manager's static current playlist. It must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229116.PlaylistManager.action.SAVE", null,
                this, Audio229116_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                "Audio229116_playlist.json");
        Audio229116_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the menu item is missing, the request is kept as pending. onCreateOptionsMenu calls this
     * again once the item exists, and the call then expands the item and clears the flag.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // Show the progress once the menu item exists.
            pending = true;
        }
        refreshProgressShown = pending;
    }

    /**
     * Clears the pending flag even when there is no menu item, so a later menu build does not show
     * stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShown = false;
    }

    /**
     * True when the service holds a list that matches this one. This does not require audio to be
     * playing at the moment.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing telephony manager counts as phone-capable. Only a reported PHONE_TYPE_NONE
     * disables ringtone setting.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The playlist index is set even when no adapter or item exists. The play intent carries the
     * index as TRACK_INDEX. audioService is only set through the connection, so the bind here
     * happens only after onStop or a disconnect has cleared serviceBound, and it reuses the play
     * intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra(
                        "com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
                        index);
                startService(intent);

                // Forces the activity to reload the view for the new item.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, item not
     * live, phone capability for a ringtone. Each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the asset folder and the sound type, and reports back
     * through SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        String state=Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    String msg;
                    if (audioItem.type.isLive()) {
                        msg = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else {
                        if (!isPhoneCapable() && type == SOUND_TYPE_RINGTONE) {
                            msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                        "com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                    intent.putExtra(
                        "com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra(
                        "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE",
                        type);
                    startService(intent);
                }
                else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored preference comes first. Its default is the name of OFF, so when the preferences
     * can be read the fallbacks are never used. A stored string that is not a RepeatMode name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString(
                    REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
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
     * The mode goes to the service, to the playlist and to the shared preferences file, so
     * getRepeatMode returns it across screens and restarts. One Toast object is reused, so quick
     * taps replace its text instead of piling up toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * For a pending live item, a metadata lookup starts unless its uri equals lastBadHtml.
     * Non-live items use AssetInfoTask for packaged assets and RemoteInfoTask otherwise. Both
     * routes end by showing the info dialog. With no pending item, the progress dialog is removed
     * and a toast is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View view = null;
        switch (id) {
            case DIALOG_PROGRESS: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            MetadataTask metadataTask = new MetadataTask(new MetadataTask.MetadataCallback() {
                                @Override
                                public void onMetadata(TrackMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                    // For error codes -3 and -1 the returned html is remembered in
                                    // lastBadHtml before the empty metadata is shown.
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastBadHtml = html;
                                    }
                                    showTrackInfo(audioItem, TrackMetadata.empty());
                                }
                            });
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] {audioItem.uri});
                            break;
                        }
                        showTrackInfo(audioItem, TrackMetadata.empty());
                        break;
                    }
                    pendingItem = audioItem;
                    // Shared by the asset and remote lookups. It replaces the progress dialog with
                    // the info dialog. A null result clears artist, album and year, so stale
                    // values are not shown.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_PROGRESS);
                            pendingItem = null;
                            infoTitle = audioItem.title;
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
                            infoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "Audio229116/playlist_711100_617121_229116" and uri
                            // "a.mp3" give "Audio229116/playlist_711100_617121_229116/a.mp3". A
                            // null or empty folder uses the uri alone.
                            String assetPath = folder != null && !"".equals(folder) ?
                                    folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // If the asset cannot be opened, the dialog still appears with
                                // only the title and description. The work is posted, so it runs
                                // after the current dialog preparation ends.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        pendingItem = null;
                                        trackInfoTask = null;
                                        infoTitle = audioItem.title;
                                        infoArtist = "";
                                        infoAlbum = "";
                                        infoYear = "";
                                        infoShoutcast = "";
                                        infoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[] {audioItem.uri});
                    break;
                }
                if (handler != null) {
                    // Posting defers the removal until the progress dialog has finished showing.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Audio229116.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only for a non-empty value, and hides all three
                // otherwise. A missing title shows track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)
                            trackInfoView
                                    .findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(infoTitle != null && infoTitle.length() > 0 ?
                                infoTitle : getString(R.string.track_has_no_title));
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);
                        }
                        else {
                            break;
                        }
                        // The saved scroll offset is restored only when the description section is
                        // shown. It is posted, so it runs after the ScrollView has been laid out.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        break;
                    }
                    else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
        // showDialog creates a fresh one. The info dialog's view is kept in trackInfoView for
        // onPrepareDialog. Done and cancel both clear showingTrackInfo, so a closed dialog is not
        // restored.
        LayoutInflater factory;
        ProgressDialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        });
                return dialog;

            case DIALOG_TRACK_INFO:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.Audio229116_activity_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
        return super.onCreateDialog(id);
    }

    /**
     * May be called from a task callback, so the fields are only reset here and all dialog work is
     * posted to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // Stream metadata has no artist, album or year.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";

                    // Format the metadata portion of the description.
                    String status = "";
                    // Example with metadata: item title "Station" and song "Tune" give the title
                    // "Station", two line separators, then "Tune". The status text lists online or
                    // offline, current and unique listeners, peak, maximum and bitrate, each on
                    // its own line, and fills the stream-status section. A non-zero status selects
                    // the online string.
                    if (metadata != null &&
                            metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        infoTitle = metadata.getSongTitle()
                            .length() > 0 ?
                                item.title + separator + separator +
                                metadata.getSongTitle() : item.title;
                        status = getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                        status += separator;
                        status += getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);
                        status += separator;
                        status += getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners);
                        status += separator;
                        status += getString(R.string.metadata_max_listeners,
                            metadata.maxListeners);
                        status += separator;
                        status += getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                    }
                    else {
                        // If no metadata, use the track title as the title.
                        infoTitle = item.title;
                    }
                    infoShoutcast = status;

                    // Use the track description.
                    infoDescription = item.description;

                    // Reset info Y position.
                    trackInfoScrollY = 0;

                    // Show the dialog.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sees if the specified HTML is not the last bad HTML that we got.
     *
     * @param html The HTML to be checked
     * @return true if it is a new bad HTML; false otherwise
     */
    private boolean isNewBadHtml(String html) {
        // A null uri is never treated as new, so a live item without a uri goes straight to empty
        // metadata.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * One listener serves both buttons and switches on which. The cancel listener covers Back or a
     * tap outside the dialog, where neither button is pressed.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm_ok_button, listener)
                .setNegativeButton(R.string.confirm_cancel_button, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pending action is stored first, so the permission callbacks know which track and type to
     * set. If the permission is already granted, the sound is set at once and the pending fields
     * are cleared. Otherwise the request goes out with this request code, after a rationale dialog
     * when Android asks for one, and onRequestPermissionsResult finishes the work.
     */
    private void checkPermissionAndSet(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingPermissionRequest still equals requestCode here,
                                    // unless another request replaced it while the dialog was
                                    // open.
                                    ActivityCompat.requestPermissions(Audio229116.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        },
                                        pendingPermissionRequest);
                                    break;
                                }
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(Audio229116.this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    },
                    requestCode);
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(position, SOUND_TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(position, SOUND_TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(position, SOUND_TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the settings
     * screen is never requested on those versions.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Requests that the user grant this app permission to write settings.
     *
     * @param requestCode The pending request
     * @param position The position of the track to set
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        // The pending action is stored before the dialog. The positive button opens the system
        // screen for this package, and onActivityResult resumes the action under
        // REQUEST_WRITE_SETTINGS. Any other answer drops it.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = position;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            msg,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    private Toast toast = null;
    /**
     * The preferences file and key for the repeat mode. getRepeatMode and setRepeatMode must use
     * the same pair.
     */
    final static String SOUNDBOARD_PREFERENCES = "com.brametia.scaryringtonestodays.SoundBoardActivity";
    final static String REPEAT_MODE_KEY = "REPEAT_MODE";

    private int flagA = -536870913;
    private int flagB = -536870913;

    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;

    private TextView timeCurrentView;
    private SeekBar seekBar;

    private TextView trackTitleView;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection with the service has been established,
        // giving us the service object we can use to interact with the service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's reference, and marking the
            // connection bound lets playTrack skip its own bind.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();

            if (playlist != null && audioService != null) {
                Playlist recentPlaylist = audioService.getPlaylist();
                // A service list that matches this one replaces the screen's own instance, so the
                // two share one current index and state. A non-empty list that does not match is
                // left in place; only a missing or empty list is replaced with this screen's list.
                if (recentPlaylist != null && recentPlaylist.size() != 0) {
                    if (playlist.isSameAs(recentPlaylist)) {
                        playlist = recentPlaylist;
                        audioService.playerType = 1;
                        // updateCacheStatus always returns false here, so auto-play is turned
                        // off.
                        audioService.setAutoPlay(updateCacheStatus());
                        updateCacheStatus();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(recentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(updateCacheStatus());
                }
                updateCacheStatus();

                // A fresh launch, with no saved state, starts the first track as soon as the
                // service is bound, if the service is stopped or paused on a different list. The
                // flag is cleared so that refreshList does not start it a second time.
                if (needsPlaylistLoad) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    needsPlaylistLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The audioService reference is kept. Clearing serviceBound lets playTrack bind again.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistLoader cacheConnectionHolder;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the cache service connection has been established,
        // giving us the service object we can use to interact with the cache service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is asked to load this screen's cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad("Audio229116_cache.dat");
            updateCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flags and holder are cleared. cacheService itself keeps its last reference.
            cacheBound = false;
            cacheConnectionHolder = null;
            updateCacheStatus();
        }
    };

    /**
     * Each tick applies blinkVisible to the time view and then flips it. Starting from false, the
     * first tick hides the time, the second shows it, and so on. Nothing happens while the view is
     * missing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar from the service position, showing "0:00" when the position is -1. It
     * posts itself again after 1000 ms only while audio is playing, so it stops by itself on pause
     * or stop. When the seek bar is missing, it falls back to updatePlayerControls.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // Make sure we have a current position.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                    return;
                }
                updatePlayerControls();
            }
        }
    };
}

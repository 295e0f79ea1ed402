/*
 * Drives a soundboard screen: a RecyclerView of audio tracks backed by a Playlist, playback
 * through a bound AudioService, download records through an AudioCacheService reference, and a row
 * context menu that sets a track as ringtone, notification or alarm sound, shares it, downloads it
 * or shows its track info. onCreate either builds the playlist from resource arrays or asks
 * Audio229114_PlaylistManager for it, and the manager's broadcasts, caught by
 * PlaylistManagerReceiver, swap the result in and hand it to the service. onStart binds the
 * service and registers three receivers, and onStop undoes both. A ringtone request is carried
 * across the WRITE_SETTINGS screen and the storage permission prompt in pendingRequestCode and
 * pendingTrackIndex. Track info is fetched by a background task picked in startTrackInfoTask,
 * whose callbacks fill the trackInfo fields that onPrepareDialog copies into the info dialog.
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

public class Audio229114
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Request code for the system WRITE_SETTINGS screen; onActivityResult matches on it to resume
     * a ringtone request that was waiting for that grant.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the showDialog/onCreateDialog API. TrackInfoFallbackRunnable and
     * TrackInfoResultCallback pass 2 and 3 as literals, so these values must stay in step with
     * them.
     */
    private static final int DIALOG_VIEW_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static boolean initialFlag = true;

    /**
     * Last status or error text put in the title view; kept so onSaveInstanceState can store it
     * and onCreate can show it again after recreation.
     */
    private String statusText;
    /**
     * True when the refresh progress should be running but no refresh menu item exists yet;
     * onCreateOptionsMenu replays refreshActionState once the item is there.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable on
     * a fresh start.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a playlist the playlist manager has to expand,
     * load and save; false means onCreate builds the playlist directly and the manager is not
     * used.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * True only on a fresh start with no saved state. Whichever of refreshList and the service
     * connection first sees both a playlist and a service may start track 0 and then clears it, so
     * this happens once.
     */
    private boolean needsInitialLoad;

    private AudioService audioService;
    /**
     * serviceBindRequested stops onStart from binding a second time while a bind is still in
     * flight; serviceBound turns true only when onServiceConnected runs, and both are cleared in
     * onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause; while it is set, onUserLeaveHint and onDestroy leave playback running.
     */
    private boolean retainingInstance;

    /**
     * One toast reused by setRepeatMode, so a quick run of repeat-mode changes replaces the shown
     * text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * -1 means not looked up yet; onCreate fills it from AppUtils.getAppIndex and both share paths
     * pass it to AppUtils.getAppName for the fallback text.
     */
    int regionCode = -1;

    /**
     * Ringtone action (request code 1 ringtone, 2 notification, 3 alarm) and row position held
     * while a permission dialog or the settings screen is open; -1 in both means nothing is
     * pending, and each dismissal path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Decide which entries onCreateItemContextMenu adds and whether the share action stays in the
     * options menu; onContextItemSelected checks the option flags again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = false;
    private boolean showShareAction = false;
    private int toolbarSwatch;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * lookup callbacks run their dialog and toast work there.
     */
    private final Handler handler = new Handler();

    /**
     * The same listener serves both buttons and tells them apart by its which argument (-1
     * positive, -2 negative); cancelListener covers back press or a touch outside, so callers can
     * clear pending state on every way out.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(R.string.confirm_ok_button, listener)
                .setNegativeButton(R.string.confirm_cancel_button, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * From API 23 writing system settings needs a separate user grant, checked with
     * Settings.System.canWrite; on older releases the manifest permission is enough, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        int sdkVersion = android.os.Build.VERSION.SDK_INT;

        if (sdkVersion >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Builds the share text: the title followed by whichever of artist, album and year are
     * non-empty in parentheses, then the uri for remote items; with no title the uri alone is
     * used. Example: title "Howl", empty artist, album "Night", empty year gives "Howl (Night)".
     * The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasA = artist != null && artist.length() > 0;
                boolean hasB = album != null && album.length() > 0;
                boolean hasC = year  != null && year.length()  > 0;

                // Parentheses appear only when at least one field is present; the chain below puts
                // ", " only between fields that exist, so there is never a leading or doubled
                // separator.
                if (hasA || hasB || hasC) {
                    String greeting = title + " (";

                    if (hasA) {
                        greeting += artist;

                        if (hasB) {
                            greeting += ", " + album;
                        }

                        if (hasC) {
                            greeting += ", " + year;
                        }
                    } else if (hasB) {
                        greeting += album;

                        if (hasC) {
                            greeting += ", " + year;
                        }
                    } else if (hasC) {
                        greeting += year;
                    }

                    greeting += ")";
                    title = greeting;
                }

                description = title;

                // A remote item also carries its uri, separated by one space from the title text.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            } else {
                // With no title the uri stands in; a null item, or one with neither title nor uri,
                // leaves the description empty inside listening_to.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Shared by every instance; isParentReachable asks it whether a parent of the "material" kind
     * can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no colour was found, and the swatch already held is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int dark) {
        if (primary != -1) {
            toolbarSwatch = primary;
        }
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Produces "soundboard_event".
     */
    private static String analyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio229114_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Answer to the storage permission prompt. Request codes 1 to 3 are the ones
     * requestRingtonePermission passes and map to ringtone, notification and alarm; a denial or an
     * empty result array, which the platform gives when the prompt is interrupted, does nothing.
     * The pending fields are cleared in every case, including codes left to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] results) {

        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request first because the answer arrives later in onActivityResult, which reads
     * pendingRequestCode and pendingTrackIndex to go on to requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        // Opens the system page where the user grants this package the right to
                        // change settings; the return lands in onActivityResult under
                        // REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    // Negative button or any other choice drops the pending request, so a later
                    // onActivityResult finds nothing to resume.
                    case -2:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Second gate after canWriteSettings: WRITE_EXTERNAL_STORAGE. If already granted it acts at
     * once and clears the pending fields; otherwise it shows an explanation dialog when the system
     * suggests one, or asks straight away, and the answer comes to onRequestPermissionsResult
     * under the same request code.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // 0 is PackageManager.PERMISSION_GRANTED.
        if (permissionCheck == 0) {
            // 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the
            // same types onRequestPermissionsResult names; request code 3 maps to type 4, not 3.
            switch (requestCode) {
                case 1:
                    setAsRingtoneType(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtoneType(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtoneType(trackIndex, 4);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // True after an earlier refusal that did not suppress future prompts; the dialog
            // explains first and the system prompt follows only on the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                // pendingRequestCode still holds the requestCode stored at the top
                                // of this method, so the answer is routed to the same case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(
                                        Audio229114.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                break;
                            case -2:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed: the system prompt is shown directly, and the pending
                // fields stay set until its answer arrives.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * loadPlaylist, expandPlaylist and savePlaylist all pass this name to the playlist manager, so
     * they read and write one stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio229114_playlist.json";

    /**
     * True only with a cache service attached and a file on disk at the path it maps the uri to; a
     * null or empty uri counts as not cached.
     */
    private boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Runs off the UI thread and brings cache records in line with reality: downloads whose file
     * is gone (or with no cache) are marked not downloaded, and play states follow the service.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Returns whether any cache record changed, so onPostExecute can skip the redraw when
         * nothing did. Both loops check isCancelled on each pass, so the cancel in onStop ends the
         * walk early; records already changed stay changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                // metered holds whether downloads are allowed now; it gates starting queued
                // downloads below.
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean metered = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean onPlaylistWithService = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays some other playlist, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = onPlaylistWithService ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem2 = item.isSameAs(currentItem);

                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // Downloaded is kept only when the cache is available and the
                                // file exists; any other case resets the flag.
                                if (cacheItem.downloaded && !(cacheAvailable && isCached(uri))) {
                                    audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // When downloads are allowed, queued non-live downloadable
                                // items are started without autoplay.
                                if (metered && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!onPlaylistWithService || !currentItem2)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's live state then overwrites the current row's record:
                            // STREAMING or PLAYING while it plays, PAUSED while paused; a stopped
                            // service leaves the record as set above.
                            if (onPlaylistWithService && currentItem2) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    audioCacheService.setStatus(uri, state);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag is checked, with the same rule as
                    // the branch above.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(cacheAvailable && isCached(uri))) {
                                audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes its result to onPostExecute as an Object.
            return new Boolean(changed);
        }

        /**
         * Nothing to undo on cancel; onPostExecute is not called for a cancelled task, so the list
         * is simply not redrawn.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Redraw only when the task ran to the end, something changed and the list still
            // exists.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Kept so onStop can cancel a running sync and drop it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Installs the adapter on the first call and otherwise swaps the current playlist into it,
     * then scrolls to the row saved under "listIndex" (0 if none). On a fresh start, once both a
     * playlist and a service exist, it plays track 0 if the service is stopped, or paused on
     * another playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio229114));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Activity-private preferences (mode 0), the same store saveScrollPosition writes.
            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Same first-start rule as in onServiceConnected; whichever runs first with both
            // objects present does the auto-play and clears needsInitialLoad.
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean onService = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !onService)) {
                    playTrack(0);
                }

                needsInitialLoad = false;
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever its play state;
     * AudioServiceReceiver and the prev/next buttons use it to choose between commanding the
     * service and moving only the local selection.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
     * in SETTINGS_FILE, where getRepeatMode reads it back; commit writes synchronously. A null or
     * empty message skips the toast, which is how the options menu changes it silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(SETTINGS_FILE, 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        boolean hasMessage = message != null && message.length() > 0;
        boolean showToast = hasMessage;

        if (hasMessage) {

            if (showToast) {

                // 0 is Toast.LENGTH_SHORT; the toast is created once and its text replaced on
                // later calls.
                if (toast == null) {
                    toast = Toast.makeText(this, "", 0);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE, so a device without a phone radio gives false; when
     * no telephony service is returned at all, a phone is assumed and the result is true.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Last step of a ringtone request: external storage must be mounted ("mounted" is
     * Environment.MEDIA_MOUNTED), the index valid and the item not a live stream. The item,
     * playlist folder and type then go to SetRingtoneService; each failed check ends in a long
     * toast instead.
     */
    private void setAsRingtoneType(int trackIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // Type 1 (ringtone) is refused on devices without phone service;
                        // notification and alarm sounds still go through.
                        if (!hasPhoneService() && type == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The playlist folder travels with the item; startTrackInfoTask shows
                            // that asset uris are resolved relative to that same folder.
                            Intent intent = new Intent(Audio229114.this, SetRingtoneService.class);

                            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RingtoneManager types 1, 2 and 4 to display names for error toasts; any other value
     * throws IllegalArgumentException, so callers may pass only these three.
     */
    private String ringtoneTypeName(int type) {
        int resId = 0;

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

    /**
     * Builds a row's menu. The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4
     * share) and the item id carries the row position, which onContextItemSelected reads back with
     * getGroupId and getItemId. An invalid position gets an empty menu, and the ringtone entry
     * needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Text for the track info dialog, filled by showTrackInfo or the lookup callbacks and read by
     * onPrepareDialog, where a null or empty field hides its row; all are saved and restored
     * across recreation along with the scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown, cleared when a
     * result or error arrives, and saved as "GettingTrackInfo" so the lookup can restart after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * Running lookup, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Set by TrackInfoLookupCallback after error codes -1 and -3; isNewHtml compares a live item's
     * uri against it, and a match skips the metadata lookup.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be up; its Done button and cancel clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Posts its work to handler so the dialog is built on the main thread whichever thread the
     * callback arrives on.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared at once, before the post, so a cancel of the progress dialog in between finds no
        // task to cancel.
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String lineBreak = System.getProperty("line.separator");
                    String shoutcast = "";

                    // Metadata other than the TrackMetadata.empty() instance (compared by
                    // reference) adds the song title two line breaks below the item title and
                    // builds the listener statistics block; otherwise only the item title is
                    // shown.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String title = item.title;

                        if (metadata.getSongTitle().length() > 0) {
                            title = title + lineBreak + lineBreak + metadata.getSongTitle();
                        }

                        trackInfoTitle = title;
                        // Status 0 reads as offline and any other value as online; the remaining
                        // lines show current and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineBreak + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineBreak + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineBreak + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Live streams have no artist, album or year here, so those rows are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_VIEW_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; while lastBadHtml is null any
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html3) {
        return html3 != null && !html3.equals(lastBadHtml);
    }

    /**
     * A row tap plays that row; negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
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
     * Handles the playlist manager's replies. LOADED and EXPANDED both install the manager's
     * playlist with the stored repeat and shuffle modes and sync it to the service, and LOADED
     * also saves it back. NOT_LOADED falls back to expanding from resources; an ERROR carrying
     * ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;

            if ("com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service is updated only when it has no
                // playlist or holds the old one, so a service playing some other list is left
                // alone.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio229114_PlaylistManager.getPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track selected in the new
                    // copy before refreshList redraws the rows.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                return;
            }

            // The manager had nothing usable to load, so the playlist is rebuilt from the resource
            // arrays.
            if ("com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio229114_PlaylistManager.getPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Expansion has finished, so the refresh progress stops even when no playlist came
                // back.
                clearRefreshAction();
                return;
            }

            // SAVED needs no action; only ERROR reaches the status check, and only ERROR_EXPANDING
            // changes anything. The STATUS extra must be a PlaylistStatus name, or valueOf throws.
            if (!"com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            clearRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Acts only while the service plays this screen's playlist. STATE_CHANGED redraws the rows,
     * POSITION_CHANGED moves the seek bar and time label, and ERROR puts its message in the title
     * view; NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                // not our playlist
            } else if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                // Skipped while no seek bar is set, since onStop clears it.
                if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    }
                } else if (!"com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    if (!"com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)
                            && "com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                        String errorMessage =
                                intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");

                        if (errorMessage != null) {
                            setStatusText(errorMessage);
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
     * Each run flips the time label between visible (0) and invisible (4); blinkVisible holds the
     * phase and nothing changes while the label is not found yet.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        private void showTime() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? 0 : 4);
                blinkVisible = !blinkVisible;
            }
        }

        @Override
        public final void run() {
            showTime();
        }
    });
    private boolean blinkVisible = false;

    /**
     * Asks the playlist manager service to load PLAYLIST_FILE with an age limit in milliseconds;
     * the answer comes to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     * Callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent loadIntent = new Intent("com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.action.LOAD",
                null, this, Audio229114_PlaylistManager.class);

        loadIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(loadIntent);
    }

    /**
     * Gives the manager a playlist carrying the folder, source, modes and class name, then asks it
     * to fill it from the four track resource arrays and save the result to PLAYLIST_FILE; the
     * answer is PLAYLIST_EXPANDED or ERROR. refreshActionState starts the refresh progress, which
     * those answers stop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio229114_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio229114/playlist_711100_617121_229114";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The playlist is handed over through the manager's static setter ahead of the start
        // request.
        Audio229114_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229114_track_files);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229114_track_titles);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229114_track_descriptions);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229114_track_types);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        refreshActionState();
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to write
     * PLAYLIST_FILE; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.action.SAVE",
                null, this, Audio229114_PlaylistManager.class);

        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio229114_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.prepare();

                // When the service plays another copy of the same playlist, the selected track is
                // carried over to the new one by identity and then by uri.
                if (!current.equals(playlist)) {
                    // A service on an unrelated playlist keeps it: returning here also skips
                    // setPlaylist.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = current.getCurrentIndex();

                    // The service's stored index is trusted only while it still points at the
                    // service's current item; otherwise the item is looked up in the new playlist,
                    // and -1 means not found, leaving the new playlist's index unchanged.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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

                // The new playlist takes the service's playback state so its rows show the right
                // play state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * On connect, an empty service gets this playlist; a service already on the same playlist
     * lends its instance here, so both share one current index.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    // The adapter has to switch too, because playlist now points at the service's
                    // instance.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // Same first-start rule as refreshList: a stopped service, or one paused on
                // another playlist, plays track 0, and the flag is cleared either way.
                if (needsInitialLoad) {
                    boolean onService = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !onService)) {
                        playTrack(0);
                    }

                    needsInitialLoad = false;
                }

            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes: audioService keeps its last reference, and onStop no longer
            // unbinds.
            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service and asks it to load its records from
     * Audio229114_cache.dat; on disconnect only cacheBound and playlistLoader are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestLoad("Audio229114_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Copies the service position to the seek bar and time label, and posts itself again after
     * 1000 ms while the service is playing, so the loop ends by itself once playback stops.
     * Nothing happens without a seek bar or service.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();

                    // -1 means the service has no position; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    private int flagsA = -536870913;
    private int flagsB = -536870913;
    private int lastRotation = -1;

    /**
     * Collapses the refresh action view, which ends its progress display, and forgets any progress
     * start still waiting for the menu.
     */
    private void clearRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }

    /**
     * Expands the refresh action view to show progress; before the menu exists, progressActive
     * records the request so onCreateOptionsMenu can replay it.
     */
    private void refreshActionState() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view, looked up on
     * first use.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Selects the position in the playlist and, when the adapter has an item there and a service
     * is known, hands the playlist to the service and sends a play intent with TRACK_INDEX.
     * Without a service only the local selection moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            play_intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", position);
            startService(play_intent);
            // Dropped so the next status update looks the view up again.
            titleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                // The play intent doubles as the bind intent; 1 is Context.BIND_AUTO_CREATE, so
                // the binding is restored after onStop.
                bindService(play_intent, audioServiceConnection, 1);
            }
        }

    }

    /**
     * Starts the lookup for pendingItem; onPrepareDialog calls this when the progress dialog is
     * shown. Live streams use MetadataTask unless their uri matches lastBadHtml, which shows basic
     * info at once; assets go through AssetInfoTask, other items through RemoteInfoTask. A null
     * pendingItem ends with the error toast.
     */
    private void startTrackInfoTask() {
        AudioItem item = pendingItem;

        if (item != null) {
            if (item.type.isLive()) {
                if (isNewHtml(item.uri)) {
                    pendingItem = item;

                    TrackInfoLookupCallback callback = new TrackInfoLookupCallback(this, item);
                    MetadataTask task = new MetadataTask(callback);

                    currentTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                showTrackInfo(item, TrackMetadata.empty());
                return;
            }

            pendingItem = item;

            TrackInfoResultCallback callback = new TrackInfoResultCallback(this, item);

            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(callback);

                currentTask = assetTask;

                try {
                    String assetPath = item.uri;
                    String folder = playlist != null ? playlist.folder : null;

                    // An asset path is relative to the playlist folder: folder "F" and uri "a.mp3"
                    // open "F/a.mp3"; a null or empty folder uses the uri as is.
                    if (folder != null && !"".equals(folder)) {
                        assetPath = folder + "/" + assetPath;
                    }

                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    currentTask = null;
                    pendingItem = null;

                    if (handler != null) {
                        handler.post(new TrackInfoFallbackRunnable(this, item));
                    }
                    return;
                }
            }

            RemoteInfoTask task = new RemoteInfoTask(callback);
            currentTask = task;
            task.execute(new String[]{item.uri});
            return;
        }

        if (handler != null) {
            handler.post(new TrackInfoErrorRunnable(this));
        }
    }

    /**
     * For expandable playlists, picks up what the manager last did while the screen was stopped:
     * re-expands if its status is EXPANDED, reloads with a 24-hour age limit if SAVED, and
     * otherwise waits.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio229114_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Preferences file holding REPEAT_MODE; getRepeatMode and setRepeatMode must use the same
     * name.
     */
    private static final String SETTINGS_FILE = "com.brametia.scaryringtonestodays.SoundBoardActivity";

    /**
     * Reads the stored enum name, defaulting to OFF; valueOf throws if the stored text is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(SETTINGS_FILE, 0);

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Reached only when no preferences object came back; then the playlist, the service or OFF
        // supplies the mode, in that order.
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
     * mode is SEQUENTIAL before the null check, so SEQUENTIAL is returned.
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
     * Stores the first fully visible row under "listIndex" in the activity-private preferences,
     * which refreshList scrolls back to.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, which is saved as 0.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Return from the WRITE_SETTINGS screen: with the grant now held and a request still pending,
     * go on to the storage permission step; otherwise drop the request. Every result also goes to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Leaving the screen by user action stops playback, unless a configuration change is retaining
     * the instance.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(
                    new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass())
            );
        }
    }

    /**
     * Play hands the playlist to the service and plays its current index (0 without a playlist);
     * pause and stop only send the service action and do nothing without a service. The repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next command the service only when it plays this playlist; otherwise
                // they move the local selection and redraw, or toast when there is no playlist.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                if (id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode currentMode = getShuffleMode();

                    if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                } else {
                    if (id == R.id.indicator_repeat) {
                        Playlist.RepeatMode currentMode = getRepeatMode();
                        switch (currentMode) {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                break;
                            default:
                                break;
                        }
                    }

                }
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as row position; an
     * item id of -1 goes to the superclass. Groups 1 to 3 start the ringtone flow, 4 shares, 6
     * shows track info, 11 and 12 download with and without autoplay, 13 cancels a download, 14
     * and 15 play, 16 and 17 pause or stop, 18 rewinds, 19 deletes the cache entry.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != -1) {
            switch (item.getGroupId()) {
                // The request code travels with the row position through the WRITE_SETTINGS step,
                // when needed, and the storage permission step.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                        return true;
                    }

                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                        return true;
                    }

                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                        return true;
                    }

                    break;
                case 4:
                    if (showShareOption) {
                        Intent intent = null;

                        if (playlist != null) {
                            // Shares the same text as describeItem; if that comes out empty, the
                            // app name is used instead.
                            AudioItem audioItem = playlist.getItem(id);

                            if (audioItem != null) {
                                String description = describeItem(audioItem);

                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            com.brametia.scaryringtonestodays.AppUtils.getAppName(
                                                    this, regionCode));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }

                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingItem = audioItem;
                            // Setting pendingItem before showDialog matters: onPrepareDialog for
                            // the progress dialog starts the lookup from it.
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLive()) {
                            // With a cache service reference the download starts directly;
                            // otherwise a DOWNLOAD intent to AudioCacheService carries the uri and
                            // the autoplay flag (true here, false for group 12).
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }

                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }

                    break;
                case 14:
                case 15:
                    playTrack(id);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the row the service is on within this playlist;
                    // any other row falls through to the break.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                        return true;
                    }

                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                        return true;
                    }

                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        // For the service's current row playback also seeks to 0; for any row the
                        // cached size is set to 0 when a cache service exists, and the list
                        // redraws.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {

                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(id), 0);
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
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // deleteItem directly when a cache service exists, otherwise a DELETE
                            // intent to AudioCacheService with the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                                return true;
                            }
                            Intent intent =
                                    new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;

                        }

                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every break lands here, so a recognised group always reports the click as handled,
            // even when nothing was done.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Ticks the repeat submenu entry for the stored mode each time the menu opens; OFF and any
     * other mode tick repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * refresh saves the scroll position and re-expands the playlist; share sends a text intent;
     * the three repeat items store the mode without a toast and need a playlist; stop sends the
     * service stop action. Anything not handled, including both shuffle entries, goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Playlist.RepeatMode repeatMode;

        boolean handled = false;

        // The scroll position is saved first so refreshList can return to it after the expanded
        // playlist arrives.
        if (itemId == R.id.refresh) {
            saveScrollPosition();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (itemId == R.id.share) {
            String description = "";

            // Prefers the live service title (skipping the "no track" placeholder); otherwise
            // describes the playlist's current item; the app name is the last resort.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null) {
                    if (audioItem.isRemote()) {

                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += audioItem.uri;
                    }
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    description = describeItem(audioItem);
                }
            }

            if (description.length() == 0) {
                description = getString(R.string.listening_to,
                        com.brametia.scaryringtonestodays.AppUtils.getAppName(this, regionCode));
            }

            // SEND with text/plain lets the user pick any app that accepts shared text.
            Intent intent = new Intent("android.intent.action.SEND");

            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", description);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
        } else {
            if (itemId == R.id.repeat_mode_off) {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            } else {
                if (itemId == R.id.repeat_mode_single) {
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                } else {
                    if (itemId == R.id.repeat_mode_all) {
                        if (playlist != null) {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, null);
                            handled = true;
                        }
                    } else {

                        if (itemId == R.id.stop) {
                            if (audioService != null) {
                                startService(
                                        new Intent(audioService.getStopAction(),
                                                null, this, audioService.getClass())
                                );
                            }
                            handled = true;
                        } else {
                            if (itemId == R.id.goto_current_track) {

                                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                                handled = true;
                            }
                        }
                    }
                }
            }

        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Sets up the list, then restores dialog, status and refresh state from a saved bundle. If the
     * manager is already working, the screen waits for its broadcast; otherwise an expandable
     * playlist is requested from the manager, and a fixed one is built here from the resource
     * arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio229114_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance.
        if (regionCode == -1) {
            regionCode = com.brametia.scaryringtonestodays.AppUtils.getAppIndex(this);
        }

        boolean restoringTrackInfo = false;

        // A restored pendingItem means a lookup was in progress, which also counts as restoring
        // track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                setStatusText(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Recreation after rotation must not auto-start track 0 again.
        needsInitialLoad = savedInstanceState == null;

        // Here isExpandable is worked out only on a fresh start; after recreation the restored
        // flags stand. A running expansion gets its progress display back.
        if (Audio229114_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio229114_track_types,
                        R.array.Audio229114_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio229114_PlaylistManager.isExpanding(this)) {
                refreshActionState();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio229114_track_types, R.array.Audio229114_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The 24-hour limit applies normally; 0 is passed while the track info dialog or
                // its lookup is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist skips the manager entirely, so it is never saved or refreshed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio229114/playlist_711100_617121_229114";

                Playlist.PlaylistExpander sourced = expander.withResources(this,
                        R.array.Audio229114_track_files,
                        R.array.Audio229114_track_titles,
                        R.array.Audio229114_track_descriptions,
                        R.array.Audio229114_track_types);

                sourced.source = Playlist.PlaylistSource.MANUAL;
                sourced.shuffleMode = getShuffleMode();
                sourced.repeatMode = getRepeatMode();
                sourced.className = getClass().getName();

                playlist = sourced.build();

                refreshList();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, contentAdLayout);

        // The rotation at creation is what onPause compares against to tell a rotation from
        // leaving the screen.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null) {
            lastRotation = d.getRotation();
        }

    }

    /**
     * Creates each dialog once; the platform keeps it until removeDialog, and onPrepareDialog
     * refreshes it on every show. The info dialog's view is kept in trackInfoView, and its Done
     * button and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_VIEW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.Audio229114_activity_title).setView(trackInfoView).setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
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
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling cancels the lookup and removes the dialog so the next show builds it
                // fresh; with no task running, cancel only dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }

                    }
                });

                return progress;
        }

        return super.onCreateDialog(id);

    }

    /**
     * share stays only when showShareAction is set; refresh stays only when needRefreshAction is
     * set, and progress requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();

        mi.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is null whenever the refresh item was removed, which is why
        // clearRefreshAction and refreshActionState check it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                refreshActionState();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Each show of the info dialog copies the trackInfo fields into it: the title falls back to
     * track_has_no_title, and the artist, album, year, statistics and description sections show
     * heading, line and text only when their field is non-empty. Showing the progress dialog is
     * what starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_VIEW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView headingView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (headingView != null) {
                    String textValue = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    headingView.setText(textValue);
                }

                // The same three variables are reused for each of the five sections in turn.
                View dividerView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                dividerView = trackInfoView.findViewById(R.id.album_heading);
                artistLineView = trackInfoView.findViewById(R.id.album_line);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoAlbum);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                dividerView = trackInfoView.findViewById(R.id.year_heading);
                artistLineView = trackInfoView.findViewById(R.id.year_line);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoYear);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                dividerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                artistLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoShoutcast);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                dividerView = trackInfoView.findViewById(R.id.description_heading);
                artistLineView = trackInfoView.findViewById(R.id.description_line);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoDescription);
                        artistTextView.setVisibility(View.VISIBLE);

                        // Posted so the saved offset is applied after the view has been laid out
                        // with its new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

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
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            startTrackInfoTask();
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, contentAdLayout);

    }

    /**
     * Stops playback unless the instance is being retained for a configuration change, cancels a
     * running lookup and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        boolean shouldStop =
                audioService != null && !retainingInstance && audioService.isPlaying();

        if (shouldStop) {
            startService(
                    new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass())
            );
        }

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, and retainingInstance is reset here so that only
     * a configuration change right after this pause sets it again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (d != null) {
                int rotationValue = d.getRotation();

                // Stop playback only when the activity is not just rotating.
                if (lastRotation == rotationValue) {
                    startService(
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass())
                    );
                }
            }
        }

        // Saved even when playback continues, so a return to the screen scrolls back.
        saveScrollPosition();
        retainingInstance = false;

    }

    /**
     * Undoes onStart and ends background work tied to the visible screen; each receiver field is
     * nulled so the next onStart registers a fresh one.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so two saves of PLAYLIST_FILE do not
        // overlap.
        if (playlistExpandable && !Audio229114_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);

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

        // Views are looked up again on next use.
        titleView = null;
        seekBar = null;

        clearRefreshAction();
    }

    /**
     * Reads the player type, binds to SoundboardService with BIND_AUTO_CREATE unless a binding
     * exists or is pending, and registers the service, ringtone and playlist receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and PLAYER_TYPE 1; the connection callback then
        // gives the service this playlist.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent play_intent = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START",
                    null, this, SoundboardService.class);

            play_intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
            bindService(play_intent, audioServiceConnection, 1);
        }

        // Each receiver is registered only while its field is null, so repeated onStart calls do
        // not register twice.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");

            audioIntentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
            audioIntentFilter.addCategory("android.intent.category.DEFAULT");

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brametia.scaryringtonestodays.Audio229114.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

    }

    /**
     * Marks that the activity is being recreated for a configuration change; onUserLeaveHint and
     * onDestroy read it to keep playback going.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves every value onCreate reads back; the keys, including "LastBad7Html", must match those
     * in onCreate exactly.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored offset is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

}

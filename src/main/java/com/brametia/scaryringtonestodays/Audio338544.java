/*
 * An activity that shows one playlist of audio tracks in a RecyclerView, with player controls, and
 * drives a bound AudioService through start intents and direct calls. The playlist is built from
 * resource arrays, or, when those arrays say it must be expanded, loaded, expanded and saved as
 * JSON by Audio338544_PlaylistManager; the results come back to PlaylistManagerReceiver as
 * broadcasts. AudioServiceReceiver turns playback broadcasts into seek bar, title, button and
 * blink updates. Row context menus set a track as ringtone, notification or alarm sound after
 * permission steps, share it, fetch its info into dialogs, or manage its cached copy. onStart
 * binds and registers the receivers, and onStop undoes this, so most service-dependent work runs
 * between those two callbacks.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, which is why refreshList passes this three times
 * when it creates the adapter.
 */
public class Audio338544
        extends AndromoActivity
        implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {
    private static boolean autoplayEnabled = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether a parent screen
     * is reachable, passing the fixed key material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when a real background colour (not -1) arrives, and then
     * used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager.
     * onRestart uses it to decide on a reload, and onStop uses it to decide on a save. It is
     * restored from the saved bundle, so it survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0 and then clears the flag;
     * onCreate resets it to false on every creation.
     */
    private boolean pendingAutoRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The visibility the next blink tick will apply to the current-time text; each tick flips it.
     */
    private boolean blinkVisible;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar or is removed.
     */
    private boolean shareMenuVisible;
    /**
     * The last text given to setTrackTitle. It is saved in the bundle and compared against the
     * no_track string so that stop events can blank the title.
     */
    private String statusText;

    /**
     * Both are created in onCreate; layoutManager also supplies the first fully visible row that
     * savePlaybackState stores and refreshList scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Taken from the options menu only when refreshActionNeeded is set; expanding its action view
     * is how the refresh progress is shown.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;                // Whether refreshMenuItem is null and we're
    // supposed to be showing the progress bar.
    private boolean refreshActionNeeded;            // Whether we're expecting to need the
    // refreshMenuItem.

    private SeekBar seekBar;
    /**
     * The text and button views below are looked up lazily with findViewById and cached;
     * trackTitleView is set back to null in onStop and playTrackAt so the next updateSeekBar
     * reloads the title from the service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; while it is null, the
     * play, pause, stop and many context actions do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheServiceConnection; every cache action in onContextItemSelected falls back to
     * an explicit service intent when audioCacheService is null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The activity's current playlist. The playlist manager broadcasts replace it, and
     * onServiceConnected swaps in the service's own object when the two are equivalent, so both
     * then share one current index and shuffle order.
     */
    private Playlist playlist;
    /**
     * Created in the constructor and started while the service is paused, so the elapsed time
     * flashes; stopped on every other state and in onStop.
     */
    private BlinkTimer blinkTask;
    private PlaylistLoader cacheTask;
    /**
     * The track-info fields are filled by showTrackInfo, read by onPrepareDialog for dialog 2, and
     * written to and restored from the instance bundle, so an open info dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null only while a fetch is pending. It is saved in
     * the bundle so onCreate can tell that a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info or metadata fetch. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it can be read and written from threads other than the one that shows the
     * dialogs; isNewErrorHtml compares against it.
     */
    volatile String lastErrorHtml;
    /**
     * Inflated once in onCreateDialog for dialog 2 and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is dismissed with Done or cancelled; it is
     * saved in the bundle and makes onCreate load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet looked up. onCreate fills it in once from AppUtils.getAppIndex.
     */
    int regionCode = -1;
    /**
     * Remember which set-as action (1 ringtone, 2 notification, 3 alarm) and which playlist row is
     * waiting on a permission dialog or the system settings screen; -1 in either means nothing is
     * pending. Every result path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType audioPlayerType;
    /**
     * A single Toast is reused, so a new message replaces the text of one still on screen instead
     * of queuing behind it.
     */
    private Toast toast;
    /**
     * Both start as the same translucent white and are recomputed by applyThemeColors; active
     * tints the transport controls and texts, inactive tints the shuffle and repeat indicators
     * when off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBinding is set as soon as bindService is called, so a second onStart before the
     * connection arrives does not bind twice; onStop clears both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These four flags gate which context menu entries are added and whether the matching
     * selections are acted on.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; the
     * track-info code uses it to move dialog work back onto that thread.
     */
    private final Handler handler;
    /**
     * Set from the default display's rotation in onCreate; -1 means it was not read.
     */
    private int displayRotation;

    /**
     * Only plain defaults and the blink timer are set here; views, services and the playlist are
     * attached later in onCreate and onStart.
     */
    public Audio338544() {
        audioPlayerType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        shareAllowed = true;
        shareMenuVisible = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        // The blink runnable alternates the current-time text. Starting from blinkVisible false,
        // the first tick hides the text and sets the flag to true, and the next tick shows it
        // again.
        blinkTask = new BlinkTimer(
                new Runnable() {
                    @Override
                    public final void run() {
                        // The view is cached lazily, so before the first time update there may be
                        // nothing to blink.
                        if (currentTimeView != null) {
                            int visibility = View.INVISIBLE;
                            if (blinkVisible) {
                                visibility = View.VISIBLE;
                            }
                            currentTimeView.setVisibility(visibility);
                            blinkVisible = !blinkVisible;
                        }
                    }
                });
    }

    /**
     * Builds the "listening to" line for a track. With a title it adds an optional "(artist,
     * album, year)" part that skips empty pieces, then the URI if the item allows sharing it.
     * Without a title it falls back to the URI alone. Example: title "A", artist "X", year "Z",
     * and no album gives "A (X, Z)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;
            if (text == null) {
                text = "";
            }

            // Only a titled item gets the details part; an untitled one falls through to the
            // URI-only branch below.
            if (text.length() > 0) {
                String countryName = item.artist;
                String regionName = item.album;
                String cityName = item.year;
                boolean countryFlag = countryName != null && countryName.length() > 0;
                boolean regionFlag = regionName != null && regionName.length() > 0;
                boolean cityFlag = cityName != null && cityName.length() > 0;

                // The parentheses appear only when at least one of artist, album or year is
                // non-empty. For example, an item with only a year gives "T (Z)", and one with
                // none gives just "T".
                if (countryFlag || regionFlag || cityFlag) {
                    text += " (";

                    // The if/else chain puts the first present value without a comma and prefixes
                    // every later one with ", ", so a missing artist never leaves a leading comma.
                    if (countryFlag) {
                        text += countryName;
                        if (regionFlag) {
                            text += ", " + regionName;
                        }
                        if (cityFlag) {
                            text += ", " + cityName;
                        }
                    } else if (regionFlag) {
                        text += regionName;
                        if (cityFlag) {
                            text += ", " + cityName;
                        }
                    } else if (cityFlag) {
                        text += cityName;
                    }

                    text += ")";
                }

                // Only items that report isRemote get their URI appended, separated from the rest
                // by one space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title, the URI becomes the whole text if it is non-empty; otherwise the
                // text stays empty and only the listening_to template is left.
                String addr = item.uri;
                if (addr != null && addr.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to format string, so the result comes from
        // that resource even when the text is empty or the item is null.
        String msg =
                getString(R.string.listening_to, text);
        return msg;
    }

    /**
     * Checks whether we have permission to write to external storage. If not, asks for it,
     * explaining first in a dialog when that is appropriate.
     */
    private void requestRingtonePermission(final int requestCode, final int contextMenuItemId) {
        // Stored before the permission check, because the dialog listeners and
        // onRequestPermissionsResult carry the action on later and only these fields tell them
        // what it was.
        pendingRequestCode = requestCode;
        pendingRequestArg = contextMenuItemId;

        // Without the storage permission the action is deferred: the user is asked (after an
        // explanation dialog when the system suggests one) and onRequestPermissionsResult finishes
        // the job if it is granted.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Explain to the user why we need the permission, if appropriate.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio338544.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int buttonNum) {
                        switch (buttonNum) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field, which holds the same
                                // value as requestCode, so onRequestPermissionsResult maps it back
                                // to the same sound type.
                                ActivityCompat.requestPermissions(
                                        Audio338544.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // The confirm dialog gives this listener to both buttons, so Cancel
                            // and any other button land here and drop the pending action.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or an outside touch also drops the pending
                // action, so no stale request remains for onActivityResult.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener,
                        cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        Audio338544.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returns without clearing the pending fields, because the asynchronous permission
            // result still needs them.
            return;
        }

        // The codes 1, 2 and 3 match the context menu group ids and onRequestPermissionsResult;
        // any other code does nothing but still clears the pending state.
        switch (requestCode) {
            case 1:
                setAsRingtoneOrSound(contextMenuItemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtoneOrSound(contextMenuItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtoneOrSound(contextMenuItemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old the saved
     * copy may be. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        Intent intent = new Intent(
                "com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.action.LOAD",
                null, this, Audio338544_PlaylistManager.class);
        intent.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                "Audio338544_playlist.json");
        intent.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fetch callbacks may run off the thread that owns the dialogs, so the UI work is posted to
     * the handler. The task and pending item are cleared first, so a later onSaveInstanceState no
     * longer records a fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed before the info dialog 2 is shown, so the
                    // two are not on screen together.
                    removeDialog(3);

                    String shoutcast = "";

                    // The comparison with TrackMetadata.empty() is by reference; a live item whose
                    // metadata was not fetched gets only its item title.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // A non-empty song title goes under the item title after a blank line. For
                        // example, item "Radio" with song "Tune" gives "Radio", two separators,
                        // then "Tune".
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline depending on whether status is
                        // non-zero, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, joined by the platform line separator.
                        shoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                + lineSep +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                + lineSep +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set to empty here, so onPrepareDialog hides those
                    // three sections for any info shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new info dialog opens scrolled to the top; only a restored bundle brings
                    // back an earlier scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds dialog 2 through onCreateDialog the first time, and then
                    // always calls onPrepareDialog, which copies the fields set above into the
                    // views.
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * In SHUFFLE mode the current drawable keeps its image and is only tinted with the active
     * colour; any other mode reloads the plain shuffle icon and tints it inactive.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is applied to the activity's playlist and to the service's playlist. The service
     * list is reshuffled only when its order differs from the activity list's; when both are the
     * same object, or already share an order, the second shuffle is skipped so the two stay in
     * step.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist plist = null;
        if (audioService != null) {
            plist = audioService.getPlaylist();
        }

        if (plist != null) {
            plist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null ? true : !plist.hasSameOrder(playlist))) {
                plist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Persisted under PLAYLIST_MODE in the getPrefs file, which is where getShuffleMode reads
        // it back from first.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("PLAYLIST_MODE", mode.name());
                settingsEditor.commit();
            }
        }

        // Callers from the options menu pass null to change the mode silently; the shuffle button
        // passes a message so the user sees a toast.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The repeat indicator shows the repeat-one icon for ONE_TRACK, the plain repeat icon for the
     * other modes, and uses the active tint for both repeating modes and the inactive tint for
     * OFF.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView loop = (ImageView) findViewById(R.id.indicator_repeat);
        if (loop != null) {
            switch (mode) {
                case ONE_TRACK:
                    loop.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    loop.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    loop.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    loop.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    loop.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    loop.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    loop.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first and then the local playlist; the mode is persisted under
     * REPEAT_MODE in the getPrefs file so getRepeatMode returns it after restarts.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("REPEAT_MODE", mode.name());
                settingsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The same click listener is attached to both buttons, so callers must switch on the button
     * number to tell OK from Cancel; dismissal without a button goes to cancelListener.
     */
    private void showConfirmDialog(final String promptText,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(promptText)
                .setPositiveButton(R.string.confirm_ok_button, okListener)
                .setNegativeButton(R.string.confirm_cancel_button, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller says playback is
     * advancing and the service is playing this activity's playlist; otherwise play shows, even if
     * another playlist is playing.
     */
    private void updatePlayPauseButtons(boolean advancing) {
        boolean showPause = advancing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the given text differs from the last error HTML seen when requesting metadata.
     */
    private boolean isNewErrorHtml(final String html) {
        // A null text never counts as new; any non-null text that differs from lastErrorHtml does.
        return (html != null && !html.equals(lastErrorHtml));
    }

    /**
     * Requests permission to write settings.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int contextMenuItemId) {
        // Used when the app may not write system settings. OK opens the system write-settings
        // screen for this package with request code 50, and onActivityResult then continues with
        // the storage permission step using the stored code and row.
        pendingRequestCode = requestCode;
        pendingRequestArg = contextMenuItemId;

        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog,
                                              final int buttonNum) {
                        switch (buttonNum) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.brametia.scaryringtonestodays"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                okListener, cancelListener);
    }

    /**
     * Hands the given playlist to the playback service, carrying over the service's current track
     * and playback state when the service is already playing an equivalent playlist.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing unless the service is connected and a new playlist is given. When the
        // service has no playlist, the new one is handed over at once.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service plays a list other than the activity's current one, the
                // handover happens only if that list is equivalent to the new one; otherwise the
                // method returns and the service keeps playing its own playlist untouched.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by URI. For example, a service at index 3 whose current item
                    // sits at 5 in the new list yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state makes the new list report the same playing or paused
                // state the service is in.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The player type (0, audio) is written every time a playlist is handed to the service.
            audioService.playerType = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the one Toast is created on first use and its
     * text replaced for each later message.
     */
    private void showToast(final String msg) {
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
     * A swatch colour of -1 means no palette colour is available, so the active colour falls back
     * to the text colour of the toolbar theme. If that theme attribute does not resolve either,
     * the previous active colour stays. The inactive colour is then derived from the active one.
     */
    private void applyThemeColors(final int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            int baseTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        // The transport buttons and the three texts get the active tint, and the shuffle and
        // repeat indicators the inactive one; updateShuffleIndicator and updateRepeatIndicator
        // retint those two by mode once the service connects.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, index valid, item not live, and
     * for ringtones a phone-capable device. Only when all pass is SetRingtoneService started with
     * the item, the playlist folder and the RingtoneManager type; its outcome comes back as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(final int trackIndex, final int type) {
        String sdState = Environment.getExternalStorageState();
        // getTypeLabel throws IllegalArgumentException for anything but the three RingtoneManager
        // types, so type must be one of those.
        if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
            String attempt = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type));
            Toast.makeText(
                    this, attempt, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                // Can't set ringtone or sound for a live-streamed item!
                if (item.type.isLive()) {
                    String attempt = getString(
                            R.string.unable_to_set_live_stream, getTypeLabel(type));
                    Toast.makeText(this, attempt, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra(
                            "com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; a missing view means the text is silently dropped.
     */
    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays the row at the given position. It moves the playlist's current index, checks through
     * the adapter that the row exists, hands the playlist to the service and starts the service's
     * play action with TRACK_INDEX. recyclerView must already be set, which onCreate does.
     */
    private void playTrackAt(final int position) {
        // Set the playing position in the playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Only play if the adapter has an item at that position.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // If the adapter has no item at the position, the playlist index has already moved but
        // nothing is sent to the service.
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                // Auto-play is turned off because the explicit play intent below starts the
                // chosen track.
                audioService.setAutoPlay(false);

                Intent serviceIntent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                serviceIntent.putExtra(
                        "com.brametia.scaryringtonestodays.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Clearing the cached title view makes the next updateSeekBar fetch the
                // now-playing text from the service instead of keeping the old title.
                trackTitleView = null;

                // Hook up with playback service.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    // When already bound, the seek bar is refreshed straight away; otherwise
                    // onServiceConnected does it once the binding completes.
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Builds the fixed event name audio_event from a lower-cased literal.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error messages.
     */
    private String getTypeLabel(final int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * statusText is updated even when the view cannot be found, so state saving and stop handling
     * still see the latest title.
     */
    private void setTrackTitle(final String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Builds an expander template holding the asset folder, source, stored modes and this class's
     * name. It puts the result in the manager's static slot, and only then starts the manager with
     * the resource array ids, so the service can find the template when it runs.
     * SAVE_AFTER_EXPANDING makes the manager also write the JSON file. The refresh progress stays
     * visible until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio338544_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio338544/playlist_711100_617121_338544";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio338544_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio338544_track_files);
        intent.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio338544_track_titles);
        intent.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio338544_track_descriptions);
        intent.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio338544_track_types);
        intent.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                "Audio338544_playlist.json");
        intent.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Points the list at the current playlist, creating the adapter on the first call and swapping
     * its playlist afterwards. It then scrolls back to the row that savePlaybackState stored in
     * this activity's own preferences, which are separate from the getPrefs file.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio338544));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        int listIndex = 0;

        if (settings != null) {
            listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The auto-start is attempted only once per flag. It plays track 0 when the service is
        // stopped, or when it is paused on a different playlist; && binds tighter than ||, so a
        // pause on this same playlist is left alone.
        if (pendingAutoRefresh && playlist != null && audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            boolean playingBefore = playlist.isSameAs(audioServicePlaylist);

            if (audioService.isStopped() || audioService.isPaused() && !playingBefore) {
                playTrackAt(0);
            }
            pendingAutoRefresh = false;
        }
    }

    /**
     * A named preferences file shared under a fixed name, holding the REPEAT_MODE and
     * PLAYLIST_MODE strings, as opposed to getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brametia.scaryringtonestodays.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException if the stored
     * text is not a constant name. The playlist and service fallbacks run only when no preferences
     * object was returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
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
     * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL. An unknown stored
     * name makes valueOf throw, and the fallbacks apply only with no preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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
     * Stores the first fully visible row, which refreshList later scrolls to. An empty or unlaid
     * list reports NO_POSITION and is stored as 0. With a playlist, its playback state name and
     * current index are written too, and all three values are committed together.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == LinearLayoutManager.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor settingsEditor = settings.edit();
                if (settingsEditor != null) {
                    settingsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        settingsEditor.putString("playerState", playlist.playbackState.name());
                        settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    settingsEditor.commit();
                }
            }
        }
    }

    /**
     * The test most controls use to tell whether the service is playing this activity's playlist
     * (by isSameAs), as opposed to some other one or none at all.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23, writing system settings needed no runtime grant, so the method reports true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony manager counts as a phone; only a reported PHONE_TYPE_NONE, typical of a
     * tablet, returns false and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Is this a phone or tablet?
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the options menu has not been created yet, progressPending records the request, and
     * onCreateOptionsMenu calls this again once refreshMenuItem exists.
     */
    private void showRefreshAction() {
        boolean showed = false;
        if (refreshMenuItem != null) {
            showed = true;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressPending = !showed;
    }

    /**
     * Clearing progressPending also stops a later onCreateOptionsMenu from showing progress that
     * is no longer wanted.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        // The event name and the analytics title are computed here after a row click; their values
        // are not used further in this method.
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the item id carries the row position, which onContextItemSelected reads back.
     * No entries are added for an invalid position, and the info entry needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

    /**
     * Updates the seek bar and time displays from the playback service.
     */
    private void updateSeekBar() {
        // Rereads the seek bar on each call because onStop drops the reference. The bar is enabled
        // only while the service plays this playlist. It then takes the duration as its maximum
        // and the position as its progress, shows both as times, and lists -1 as 0:00.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        // The title is filled from the service only when the cached title view is
                        // null, which is the case after onStart, onStop or playTrackAt.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition;

                    currentPosition = audioService.getPosition();
                    String positionText = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        positionText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(positionText);

                    // The variable is reused for the duration so the total-time text follows the
                    // same -1 to 0:00 rule.
                    currentPosition = audioService.getDuration();
                    positionText = "0:00";
                    if (currentPosition != -1) {
                        positionText = TimeFormatter.format(currentPosition);
                    }
                    setTotalTimeText(positionText);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second polling loop in seekUpdater, which keeps
                        // rescheduling itself only while the service is playing.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each enabled update. Only user drags seek, and
                // only while this playlist is playing; the time text follows the thumb as long as
                // the service is connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar,
                                                        final int progress,
                                                        final boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                // The play or pause button is chosen here from the service's real playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist travels to the manager through its static setter, not through the intent, so it
     * must be set before the service starts; only the JSON file name goes in the intent.
     */
    private void startPlaylistSave() {
        Intent intent = new Intent(
                "com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.action.SAVE",
                null, this, Audio338544_PlaylistManager.class);
        intent.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                "Audio338544_playlist.json");
        Audio338544_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * On connection the service is cached, the seek bar is refreshed, and the blink starts if
     * playback is paused. Then the two playlists are reconciled: an empty service gets this
     * playlist with auto-play off, and an equivalent one replaces the local object so both share
     * one state. Finally the indicators are redrawn from the stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Called when the connection with the service is established.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService; any other binder type fails the cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending auto-start plays track 0 here too, for the case where the playlist
                // arrived before the service connection.
                if (pendingAutoRefresh) {
                    playTrackAt(0);
                    pendingAutoRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is asked to load its saved state from the
     * Audio338544_cache.dat file; a disconnect also drops cacheTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Called when the connection with the service is established.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.requestLoad("Audio338544_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    /**
     * Polls the service position once per second via the seek bar's postDelayed, updating the bar
     * and the time text; it stops scheduling itself when the service is no longer playing or the
     * bar reference has been dropped.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // A -1 position is passed to the bar as it is, and the time text shows
                        // 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen title string doubles as the title reported for analytics.
        return getString(R.string.Audio338544_activity_title);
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
        // The names of the parent activity classes come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the key material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the return from the system write-settings screen. If the app may now
        // write settings, the stored action continues with the storage-permission step; if not,
        // the pending action is dropped. super is called for every request code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both stored values must be set, because the pending fields are cleared when the
                // earlier confirm dialog is cancelled.
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop send actions to the service. Prev and next
     * do the same when the service plays this playlist; otherwise they move the playlist selection
     * locally and redraw the list. Shuffle toggles its mode, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this playlist before play, so the play button always
                // switches it to this activity's list; the track index is the playlist's current
                // one, or 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                // Without the service playing this list, prev and next only change which row is
                // current; notifyDataSetChanged redraws the rows so the new selection shows.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // An item id of -1 is passed straight to super, since the id is used as a playlist row.
        int menuItemId = item.getItemId();
        if (menuItemId != -1) {
            int groupId = item.getGroupId();
            // Only actions that set disposition to true trigger the analytics calls; every handled
            // group still returns true.
            boolean disposition = false;

            Intent intent;
            switch (groupId) {
                // Groups 1 to 3 first check whether the app may write system settings. If it may,
                // the storage-permission step follows; if not, the system settings screen comes
                // first, with the same code and row remembered.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, menuItemId);
                        } else {
                            requestWriteSettingsPermission(1, menuItemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, menuItemId);
                        } else {
                            requestWriteSettingsPermission(2, menuItemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, menuItemId);
                        } else {
                            requestWriteSettingsPermission(3, menuItemId);
                        }
                    }
                    break;

                // Sharing builds the listening_to text for the chosen row and sends it as plain
                // text through a chooserless ACTION_SEND; a missing playlist or item shows an
                // error toast and sends nothing.
                case 4:
                    if (shareAllowed) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(menuItemId);
                            if (selectedItem != null) {
                                String trackText = buildNowPlayingText(selectedItem);
                                // If the built text is empty, sharing falls back to listening_to
                                // with the app name chosen by regionCode.
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, regionCode));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                int errStrId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errStrId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int errStrId = R.string.error_no_playlist;
                            Toast.makeText(this, errStrId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Group 6 only records the item and shows progress dialog 3; onPrepareDialog for
                // that dialog starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(menuItemId);
                        if (item1 != null) {
                            item1.type.isLive();
                            pendingTrackItem = item1;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 and 12 download a downloadable, non-live item, with auto-play on for
                // 11 and off for 12. They call the bound cache service directly, or start it with
                // an explicit DOWNLOAD intent when it is not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(menuItemId);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        item2.uri, false, true);
                            } else {
                                intent = new Intent(
                                        "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.brametia.scaryringtonestodays.extra.FROM_URI",
                                        item2.uri);
                                intent.putExtra(
                                        "com.brametia.scaryringtonestodays.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            // Only the auto-play download counts for analytics; the plain download
                            // in group 12 does not.
                            disposition = true;
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(menuItemId);
                        if (item3 != null && item3.isDownloadable() && !item3.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        item3.uri, false, false);
                            } else {
                                intent = new Intent(
                                        "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.brametia.scaryringtonestodays.extra.FROM_URI",
                                        item3.uri);
                                intent.putExtra(
                                        "com.brametia.scaryringtonestodays.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; with no binding, nothing
                // happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item4 = playlist.getItem(menuItemId);
                        if (item4 != null) {
                            audioCacheService.cancelDownload(item4.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both simply play the selected row.
                case 14:
                case 15:
                    playTrackAt(menuItemId);
                    disposition = true;
                    break;

                // Pause (16) and stop (17) act only when the selected row is the current track of
                // the playlist the service is playing; on other rows they do nothing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean playingItem = playlist.isSameAs(
                                audioService.getPlaylist());
                        playingItem = playingItem && playlist.isCurrentIndex(menuItemId);

                        if (playingItem) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean playingItem = playlist.isSameAs(
                                audioService.getPlaylist());
                        playingItem = playingItem && playlist.isCurrentIndex(menuItemId);

                        if (playingItem) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Group 18 resets the row's cache size to 0, and also rewinds playback to the
                // start when the row is the track being played. The list is redrawn only when
                // something was reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean cleared = false;
                        boolean playingItem = playlist.isSameAs(
                                audioService.getPlaylist());
                        playingItem = playingItem && playlist.isCurrentIndex(menuItemId);

                        if (playingItem) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(
                                        playlist.getUri(menuItemId), 0);
                            }
                            cleared = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(
                                    playlist.getUri(menuItemId), 0);
                            cleared = true;
                        }

                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deleting a cached item uses the bound cache service, or a DELETE intent to it
                // when not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item5 = playlist.getItem(menuItemId);
                        if (item5 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item5.uri);
                            } else {
                                intent = new Intent(
                                        "com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.brametia.scaryringtonestodays.extra.FROM_URI",
                                        item5.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups are left to the superclass, which may handle menus it added
                // itself.
                default:
                    return super.onContextItemSelected(item);
            }

            if (disposition) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in a fixed order: controls and listeners, list and layout manager,
     * restored dialog and refresh state, then the playlist. Theme colours come last, once the
     * views exist.
     */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        setToolbarTitle(R.string.Audio338544_activity_title);

        // Inflate audio controls, if they are specified in the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is ViewStub's no-id value, so the inflated controls keep the ids from their own
            // layout, which the click wiring below looks up.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The layout must contain the recycler view; there is no null check, and later code calls
        // recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; -1 marks it as not yet read.
        if (regionCode == -1) {
            regionCode = AppUtils.getAppIndex(this);
        }

        boolean gettingInfo = false;
        // After recreation, the dialog contents, any pending info fetch, the title text and the
        // refresh flags are restored, so dialogs and progress come back as they were.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastErrorHtml = icicle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // Auto-start is off for every creation; nothing here sets it to true.
        pendingAutoRefresh = false;

        // When the manager is not already loading, expandable playlists are loaded asynchronously
        // from the saved JSON, and other playlists are built synchronously from the resource
        // arrays and shown at once. When a load is already running, its broadcast will deliver the
        // playlist.
        if (!Audio338544_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio338544_track_types,
                    R.array.Audio338544_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;

                // 86,400,000 ms is 24 hours; the value is 0 instead when the info dialog is open
                // or a fetch was pending.
                long maxAgeMilli = 86400000L;
                if (showingTrackInfo || gettingInfo) {
                    maxAgeMilli = 0;
                }
                startPlaylistLoad(maxAgeMilli);
            } else {
                // Builds the playlist straight from the four resource arrays with the stored
                // shuffle and repeat modes, so no manager round trip or broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio338544/playlist_711100_617121_338544";
                Playlist.PlaylistExpander expanded = expander.withResources(
                        this,
                        R.array.Audio338544_track_files,
                        R.array.Audio338544_track_titles,
                        R.array.Audio338544_track_descriptions,
                        R.array.Audio338544_track_types);
                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.className = getClass().getName();
                playlist = expanded.build();
                refreshList();
            }
        } else {
            // On a fresh start during a running load, the refresh flags are recomputed from the
            // resources, since there is no bundle to restore them from.
            if (icicle == null) {
                refreshActionNeeded = Playlist
                        .isExpandable(this,
                                R.array.Audio338544_track_types,
                                R.array.Audio338544_track_files);
                playlistExpandable = refreshActionNeeded;
            }

            // If the manager is expanding, the refresh progress is shown; before the menu exists,
            // this only sets progressPending.
            if (Audio338544_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContentLayout);

        Display displayWindow = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (displayWindow != null) {
            displayRotation = displayWindow.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme's text colour until onToolbarSwatchReady
        // supplies a palette colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // Dialog 2 is the track-info dialog; Done and cancel both clear showingTrackInfo, so
            // state saving and onPrepareDialog stop treating it as open.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.Audio338544_activity_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    final DialogInterface dialog,
                                    final int buttonNum) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            // Dialog 3 is the indeterminate progress shown while info is fetched. Cancelling it
            // stops the running task, drops the pending item and removes the dialog, so a later
            // showDialog(3) builds a new one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced onto the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only for playlists that may need expanding; a
        // progress request made before the menu existed is applied now.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass handles the delayed ad load, the banner is loaded into the content
        // ad layout again.
        super.onDelayedAdLoad();

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContentLayout);
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled and the service reference dropped; unbinding and receiver
        // cleanup already happen in onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Shuffle items leave disposition false, so after changing the mode the item is still passed
     * to super. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean disposition = false;

        Intent intent;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                disposition = true;
                break;

            // This item always answers with the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                disposition = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    disposition = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    disposition = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    disposition = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.share:
                String trackText = "";
                // A service with a loaded track supplies the now-playing text. Otherwise the
                // selected playlist item is used. If both are empty, the share falls back to
                // "listening to" with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isRemote()) {
                            if (trackText.length() > 0) {
                                trackText += " ";
                            }
                            trackText += trackItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem selectedItem = playlist.getCurrentItem();
                            trackText = buildNowPlayingText(selectedItem);
                        }
                    }
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, regionCode));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);

                disposition = true;
                break;

            // The scroll position is saved before expanding, so refreshList can return to the same
            // row when the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                disposition = true;
                break;

            default:
                break;
        }

        if (!disposition) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state each time the activity leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2, each of the artist, album, year, shoutcast and description sections is
        // shown, with its heading and divider, only when its text is non-empty, and hidden
        // otherwise. An empty title shows the track_has_no_title string.
        switch (id) {
            case 2:
                // Nothing is refreshed when the dialog is not meant to be open or its view has not
                // been inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleTV = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTV != null) {
                    String trackTitle = trackInfoTitle;
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    titleTV.setText(trackTitle);
                }

                View artistHeadingWidget = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLineWidget = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistTV = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingWidget != null) {
                        artistHeadingWidget.setVisibility(View.VISIBLE);
                    }
                    if (artistLineWidget != null) {
                        artistLineWidget.setVisibility(View.VISIBLE);
                    }
                    if (artistTV != null) {
                        artistTV.setText(trackInfoArtist);
                        artistTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingWidget != null) {
                        artistHeadingWidget.setVisibility(View.GONE);
                    }
                    if (artistLineWidget != null) {
                        artistLineWidget.setVisibility(View.GONE);
                    }
                    if (artistTV != null) {
                        artistTV.setVisibility(View.GONE);
                    }
                }

                View albumHeadingWidget = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLineWidget = (View) trackInfoView.findViewById(R.id.album_line);
                TextView albumTV = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingWidget != null) {
                        albumHeadingWidget.setVisibility(View.VISIBLE);
                    }
                    if (albumLineWidget != null) {
                        albumLineWidget.setVisibility(View.VISIBLE);
                    }
                    if (albumTV != null) {
                        albumTV.setText(trackInfoAlbum);
                        albumTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingWidget != null) {
                        albumHeadingWidget.setVisibility(View.GONE);
                    }
                    if (albumLineWidget != null) {
                        albumLineWidget.setVisibility(View.GONE);
                    }
                    if (albumTV != null) {
                        albumTV.setVisibility(View.GONE);
                    }
                }

                View yearHeadingWidget = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLineWidget = (View) trackInfoView.findViewById(R.id.year_line);
                TextView yearTV = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingWidget != null) {
                        yearHeadingWidget.setVisibility(View.VISIBLE);
                    }
                    if (yearLineWidget != null) {
                        yearLineWidget.setVisibility(View.VISIBLE);
                    }
                    if (yearTV != null) {
                        yearTV.setText(trackInfoYear);
                        yearTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingWidget != null) {
                        yearHeadingWidget.setVisibility(View.GONE);
                    }
                    if (yearLineWidget != null) {
                        yearLineWidget.setVisibility(View.GONE);
                    }
                    if (yearTV != null) {
                        yearTV.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingWidget =
                        (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineWidget =
                        (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTV =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingWidget != null) {
                        shoutcastHeadingWidget.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineWidget != null) {
                        shoutcastLineWidget.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTV != null) {
                        shoutcastTV.setText(trackInfoShoutcast);
                        shoutcastTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingWidget != null) {
                        shoutcastHeadingWidget.setVisibility(View.GONE);
                    }
                    if (shoutcastLineWidget != null) {
                        shoutcastLineWidget.setVisibility(View.GONE);
                    }
                    if (shoutcastTV != null) {
                        shoutcastTV.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingWidget =
                        (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineWidget =
                        (View) trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTV =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingWidget != null) {
                        descriptionHeadingWidget.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineWidget != null) {
                        descriptionLineWidget.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTV != null) {
                        descriptionTV.setText(trackInfoDescription);
                        descriptionTV.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out; scrolling
                            // before layout would leave the restored offset unapplied.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingWidget != null) {
                        descriptionHeadingWidget.setVisibility(View.GONE);
                    }
                    if (descriptionLineWidget != null) {
                        descriptionLineWidget.setVisibility(View.GONE);
                    }
                    if (descriptionTV != null) {
                        descriptionTV.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // For dialog 3, preparing the progress dialog starts the fetch: live items get
                // stream metadata, asset items are read from the APK assets, and other items are
                // read from their remote URI. Each callback ends in showTrackInfo.
                final AudioItem item = pendingTrackItem;
                // With no pending item there is no info to get: the dialog is removed on a later loop
                // pass (it cannot be removed while it is being prepared) with a toast.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio338544$19(this));
                    }
                    return;
                }

                // A live item whose URI is null, or equal to lastErrorHtml, gets its info shown at
                // once with no metadata; only other URIs start a MetadataTask.
                if (item.type.isLive()) {
                    boolean newErrorHtml = isNewErrorHtml(item.uri);
                    if (!newErrorHtml) {
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    final MetadataTask.MetadataCallback metadataCallback =
                            new Audio338544$16(this, item);
                    pendingTrackItem = item;
                    MetadataTask task = new MetadataTask(metadataCallback);
                    trackInfoTask = task;
                    task.execute(item.uri);
                    return;
                }

                final TrackInfoCallback infoCallback =
                        new Audio338544$17(this, item);

                pendingTrackItem = item;

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoCallback);
                    trackInfoTask = task;

                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            // Asset paths are relative to the playlist folder; for example, folder
                            // music and uri t.mp3 open music/t.mp3, while an empty folder leaves
                            // the uri as the path.
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                        task.execute(assetFileDescriptor);
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio338544$18(this, item));
                        }
                    }
                } else {
                    RemoteInfoTask task = new RemoteInfoTask(infoCallback);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Before the menu shows, the shuffle and repeat submenu entries matching the stored modes
        // are checked; the repeat switch maps any mode other than ONE_TRACK and ALL_TRACKS to the
        // off entry.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem selectedMenuItem;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    selectedMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }

                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                int itemId;
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selectedMenuItem = repeatSubmenu.findItem(itemId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Codes 1, 2 and 3 continue the stored action for the remembered row with the ringtone,
        // notification or alarm type. An empty result array means the request was cancelled, and
        // nothing is set then. Other codes go to super.
        switch (requestCode) {
            case 1:
                // If the request was cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(
                            pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared after every result, whether granted, denied or unknown.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react on restart: the ad is refreshed, and depending on the
        // manager's status the playlist is either expanded again (EXPANDED) or reloaded from the
        // saved file with a 24-hour maximum age (SAVED).
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio338544_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that a configuration change is retaining the instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves the pending fetch item, the dialog flags, the dialog texts, the refresh flags and
        // the title under the keys onCreate restores from.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open;
        // otherwise no offset is written and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to the playback service unless a binding exists or is under
     * way, and registers the three receivers. Each receiver is registered only if its field is
     * null, and onStop unregisters it and nulls the field, so registration and unregistration pair
     * up.
     */
    @Override
    protected void onStart() {
        super.onStart();

        audioPlayerType = PodcastPreferences.getPlayerType(this);

        // Hook up with playback service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The binding intent carries the START action and player type 0; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent(
                    "com.brametia.scaryringtonestodays.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(
                    "com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.brametia.scaryringtonestodays.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio338544.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the new binding connects, so it uses any service reference kept from before;
        // onServiceConnected calls it again once the connection is made.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back to the JSON file unless a save is already under
        // way.
        if (playlistExpandable) {
            if (!Audio338544_PlaylistManager.isSaving(this)) {
                startPlaylistSave();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only a completed binding; a binding still in progress keeps serviceBinding and
        // is not unbound here.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (blinkTask != null) {
            blinkTask.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Dropping the cached title view and seek bar makes the next updateSeekBar look both up
        // again and reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Hides refresh progress and clears progressPending; a still-running expansion shows
        // progress again through onCreate or the manager broadcasts.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // A background colour of -1 means the palette produced none, and the controls keep their
        // layout background; the text colour is always passed on, where -1 selects the theme
        // fallback.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen always uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Turns playback service broadcasts into UI updates. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so events from other playlists never touch this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.brametia.scaryringtonestodays.extra.STATE");
                intent.getIntExtra(
                        "com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the seek bar and time, shows play, ends the blink with the
                    // time visible, and blanks the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Paused shows play and starts the elapsed-time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    // Preparing shows the service's now-playing text, shows pause, ends any blink
                    // and resets the position to 0:00 until playing starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes the bar through updateSeekBar, which also restarts the
                    // once-a-second polling loop.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so row indicators follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only when the seek bar is cached; a missing SEEK_POSITION
                // extra counts as 0.
                if (seekBar != null) {
                    int currentPosition =
                            intent.getIntExtra(
                                    "com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                // An empty or missing text becomes no_track. While the service is stopped, new
                // text is blanked unless the title already shows no_track. For example, with the
                // title showing Song A, a stopped service's Song B becomes an empty title.
                String text = intent.getStringExtra(
                        "com.brametia.scaryringtonestodays.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(
                    action)) {
            } else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a broadcast without the ERROR_MESSAGE
                // extra changes nothing.
                String text = intent.getStringExtra(
                        "com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast it receives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist becomes the activity's
     * playlist, a missing saved playlist triggers expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Computed before the playlist is replaced, because isSameAs must compare the
                // service's list with the old playlist; it is false without a service, so the
                // later handover needs no null check.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(
                                        playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio338544_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    // The stored modes override whatever the loaded file held, so the user's
                    // shuffle and repeat choices win over the saved playlist's.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded playlist is saved again through the manager.
                    startPlaylistSave();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();
                    // After a load, the blink restarts if the service is paused on this playlist,
                    // as it also does in onServiceConnected.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays
                // through expandPlaylist.
                expandPlaylist();
            } else if ("com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Same adoption as for a loaded playlist, but without the save, because
                // expandPlaylist already asked the manager to save after expanding; the refresh
                // progress is hidden at the end.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(
                                        playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio338544_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
            } else if ("com.brametia.scaryringtonestodays.Audio338544.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                // Only an ERROR_EXPANDING status hides the progress. valueOf throws if the STATUS
                // extra names no PlaylistStatus constant, and a missing extra is ignored.
                String playlistStatus =
                        intent.getStringExtra(
                                "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both branches currently leave
     * the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(
                    action)) {
            } else if ("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(
                    action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist in the background and returns a
     * Boolean telling whether any record changed. All state is read through the activity field,
     * which must point at a bound-cache activity before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio338544 activity;

        @Override
        protected final Object doInBackground(final Object[] paths) {
            boolean cacheUpdated = false;

            Playlist plist = activity.playlist;
            // Runs only with a playlist and a bound cache service; otherwise it reports no change.
            if (plist != null && activity.audioCacheService != null) {
                boolean cacheAccessible = NetworkState.isCacheAvailable();
                boolean allowDownload = NetworkState.isDownloadAllowed();
                AudioItem playerItem = null;
                // With a playback service, each cached row is checked for its file, queued
                // downloads are started when downloads are allowed, and stale playing marks are
                // cleared. The row the service is playing from this playlist is then marked
                // PLAYING, STREAMING or PAUSED.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // An empty placeholder item stands in when the service plays another playlist,
                    // so isSameAs below has an item to compare with and matches no row.
                    playerItem = AudioItem.empty();
                    if (isCurrentPlaylist) {
                        playerItem = activity.audioService.getCurrentItem();
                    }

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // The loop checks for cancellation on every row, so onStop's cancel ends
                        // it within one item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean isPlayerItem = item.isSameAs(playerItem);
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.downloaded) {
                                boolean fileFound = false;

                                // When the cache storage is not accessible, or the URI is empty,
                                // fileFound stays false and the row is marked as not downloaded.
                                if (cacheAccessible && activity.audioCacheService != null &&
                                        (fromUri != null && fromUri.length() > 0)) {
                                    File file = new File(
                                            activity.audioCacheService.getFilePath(fromUri));
                                    if (file.exists()) {
                                        fileFound = true;
                                    }
                                }

                                if (!fileFound) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    cacheUpdated = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued entry starts downloading only when downloads are allowed
                            // and the item is downloadable and not live; the trailing false
                            // arguments match the plain download in context group 12.
                            if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLive()) {
                                        activity.audioCacheService.startDownload(
                                                item.uri, false, false);
                                    }
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track of this playlist is set to STOPPED.
                                if (!isCurrentPlaylist || !isPlayerItem) {
                                    activity.audioCacheService.setStatus(
                                            fromUri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                        }

                        // The current row's mark follows the service: STREAMING while it plays
                        // from a stream, PLAYING otherwise, and PAUSED when paused; a stopped
                        // service leaves the mark as it is.
                        if (isCurrentPlaylist && isPlayerItem) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                activity.audioCacheService.setStatus(fromUri, newState);
                                cacheUpdated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(
                                        fromUri, CacheItem.CacheState.PAUSED);
                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file-existence check runs; the download
                    // and playing-state rules are skipped.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.downloaded) {
                                boolean fileFound = false;

                                if (cacheAccessible && activity.audioCacheService != null &&
                                        (fromUri != null && fromUri.length() > 0)) {
                                    File file = new File(
                                            activity.audioCacheService.getFilePath(fromUri));
                                    if (file.exists()) {
                                        fileFound = true;
                                    }
                                }

                                if (!fileFound) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes Object to onPostExecute.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object updated) {
            // A cancelled task returns before touching the list; otherwise the list is redrawn
            // only when at least one cache record changed.
            boolean update = ((Boolean) updated).booleanValue();
            if (isCancelled()) {
                return;
            }

            if (update) {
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

/*
 * Shows a soundboard screen listing one playlist's tracks and plays them through a bound playback
 * service. It also offers track details, sharing, cache downloads, and setting a track as
 * ringtone, notification or alarm sound. The playlist is built straight from resource arrays or,
 * when Playlist.isExpandable says so, loaded, expanded and saved by a playlist manager service
 * that answers with broadcasts to PlaylistManagerReceiver. onStart binds the player and registers
 * the receivers, and onStop saves, unbinds and unregisters. Setting a sound runs a two-step
 * permission chain, first the write-settings screen and then the storage permission, with the
 * chosen type and position parked in fields meanwhile.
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

/**
 * Serves as the view click listener, the adapter's item click listener and its context menu
 * listener at once; updateList passes this same instance for all three when it creates the
 * PlaylistAdapter.
 */
public class Audio229132 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance of this screen; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	private static boolean enabled = true;

	/**
	 * Bound playback service, assigned in playerConnection.onServiceConnected and cleared in
	 * onDestroy. It stays null until the bind completes, which is why the methods that use it
	 * check for null first.
	 */
	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered and nulled in onStop, so a non-null value means the
	 * receiver is currently registered; the ringtone and playlist-manager receiver fields follow
	 * the same rule.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Audio cache service set when cacheConnection connects. The download, delete and cancel
	 * context-menu actions call it directly when present and otherwise send an explicit intent to
	 * AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root of the track-info dialog layout, inflated by onCreateDialog(2). onPrepareDialog reads
	 * it to fill the rows, and onSaveInstanceState reads it to capture the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog; it is saved and restored with the instance
	 * state and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These trackInfo strings feed the info dialog rows. A null or empty value hides its row in
	 * onPrepareDialog, except the title, which falls back to a no-title string.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while the progress dialog (id 3) is up. It is saved as
	 * a parcelable so the fetch can be requested again after recreation, and cleared when the
	 * fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running details fetch, held so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata fetch failed with error status -1 or -3;
	 * isNewHtml refuses to refetch that URI. It is volatile so a write made from a callback thread
	 * is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager service rather than straight from
	 * resources; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a launch without saved state. The first place that sees both a playlist and a
	 * bound service (updateList or onServiceConnected) decides whether to auto-play track 0 and
	 * then clears it.
	 */
	private boolean pendingAutoStart;
	/**
	 * Set while the activity is being recreated for a configuration change, so onDestroy and
	 * onUserLeaveHint leave playback running; onPause clears it again.
	 */
	private boolean retainingConfig;
	/**
	 * Refresh action item kept by onCreateOptionsMenu, or null when the menu has not been built or
	 * has no refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before refreshMenuItem existed; onCreateOptionsMenu starts
	 * the spinner when it finds this set. It is kept across recreation through the instance state.
	 */
	private boolean startProgressPending;
	/**
	 * -1 means not yet looked up; onCreate fills it from AppUtils.getAppIndex, and the share
	 * actions later use it to get the app name.
	 */
	int themeIndex = -1;
	/**
	 * Whether the options menu keeps the refresh action; it is set for expandable playlists and
	 * saved with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be on screen. Both dismissal paths of that dialog
	 * reset it, and onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Menu ringtone type (1, 2 or 3) waiting on a permission answer, or -1 when nothing waits.
	 * pendingTrackIndex holds the matching list position with the same -1 convention, and every
	 * denial or cancel path resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;


	/**
	 * Delegates to the shared ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Class names of the parent screens, read from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio229132_activity_title);
	}

	/**
	 * Fixed category label passed to analytics for this screen type.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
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
	protected boolean isToolbarEnabled() {
		return true;
	}



	/**
	 * Inflates the soundboard layout that onCreate then searches for the recycler list and the ad
	 * container.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown by the adapter. onServiceConnected can swap it for the service's own object
     * when both are the same playlist, so the activity and the service then share one current
     * index.
     */
    private Playlist playlist;
    private PlaylistLoader pendingLoad;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast reused by setRepeatMode, so repeated taps replace the message text instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    private int unsetValue = -536870913;
    private int placeholderValue = -536870913;
    /**
     * serviceBindRequested is set before bindService so onStart does not issue a second bind while
     * the first is still pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; sharing starts disabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionVisible = false;
    private boolean blinkVisible = false;
    /**
     * seekBar, trackTitleView and currentTimeView are looked up lazily or cleared in onStop, and
     * every use checks them for null.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Last toolbar color reported by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last status or error message, kept so the instance state can restore it into the title view.
     */
    private String statusText;
    private final Handler handler = new Handler(); /** Handler used to execute code on the UI thread */

    /**
     * Sets up the list and restores track-info and menu state from the bundle. It then picks one
     * of three playlist paths: ask the manager service to load a saved expandable playlist, build
     * a fixed playlist straight from resource arrays, or, when the manager is already busy,
     * restore the flags and spinner and wait for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio229132_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // All rows share one fixed layout, so the RecyclerView can skip relayout when the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


	    // Fills themeIndex only while it still holds its -1 sentinel.
	    if (themeIndex == -1) {
	        themeIndex = AppUtils.getAppIndex(this);
	    }
	    boolean pendingTrackInfo = false;
	    if (savedInstanceState != null) {
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        // The keys read here must match the ones written in onSaveInstanceState, including the
	        // "LastBad7Html" spelling.
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        // A saved pendingItem means a details fetch was running; pendingTrackInfo keeps that
	        // fact for the load decision below.
	        pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        if (pendingItem != null) pendingTrackInfo = true;
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        // Pushes the restored message back into the title view at once.
	        if (statusText != null) {
	            setStatusText(statusText);
	        }
	        startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

	    // Makes the hardware volume keys change the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    // Auto-play is considered only on a fresh launch, not after recreation.
	    pendingAutoStart = (savedInstanceState == null);
	    // When the manager service is not already loading or expanding, the activity decides now
	    // how the playlist is obtained; otherwise it waits for the manager's broadcast.
	    if (! Audio229132_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio229132_track_types, R.array.Audio229132_track_files);
	        if (playlistExpandable) {
	            // Expandable playlists keep a refresh action so the user can rebuild them.
	            needRefreshAction = true;
	         // A saved playlist older than a day is only accepted while track info
	         // is being shown or fetched.
	         if (!showingTrackInfo && !pendingTrackInfo) {
	             loadPlaylist(86400000L);
	         } else {
	             loadPlaylist(0L);
	         }
	     } else {
	         // Non-expandable path: the playlist is built synchronously from the four resource
	         // arrays and the asset folder, with the current shuffle and repeat settings, and
	         // shown at once.
	         Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	         builder.folder = "Audio229132/playlist_711100_617121_229132";
	         builder = builder.withResources(this, R.array.Audio229132_track_files, R.array.Audio229132_track_titles, R.array.Audio229132_track_descriptions, R.array.Audio229132_track_types);
	         builder.source = Playlist.PlaylistSource.MANUAL;
	         builder.shuffleMode = getShuffleMode();
	         builder.repeatMode = getRepeatMode();
	         builder.className = getClass().getName();
	         playlist = builder.build();
	         updateList();
	     }
	 } else {
	     // Manager busy: flags are recomputed only on a fresh launch, since after recreation the
	     // values restored from the bundle are kept.
	     if (savedInstanceState == null) {
	         playlistExpandable = Playlist.isExpandable(this, R.array.Audio229132_track_types, R.array.Audio229132_track_files);
	         needRefreshAction = playlistExpandable;
	     }
	     // Keeps the refresh spinner running while an expansion started earlier is still in
	     // progress.
	     if (Audio229132_PlaylistManager.isExpanding(this)) {
	         startRefreshSpinner();
	     }
	 }

       	 AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

       	  // The rotation at creation is the reference onPause compares against, to tell a rotation
       	  // from leaving the screen.
       	  WindowManager wMgr = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
       	  Display disp = wMgr.getDefaultDisplay();
       	  if (disp != null) {
       	      lastRotation = disp.getRotation();
       	  }

    }

    /**
     * Plays the tapped row; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each action is added with its group id as the action code (1 ringtone, 2 notification, 3
     * alarm, 4 share) and the list position as the item id, which onContextItemSelected decodes.
     * The ringtone entry needs phone service as well as its flag. An invalid position or a missing
     * playlist leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown while
     * details are fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.Audio229132_activity_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
                        // Both the Done button and a cancel clear showingTrackInfo, so
                        // onSaveInstanceState stops recording the dialog as open.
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
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch, forgets the item and removes the
            // cached dialog, so the next showDialog(3) builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }

        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog call. For id 2 it fills the info rows from the trackInfo fields.
     * For id 3 it starts the fetch that later replaces the progress dialog with the info dialog,
     * so each showDialog(3) starts one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View headerView;
        View lineView;
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the no-title string instead of a blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                // Each optional row has a heading, a divider line and a text view that are shown
                // or hidden together; the album, year, stream statistics and description rows
                // below follow the same pattern.
                headerView = (View)trackInfoView.findViewById(R.id.artist_heading);
                lineView = (View)trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = (View)trackInfoView.findViewById(R.id.album_heading);
                lineView = (View)trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = (View)trackInfoView.findViewById(R.id.year_heading);
                lineView = (View)trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = (View)trackInfoView.findViewById(R.id.description_heading);
                lineView = (View)trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description has been laid
                        // out; applied at once, the restored offset may be clamped to the old
                        // content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                // Live stream path: metadata is fetched from the stream URI unless that URI failed
                // last time, in which case the dialog opens with empty metadata.
                final AudioItem item = pendingItem;
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.MetadataCallback callback = new MetadataTask.MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                            @Override
                            public void onError(String html, int errorStatus) {
                                // Only error statuses -3 and -1 record the URI as bad, so other
                                // failures are retried next time; every failure still opens the
                                // dialog with empty metadata.
                                switch (errorStatus) {
                                case -3:
                                case -1:
                                    lastBadHtml = html;
                                    break;
                                default:
                                    break;
                                }
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        };

                        // The task is stored before execute so a cancel from the progress dialog
                        // can reach it.
                        MetadataTask metadataFetchTask = new MetadataTask(callback);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    // Callback for file-based tracks. It closes the progress dialog and copies
                    // title and description from the item, and artist, album and year from the
                    // result, blanking them when the result is null. It then opens the info
                    // dialog.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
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

                    // Bundled asset: the path is prefixed with the playlist folder when one is
                    // set, e.g. folder "sounds/set1" and uri "howl.mp3" give
                    // "sounds/set1/howl.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder)) {
                                path = playlist.folder + '/' + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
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
                        }
                    } else {
                        // Any other non-live item is read by URI in a background task.
                        RemoteInfoTask metadataTask = new RemoteInfoTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }

                }
            } else {
                // No item to fetch: the progress dialog is removed and an error toast shown, both
                // posted so they run after preparation finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio229132.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the task and pending item at once, then posts the dialog switch to the handler. Real
     * metadata puts the song title under the item title and adds a five-line statistics block:
     * status, current and unique listeners, peak, maximum, and bitrate. Null, or the shared
     * TrackMetadata.empty() instance compared by identity, yields just the item title and an empty
     * statistics row.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "Night Radio" and song "Wolves" become "Night
                        // Radio", a blank line, then "Wolves".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // A status of 0 is shown as offline and any other value as online.
                        sb.append(getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)).append(lineSep);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSep);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSep);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSep);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when a URI is present and differs from the last failed one; a null URI gives false, so
     * no fetch is started for it.
     */
    private boolean isNewHtml(String url) {
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with the player's
     * state. It returns whether anything changed, so onPostExecute can redraw once. The activity
     * field must be assigned before execute, since doInBackground reads the playlist and both
     * services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio229132 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // deleteDisabled is true when cache storage is unavailable, which makes every
                // downloaded entry count as missing; playAfterDownload gates starting queued
                // downloads.
                boolean deleteDisabled = ! NetworkState.isCacheAvailable();
                boolean playAfterDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean matchingAudioTrack;
                    // Playback state is copied only when the service plays this same playlist;
                    // otherwise currentItem is the empty item, which matches no row.
                    matchingAudioTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = matchingAudioTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked once per item, so onStop can end the pass early.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Entries are marked not downloaded when the cache storage is not
                            // mounted or the file has disappeared from disk.
                            if (cacheItem.downloaded && (deleteDisabled || ! activity.isFileCached(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                cacheUpdated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading when downloads are allowed,
                            // skipping live and non-downloadable items. Entries still marked
                            // playing or streaming that are no longer the service's current track
                            // are reset to STOPPED.
                            if (playAfterDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && ! item.type.isLive()) {
                                    activity.cacheService.startDownload(item.uri, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (! matchingAudioTrack || ! currentTrack)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheUpdated = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused; any other player state leaves the entry as it is.
                        if (matchingAudioTrack && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                cacheUpdated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the downloaded flags are checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded && (deleteDisabled || ! activity.isFileCached(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list once, and only when the pass completed and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean cacheUpdated = (Boolean) result;
            if (! isCancelled() && cacheUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Moves the playlist cursor first, then reads the row item from the adapter. When both the
     * item and the service exist, it gives the service this playlist, turns auto-play off and
     * starts the play action with the position as TRACK_INDEX; without a bound service nothing
     * plays. The title view is dropped so setStatusText looks it up again, and a bind is requested
     * if none is active.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", position);
                startService(intent);

                trackTitleView = null;
                if (! serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Dispatches the player buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current index, or from 0 when there is no playlist.
                intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go through the service when it holds this playlist; otherwise only the
            // local cursor moves and the list is redrawn, with a toast when there is no playlist.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            Playlist.ShuffleMode mode = getShuffleMode();
            String text;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                text = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                text = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            String text;
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; setRepeatMode saves and
            // announces each step.
            switch (mode) {
            case OFF:
                mode = Playlist.RepeatMode.ONE_TRACK;
                text = getString(R.string.repeating_current_song);
                setRepeatMode(mode, text);
                break;
            case ONE_TRACK:
                mode = Playlist.RepeatMode.ALL_TRACKS;
                text = getString(R.string.repeating_all_songs);
                setRepeatMode(mode, text);
                break;
            case ALL_TRACKS:
                mode = Playlist.RepeatMode.OFF;
                text = getString(R.string.repeat_is_off);
                setRepeatMode(mode, text);
                break;
            default:
                break;
            }
        }
    }

    /**
     * The item id carries the list position and the group id the action, as set by
     * onCreateItemContextMenu; an id of -1 belongs to no row and goes to the base class. Every
     * handled group returns true, even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int position = menuItem.getItemId();
        AudioItem item;

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
        // The three sound groups first need permission to change system settings. Without it, the
        // system settings screen is offered and the action resumes in onActivityResult.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            return true;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            return true;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            return true;
        // Shares a plain-text description of the chosen row through any app that accepts
        // ACTION_SEND, or shows a toast when the playlist or item is missing.
        case 4:
            if (shareMenuEnabled) {
                Intent sendIntent = null;
                AudioItem audioItem;
                int errorResId = 0;
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String trackDescription = getTrackDescription(audioItem);
                        if (trackDescription.length() == 0) {
                            trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                    } else {
                        errorResId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    errorResId = R.string.error_no_playlist;
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                } else if (errorResId != 0) {
                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
            }
            return true;

        // Group 6 shows details: it parks the item in pendingItem and opens the progress dialog,
        // whose onPrepareDialog starts the fetch.
        case 6:
            if (playlist != null) {
                item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLive();
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;

        // Groups 14 and 15 both play the chosen row.
        case 14:
        case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        // Deleting a cached file uses the bound cache service directly or, when it is not bound,
        // an explicit DELETE intent carrying the URI.
        case 19:
            if (playlist != null) {
                item = playlist.getItem(position);
                if (item != null) {
                    if (cacheService != null) {
                        cacheService.deleteItem(item.uri);
                        return true;
                    } else {
                        Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
            }
            return true;

        // Group 11 downloads and plays afterwards, group 12 only downloads. The third
        // startDownload argument mirrors the AUTOPLAY extra of the intent used when the cache
        // service is not bound, and live or non-downloadable items are skipped.
        case 11:
            if (playlist != null) {
                item = playlist.getItem(position);
                if (item != null && item.isDownloadable() && ! item.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.startDownload(item.uri, false, true);
                    } else {
                        Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item.uri);
                        intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            return true;

        case 12:
            if (playlist != null) {
                item = playlist.getItem(position);
                if (item != null && item.isDownloadable() && ! item.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.startDownload(item.uri, false, false);
                        return true;
                    } else {
                        Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item.uri);
                        intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
            }
            return true;

        // Cancelling a download needs a bound cache service; otherwise the selection is consumed
        // with no effect.
        case 13:
            if (playlist != null && cacheService != null) {
                item = playlist.getItem(position);
                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                    return true;
                }
            }
            return true;

        // For group 18, if the row is the service's current track, playback seeks to 0 and the
        // cached size is reset to 0. For any other row only the size is reset, which needs the
        // cache service. The list is redrawn after either change.
        case 18:
            if (audioService != null && playlist != null) {
                boolean statusRefreshNeeded = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(position), 0);
                    }
                    statusRefreshNeeded = true;
                } else if (cacheService != null) {
                    cacheService.setSize(playlist.getUri(position), 0);
                    statusRefreshNeeded = true;
                }
                if (statusRefreshNeeded) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

        // Pause (16) and stop (17) act only when the row is the current track of the playlist the
        // service holds.
        case 16:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            return true;

        case 17:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            return true;

        } // end switch
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE,
     * which getRepeatMode parses back; commit writes before returning. The text goes into the
     * reused toast, and a null or empty text shows no toast, as the options-menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences soundboardPrefs = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", MODE_PRIVATE);
        if (soundboardPrefs != null) {
            SharedPreferences.Editor prefsEditor = soundboardPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            if (toast != null && toast.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(toast);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * For expandable playlists, returning from the background refreshes the ad and re-reads the
     * manager's status. An expanded playlist is rebuilt again, and a saved one is reloaded if
     * under a day old (86400000 ms = 24 × 60 × 60 × 1000); other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio229132_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Loads the banner again once the base class reports the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    /**
     * Binds the playback service with its START action and player type 1 unless a bind is active
     * or pending. It registers the three receivers, each only if not already registered; onStop
     * undoes all of this.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
		if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
	        Intent intent = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START", null, this, SoundboardService.class);
	        intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
            // The filter lists the five player actions; CATEGORY_DEFAULT is added so broadcasts
            // carrying that category still match.
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Listens for the manager's loaded, not-loaded, saved, expanded and error results for
            // this screen's playlist.
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

	/**
	 * Reacts to player broadcasts only while the service holds this playlist. A state change
	 * redraws the list, a position change moves the seek bar and time text, and an error message
	 * goes to the title view. The now-playing and track-changed actions arrive but change nothing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingPlaylist()) {
                return;
            } else if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                int playerType = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter apt = recyclerView.getAdapter();
                if (apt != null) {
                    apt.notifyDataSetChanged();
                }
            } else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String remaining = TimeFormatter.format(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(remaining);
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Parks the type and position, then checks the storage permission. When it is missing, the
     * request code is the menu type (1, 2 or 3), so onRequestPermissionsResult can tell which
     * sound to set. When it is granted, the sound is set at once and the parked values are
     * cleared.
     */
    private void setSoundWithPermission(int ringtoneType, int position) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it again.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type, not the method argument, is used here because
                                // the click arrives later; it holds the same value unless another
                                // request replaced it.
                                ActivityCompat.requestPermissions(Audio229132.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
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
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                // callback method onRequestPermissionsResult()
            }
        } else {
            // Menu type 3 maps to sound type 4; getRingtoneTypeName names 1, 2 and 4 as ringtone,
            // notification and alarm sound.
            switch (ringtoneType) {
            case 1:
                setSoundOfType(position, 1);
                break;
            case 2:
                setSoundOfType(position, 2);
                break;
            case 3:
                setSoundOfType(position, 4);
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the menu types from setSoundWithPermission and reuse
     * pendingTrackIndex for the position. An empty grantResults array counts as a denial. The
     * parked values are cleared whatever the outcome, including for codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundOfType(pendingTrackIndex, 1);
            }
            break;
        }

        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundOfType(pendingTrackIndex, 2);
            }
            break;
        }

        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundOfType(pendingTrackIndex, 4);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener receives both buttons, so callers switch on which; back presses and
     * outside taps reach the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener listener2) {
        new AlertDialog.Builder(this)
        .setMessage(message)
                .setPositiveButton(R.string.confirm_ok_button, listener)
                .setNegativeButton(R.string.confirm_cancel_button, listener)
                .setOnCancelListener(listener2)
                .create()
                .show();
    }
    /**
     * Refuses with a toast when external storage is not mounted, when the item is a live stream,
     * or when a ringtone is asked for without phone service. Otherwise it hands the item, the
     * playlist folder and the type to SetRingtoneService, which reports back by broadcast. An
     * invalid position shows the could-not-get-item toast.
     */
    private void setSoundOfType(final int position, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            // getRingtoneTypeName throws for types other than 1, 2 or 4, so callers must map menu
            // type 3 to 4 first.
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    if (! hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Share is shown as an always-visible action only when shareActionVisible is set and is
     * removed otherwise. The refresh item is kept only when needRefreshAction is set, and a
     * spinner requested before the menu existed is started now.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the repeat submenu radio item that matches the stored repeat mode; any mode other
     * than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode mode;
        SubMenu submenu;
        MenuItem radioButton;
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                radioButton = submenu.findItem(itemId);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the mode saved by setRepeatMode, defaulting to OFF when nothing is stored. valueOf
     * throws IllegalArgumentException for a stored string that is not a RepeatMode name. The
     * playlist and service fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences soundboardPrefs = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", MODE_PRIVATE);
        if (soundboardPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(soundboardPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Yields SEQUENTIAL, since mode starts as that constant.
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
     * True only when the service is bound and holds the same playlist as this screen, as judged by
     * Playlist.isSameAs.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Share text prefers what the service is playing: the now-playing text, unless it is empty or
     * the no-track string, wrapped in listening_to, then the item URI for remote items. Without a
     * track it uses the playlist's current item, and finally a listening-to message naming the
     * app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        String text;

        switch (itemId) {
        case R.id.share:
            text = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && ! trackName.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackName);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (text.length() > 0) text += " ";
                    // Example: now-playing text "Wolves" on a remote item gives the listening_to
                    // text for "Wolves", a space, then the stream URI.
                    text += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getTrackDescription(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            break;

        case R.id.refresh:
            // The visible row is saved before expansion, so updateList can scroll back to it when
            // the new list arrives.
            saveListIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            handled = super.onOptionsItemSelected(item);
            break;
        }

        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = super.onOptionsItemSelected(item);
            break;
        }

        // The repeat radio items change the mode only when a playlist exists; the null text
        // suppresses the toast.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = super.onOptionsItemSelected(item);
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = super.onOptionsItemSelected(item);
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = super.onOptionsItemSelected(item);
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
	protected void onPause() {
        super.onPause();

        // Stop playback when leaving the screen, but not on a rotation.
        if (audioService != null && audioService.isPlaying()) {

            WindowManager wMgr = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            Display disp = wMgr.getDefaultDisplay();
            if (null != disp) {
                int rot = disp.getRotation();
                // Example: created at rotation 0 and paused because the device turned to rotation
                // 1, so 0 ≠ 1 and playback goes on; paused at rotation 0 because the user left, so
                // the stop action is sent.
                if (lastRotation == rot) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

        }

        // Saves the list position on every pause and clears the configuration-change flag set by
        // onRetainCustomNonConfigurationInstance.
        saveListIndex();
        retainingConfig = false;
    }



    /**
     * Writes the track-info state, the menu flags and the status text under the keys onCreate
     * reads. The scroll offset is taken from the live dialog view, and only while the info dialog
     * is showing.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Nothing is restored here; onCreate reads the bundle.
     */
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache pass, unbinds the player, unregisters all receivers, drops cached views and stops
     * the spinner, undoing onStart.
     */
    @Override
	protected void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audio229132_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Stops playback when the activity goes away for good rather than for a configuration change,
     * and cancels any details fetch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioService != null && ! retainingConfig) {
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
     * Marks the coming destroy as a configuration change before delegating.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the user leaves the screen on purpose; playback is stopped unless a
     * configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && ! retainingConfig) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * From API 23, changing system sounds needs the special write-settings grant, checked with
     * Settings.System.canWrite; on older versions true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Parks the type and position, then asks for confirmation before opening the system
     * write-settings screen for this package with request code 50; declining or cancelling clears
     * the parked values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int position) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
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
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Request 50 returns from the write-settings screen. If the grant is now present and a request
     * is parked, the flow continues into setSoundWithPermission, which then checks the storage
     * permission; otherwise the parked values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Connection for the playback service: it stores the service, reconciles playlists so activity
     * and service work on one list, and runs the fresh-launch auto-play check once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist trackList = audioService.getPlaylist();
                // An empty service gets this playlist. A service list that isSameAs it is adopted instead,
                // so that both share one object and its current index.
                if (trackList == null || trackList.size() == 0) {
                    // Handing over the list does not start playback, because auto-play is switched
                    // off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(trackList)) {
                    // Adopt the service's copy of the same playlist.
                    playlist = trackList;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(trackList);
                    }
                }

                // The first track is played once, after the first bind on a fresh launch, if the
                // service is stopped or paused on a different playlist. The flag is then cleared
                // so this does not happen again.
                if (pendingAutoStart) {
                    boolean sameTrackList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! sameTrackList)) {
                        playTrack(0);
                    }
                    pendingAutoStart = false;
                }
            }
        }
        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service: once bound, it asks the service to load this screen's
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad("Audio229132_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoad = null;
        }
    };

    /**
     * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService;
     * neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both take the manager's current playlist,
     * reapply the stored repeat and shuffle modes, pass it to the service and redraw. Only LOADED
     * saves again, since expansion requests already ask the manager to save. NOT_LOADED falls back
     * to rebuilding the list, and only an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startPlaying = false;
                if (audioService != null) {
                    Playlist audioList = audioService.getPlaylist();
                    // The service is given the new list directly when it has no playlist or holds
                    // the same one as the old list on screen; this is decided before playlist is
                    // replaced.
                    if (audioList == null || audioList.isSameAs(playlist)) {
                        startPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio229132_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlaying = false;
                if (audioService != null) {
                    Playlist audioList = audioService.getPlaylist();
                    if (audioList == null || audioList.isSameAs(playlist)) {
                        startPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio229132_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The spinner stops after an expansion whether or not a playlist came back.
                stopRefreshSpinner();
            } else if ("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String intentStatus = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
                if (intentStatus != null) {
                    // valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus
                    // name.
                    status = PlaylistStatus.valueOf(intentStatus);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track if it is in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only with a bound service and a non-null new list.
        if (audioService != null && newPlaylist != null) {
            Playlist trackList = audioService.getPlaylist();
            if (trackList != null) {
                Playlist.prepare();
                // A service list that is not equal to the current playlist, and also is not the
                // same playlist (same id) as the new one, is left untouched.
                if (! trackList.equals(playlist)) {
                    if (! trackList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's cursor is kept if it still points at the service's
                    // current item; otherwise the item is looked up in the new list with indexOf,
                    // then indexOfUri. Example: cursor -1 and a current item found at position 3
                    // of the new list give index 3; a -1 result leaves the new list's cursor as it
                    // was.
                    int currentIndex = trackList.getCurrentIndex();
                    if (currentIndex == -1 || ! AudioItem.areSame(trackList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service's playback state keeps whether it is playing or paused after
                // the list is replaced.
                newPlaylist.playbackState = audioService.getState();
            }
            // Whether or not the service had a list, it ends with the new one and player type 1.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds as the age
     * limit; the answer arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.action.LOAD", null, this, Audio229132_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229132_playlist.json");
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * The playlist reaches the manager through its static current-playlist slot, set before the
     * service starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.action.SAVE", null, this, Audio229132_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229132_playlist.json");
        Audio229132_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Seeds the manager with a playlist built without the resource arrays, carrying the asset
     * folder, modes and class name. It passes the four resource ids and asks the manager to save
     * after expanding. The spinner runs until an EXPANDED broadcast or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229132.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio229132_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio229132/playlist_711100_617121_229132";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();


        Playlist list = builder.build();
        Audio229132_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229132_track_files);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229132_track_titles);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229132_track_descriptions);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229132_track_types);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229132_playlist.json");
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE means no phone
     * service, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names and throws for any other value; the
     * default label sits first but only catches unlisted values.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        case 4:
            name = getString(R.string.alarm_sound);
            break;
        case 2:
            name = getString(R.string.notification_sound);
            break;
        case 1:
            name = getString(R.string.ringtone);
            break;
        }
        return name;
    }

    /**
     * Yields "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds the share text from the title, with artist, album and year in parentheses joined by
     * commas when present, then the URI for remote items. An item without a title uses its URI
     * alone. Example: title "Howl", no artist, album "Night", year "2001" gives "Howl (Night,
     * 2001)". The result is wrapped in the listening_to string, even when empty for a null item.
     */
    private String getTrackDescription(AudioItem item) {
        String description = "";
        String title;
        String artist;
        String album;
        String year;
        boolean hasDetails;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                hasDetails = hasArtist || hasAlbum || hasYear;
                if (hasDetails) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                description = title;
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the cache file it maps
     * to exists on disk.
     */
    private boolean isFileCached(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the row saved by saveListIndex, or 0 if none. It runs the fresh-launch auto-play check when
     * the service is already bound; onServiceConnected runs the same check when the bind completes
     * later.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapterView = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio229132);
            recyclerView.setAdapter(adapterView);
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if(layoutManager!=null){
            layoutManager.scrollToPosition(listIndex);
            }



        }
        if (pendingAutoStart && playlist != null && audioService != null) {
            boolean sameTrackList = playlist.isSameAs(audioService.getPlaylist());
            // Start from the beginning when stopped, or when paused on a different playlist.
            if (audioService.isStopped() || (audioService.isPaused() && ! sameTrackList)) {
                playTrack(0);
            }
            pendingAutoStart = false;
        }
	}

    /**
     * Stores the first fully visible row; NO_POSITION, meaning no row is fully visible, is stored
     * as 0.
     */
    private void saveListIndex(){
    	if (layoutManager != null) {
    		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (listIndex == RecyclerView.NO_POSITION){
    			listIndex = 0;
    		}
    		SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
    		if (appPrefs != null) {
    			SharedPreferences.Editor prefsEditor = appPrefs.edit();
    			if (prefsEditor != null) {
    				prefsEditor.putInt("listIndex", listIndex);
    				prefsEditor.commit();
    			}
    		}
    	}
    }

    /**
     * Keeps the text for the instance state and shows it in the track title view, looking the view
     * up again if it was dropped.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible, the first tick hiding
     * it since blinkVisible starts false; nothing happens while that view is null.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Reads the player position and shows it on the seek bar and as formatted time, with "0:00"
     * for -1. It reposts itself on the seek bar every 1000 ms while the service plays, and stops
     * when the service or seek bar is null or playback has stopped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String remaining = TimeFormatter.format(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(remaining);
                    }
                } else {
                    String remaining = "0:00";
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(remaining);
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        boolean needProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needProgress = false;
        }
        startProgressPending = needProgress;
    }

    /**
     * Collapses the action view if present and drops any deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * A color of -1 is ignored, keeping the last one.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contentColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }
}

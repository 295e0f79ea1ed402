/*
 * Runs a music player screen that lists a playlist, binds to AudioService for playback and sends
 * play, pause, stop, next and previous to it as service intents. The playlist is either built
 * straight from resource arrays in onCreate or, when expandable, is loaded, expanded and saved by
 * Audio338557_PlaylistManager. The results of that work arrive as broadcasts, which
 * PlaylistManagerReceiver adopts and hands to the service through updateServicePlaylist. onStart
 * binds the service and registers three receivers, and onStop undoes both, so broadcast-driven UI
 * updates only happen between the two. Shuffle and repeat modes are kept in shared preferences and
 * read back on every query. Context menu items set a track as ringtone, notification or alarm
 * sound after write-settings and storage permission checks, share it, or open a track-info dialog
 * filled by background tasks.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
 * A single activity that is the adapter's click and context-menu listener and the click listener
 * for every control button, so each of these callbacks dispatches on an index or a view id.
 */
public class Audio338557 extends AndromoActivity
				implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
							PlaylistAdapter.ContextMenuListener {

	/**
	 * Dialog ids for showDialog. onCreateDialog builds the dialog for each id and onPrepareDialog
	 * fills it or starts work for it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * These codes are also the permission request codes, so onRequestPermissionsResult can tell
	 * which sound type the storage grant was for. They are held in pendingRequestCode while a
	 * permission flow is open.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	/**
	 * Context menu group ids. The menu item id carries the playlist index, so
	 * onContextItemSelected switches on the group and reads the index from the id.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_CACHE = 11;
	private static final int MENU_DOWNLOAD_NO_CACHE = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_STREAM = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_DELETE_CACHE = 18;
	private static final int MENU_CLEAR_CACHE = 19;

	/**
	 * Keys in the getAudioPreferences file. Each stores the enum name of the mode, read back with
	 * valueOf.
	 */
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

	private static boolean controlsEnabled = true;
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	int appNameId = -1;

	/**
	 * Both hold -1 when no set-as request is pending. pendingRingtoneType actually stores the
	 * playlist index passed to handleSetAsRequest, while pendingRequestCode stores the
	 * REQUEST_SET_* code.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType preferredPlayerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Starting icon tints that applyThemeColors replaces from the toolbar theme, or from the
	 * status bar color once the toolbar swatch is ready.
	 */
	private int defaultIconColor = -536870913;
	private int activeIconColor = -536870913;
	private int controlsColor;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * serviceBound turns true in onServiceConnected. serviceStarting is set before bindService so
	 * that a second onStart does not bind again while the connection is still pending. onStop
	 * resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioService audioService;
	private final Handler handler = new Handler();

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * When cacheService is null, the cache actions in onContextItemSelected fall back to sending
	 * intents to AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private PlaylistCacheTask cacheTask;

	/**
	 * The track-info dialog content is held in fields so that onSaveInstanceState can carry it
	 * across recreation and onPrepareDialog can redraw it.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while the progress dialog shows. It is saved as a
	 * parcelable so that a recreated activity can restart the fetch.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;

	private int displayRotation = -1;
	/**
	 * playlistExpandable selects the manager-backed load/expand path. refreshPending asks for
	 * track 0 to play once both the playlist and the service are ready.
	 */
	private boolean playlistExpandable;
	private boolean refreshPending;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning is true when the refresh animation was requested before the menu item
	 * existed. needRefresh decides whether the refresh menu item is kept at all.
	 */
	private boolean refreshSpinning;
	private boolean needRefresh;

	boolean showingTrackInfo;

	private Playlist playlist;
	private PlaylistLoader playlistLoadTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private String statusText;

	/**
	 * On connect, the service's playlist is reconciled with this one: an empty service takes this
	 * playlist, and a matching one replaces this instance, so the adapter and the service share a
	 * single object with one index and state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder service) {
			// The binder is the app's ServiceBinder, and the service instance is taken from its
			// serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBarAndControls();
			// A paused service makes the current time blink. AudioServiceReceiver stops the blink
			// again on Playing, Preparing or Stopped.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null)
					progressBlinker.start();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// autoPlay is turned off in both branches, so connecting never starts playback by
				// itself. A different, non-empty service playlist is left untouched.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A refresh that was requested before the service connected starts track 0 now and
				// is then cleared.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// The indicators are redrawn from the stored preferences, not from the service,
			// because getShuffleMode and getRepeatMode read the preferences first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it is asked to load its record file. On disconnect, the
	 * playlist load task reference is dropped along with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.requestLoad("Audio338557_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			cacheBound = false;
			playlistLoadTask = null;
		}
	};

	/**
	 * Toggles the current-time view between visible and invisible on each tick, so that a paused
	 * track shows a blinking time.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(showingBlink ? View.VISIBLE :	View.INVISIBLE);
				showingBlink = !showingBlink;
			}
		}
	});

	private boolean showingBlink = false;

	/**
	 * Rescheduled only while the service reports playing, so a pause or stop ends the chain.
	 * updateSeekBarAndControls starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Runs once per second to update progress bar
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					String timeText;
					// -1 means the service has no position. The bar still receives -1, but the
					// text falls back to 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						timeText = TimeFormatter.format(progress);
					}
					else {
						seekBar.setProgress(progress);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Looks the view up lazily because this can run before the control layout is inflated or
	 * found.
	 */
	private void setCurrentTimeText(final String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Maps a RingtoneManager type to the label used in toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default	:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio338557_activity_title);
		// The stub is replaced with the controls layout. With an inflated id of NO_ID, the
		// inflated root keeps the id from its own layout, which onToolbarSwatchReady later looks
		// up as R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		// The RecyclerView must exist in audio_main, because it is used without a null check here
		// and in several callbacks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The screen's start-list index is resolved once and reused by the share fallback text.
		if (appNameId == -1)
			appNameId = AppUtils.getAppIndex(this);
		// True when a track-info fetch was in progress at save time. It affects the cache age used
		// by the load below.
		boolean restoredShowingTrackInfo = false;
		if (savedInstanceState != null) {
			// Restores the dialog contents, title text and refresh-menu flags written by
			// onSaveInstanceState, under the same keys.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoredShowingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			// refreshSpinning is restored so that onCreateOptionsMenu can start the spinner once
			// the refresh item exists.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		// With no load in progress, the resource arrays decide the path: expandable playlists go
		// through the manager, all others are built here synchronously.
		if (!Audio338557_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio338557_track_types, R.array.Audio338557_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The manager is given a maximum cache age of 0 ms when track info was showing or
				// being fetched, and 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) otherwise.
				loadPlaylist((showingTrackInfo || restoredShowingTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
			}
			else {
				// The non-expandable path builds the playlist from the title, description, file
				// and type arrays, with the stored shuffle and repeat modes, and shows it at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio338557/playlist_711100_617121_338557";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Audio338557_track_files, R.array.Audio338557_track_titles,
					R.array.Audio338557_track_descriptions, R.array.Audio338557_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			// A load is already running. Only a fresh start recomputes the flags, because after
			// recreation the restored values are kept. The spinner restarts if an expansion is
			// under way.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio338557_track_types, R.array.Audio338557_track_files);
			if (Audio338557_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 tells applyThemeColors to take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates the adapter on the first call and only swaps the playlist afterwards. The scroll
	 * position saved by savePlaylistState under listIndex is then restored.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio338557));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);		
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listPos);
		}
		// A pending refresh starts track 0 only when the service is stopped, or is paused on a
		// different playlist. It is then cleared in every case.
		if (refreshPending && (playlist != null) && (audioService != null)) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				playTrack(0);
			refreshPending = false;
		}
	}

	/**
	 * Negative indices, such as a row with no position, are ignored. getEventName and
	 * getActivityTitleForAnalytics are called, but their results are not used.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group is the action and its id is the row index. Invalid indices get no menu.
	 * The ringtone entry needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist == null) || !playlist.isValidIndex(index))
			return;
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneEnabled && (hasPhoneRadio()))
			menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An id of -1 carries no playlist index, so the item goes to the superclass.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);
		// Most cases return directly. Only MENU_PLAY, MENU_STREAM and a MENU_DOWNLOAD_CACHE that
		// starts a download break out to the calls after the switch.
		switch (item.getGroupId()) {
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						trackItem.type.isLive();
						// Only the item is recorded here. showDialog then runs onPrepareDialog,
						// which starts the fetch task for pendingTrackItem.
						pendingTrackItem = trackItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				return true;
			case MENU_RINGTONE:
				if (ringtoneEnabled) {
					// Without write-settings permission, the user goes through the settings screen
					// first. onActivityResult then resumes at handleSetAsRequest, which checks
					// storage permission next.
					if (canWriteSystemSettings())
						handleSetAsRequest(REQUEST_SET_RINGTONE, index);
					else
						handleWriteSettingsRequest(REQUEST_SET_RINGTONE, index);
				}
				return true;
			case MENU_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSystemSettings())
						handleSetAsRequest(REQUEST_SET_NOTIFICATION, index);
					else
						handleWriteSettingsRequest(REQUEST_SET_NOTIFICATION, index);
				}
				return true;
			case MENU_ALARM:
				if (alarmEnabled) {
					if (canWriteSystemSettings())
						handleSetAsRequest(REQUEST_SET_ALARM, index);
					else
						handleWriteSettingsRequest(REQUEST_SET_ALARM, index);
				}
				return true;
			case MENU_SHARE:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							// buildNowPlayingText wraps its result in the listening_to string, and
							// the app-name message is used when that result is empty.
							String message = buildNowPlayingText(trackItem);
							if (message.length() == 0)
								message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				return true;
			case MENU_DOWNLOAD_CACHE:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					// Only downloadable, non-live items are downloaded. The bound service is used
					// directly, otherwise an intent starts AudioCacheService with autoplay set to
					// true.
					if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLive()) {
						if (cacheService != null)
							cacheService.startDownload(trackItem.uri, false, true);
						else {
							Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
							startService(intent);
						}
						break;
					}
				}
				return true;
			case MENU_DOWNLOAD_NO_CACHE:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLive()) {
						// Same as the cached download, but with the last flag false and autoplay
						// false in the intent.
						if (cacheService != null)
							cacheService.startDownload(trackItem.uri, false, false);
						else {
							Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			case MENU_CANCEL_DOWNLOAD:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null)
						cacheService.cancelDownload(item1.uri);
				}
				return true;
			case MENU_PLAY:
			case MENU_STREAM:
				playTrack(index);
				break;
			case MENU_PAUSE:
				// Pause and stop act only when the service is on this playlist and the row is the
				// current track. Autoplay is turned off before the intent is sent.
				if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) &&
						playlist.isCurrentIndex(index)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null,
						Audio338557.this, audioService.getClass());
					startService(intent);
				}
				return true;
			case MENU_STOP:
				if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) &&
						playlist.isCurrentIndex(index)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null,
						Audio338557.this, audioService.getClass());
					startService(intent);
				}
				return true;
			case MENU_DELETE_CACHE:
				if ((audioService != null) && (playlist != null)) {
					// The current track is first rewound and, if the cache service is bound, its
					// cached size is set to 0. For other tracks, only the size is reset. The list
					// redraws after either change.
					boolean currentWasStopped = (playlist.isSameAs(audioService.getPlaylist())) &&
												playlist.isCurrentIndex(index);
					boolean needsRefresh = false;
					if (currentWasStopped) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setSize(playlist.getUri(index), 0);
						needsRefresh = true;
					}
					else if (cacheService != null) {
						cacheService.setSize(playlist.getUri(index), 0);
						needsRefresh = true;
					}
					if (needsRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			case MENU_CLEAR_CACHE:
				// Deletes the cached file record through the bound service, or through a DELETE
				// intent when it is not bound.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (cacheService != null)
							cacheService.deleteItem(trackItem.uri);
						else {
							Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Returns true for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml
	 * null, any non-null uri gives true.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * Requires a bound cache service and a non-empty location. The service maps the location to
	 * the local file path that is checked.
	 */
	private boolean fileExists(String location) {
		return (cacheService != null) && (location != null) && (location.length() > 0) &&
				new File(cacheService.getFilePath(location)).exists();
	}

	/**
	 * Called with the fetched metadata. It clears the task and the pending item at once, then
	 * posts the dialog work to the handler, so the dialogs are changed on the thread that created
	 * the activity.
	 */
	void showTrackInfoDialog(final AudioItem trackItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					String shoutcastInfo = "";
					// Without metadata, the title is the item title alone. Otherwise the song
					// title is appended after two line separators, so "Station" and "Song" give
					// "Station", a blank line, then "Song".
					if ((metadata == null) || (metadata == TrackMetadata.empty())) {
						trackInfoTitle = trackItem.title;
					}
					else {
						String lineSep = System.getProperty("line.separator");
						trackInfoTitle = metadata.getSongTitle();
						if (trackInfoTitle.length() > 0)
							trackInfoTitle = trackItem.title + lineSep + lineSep + trackInfoTitle;
						else
							trackInfoTitle = trackItem.title;
						// A status of 0 shows offline, any other value online. It is followed by
						// lines for the current and unique listeners, peak, maximum and bitrate.
						shoutcastInfo = getString((metadata.status == 0) ?
							R.string.metadata_status_offline : R.string.metadata_status_online) + lineSep +
							getString(R.string.metadata_current_listeners, metadata.currentListeners,
								metadata.uniqueListeners) + lineSep +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are emptied, so onPrepareDialog hides those three
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastInfo;
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running fetch is cancelled and the service reference dropped, so that late callbacks
		// find neither.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// An expanded playlist is expanded again, skipping the load. A saved one is reloaded with
		// a one-day maximum cache age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio338557_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is stored only when present. onCreate uses its presence to know that a
		// fetch was interrupted.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows. Otherwise the last
		// stored trackInfoScrollY is not written.
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the first visible row, the playback state and the current index on every pause.
		// configChanging stays true only between onRetainCustomNonConfigurationInstance and the
		// next onPause.
		savePlaylistState();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The preferred player type is read on each start, but playback intents in this class
		// always send player type 0.
		preferredPlayerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			// Bind to the service, creating it if needed
			Intent intent = new Intent("com.brametia.scaryringtonestodays.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so repeated starts never register one twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
			filter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
			filter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
			filter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
						"com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		updateSeekBarAndControls();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is on this screen's playlist, so another
	 * screen's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
				String stateKey = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
				intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name. The adapter is redrawn after
				// any state change, so row indicators follow playback.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateKey);
				switch (playbackState) {
					case Playing:
						// Playing refreshes the bar and restarts the progress updates, shows the
						// pause button and stops the blink with the time left visible.
						updateSeekBarAndControls();
						updatePlayPauseButtons(true);
						if ((progressBlinker != null) && (currentTimeView != null)) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null)
							progressBlinker.start();
						break;
					case Preparing:
						// Preparing shows the new track title and resets the bar and time to zero
						// before playback begins.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if ((progressBlinker != null) && (currentTimeView != null)) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// A stopped track clears the title unless it already shows the "no track"
					// text, and the time stops blinking.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((progressBlinker != null) && (currentTimeView != null)) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates change the bar and the time text only when the seek bar has
				// been found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String stationText = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the "no track" string. When the service is stopped, any
				// other text is replaced by an empty title, unless the "no track" text already
				// shows.
				if ((stationText == null) || (stationText.length() == 0))
					stationText = getString(R.string.no_track);
				else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && !statusText.equals(getString(R.string.no_track)))
					stationText = "";
				setTrackTitle(stationText);
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
				// Errors are shown in place of the track title. A missing message leaves the title
				// unchanged.
				String errorText = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving. The cache scan is
		// cancelled.
		if (playlistExpandable && !Audio338557_PlaylistManager.isSaving(this))
			savePlaylistToFile();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound) {
	   		unbindService(playerConnection);
	   		serviceBound = false;
	   		serviceStarting = false;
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
		// The blink timer would keep ticking on this stopped screen. onServiceConnected starts it
		// again after the rebind in onStart if the service is still paused.
		if (progressBlinker != null) {
			progressBlinker.stop();
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}
		// The views are forgotten, so the next update looks them up again. With trackTitleView
		// null, updateSeekBarAndControls also rewrites the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service and starts its current index, or 0 when
			// there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", (playlist != null) ?
										playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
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
			// While the service is on this playlist, prev and next go to the service. Otherwise
			// only the playlist cursor moves and the list redraws, without starting playback.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle and shows a toast with the new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument. Dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(final String msg,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
							 new AlertDialog.Builder(this);

		builder.setMessage(msg).setPositiveButton(R.string.confirm_ok_button, clickListener).
				setNegativeButton(R.string.confirm_cancel_button, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The play state is forced to false when the service is not on this playlist. Exactly one
		// of the play and pause buttons is then visible.
		playing = playing && isPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean hasPhoneRadio() {
		// A device with no TelephonyManager is treated as having a radio. Only PHONE_TYPE_NONE
		// counts as none.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSystemSettings() {
		// From API 23, writing system settings needs a user grant. Below that it is always
		// allowed.
		if (android.os.Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist: true when the service has none or has a matching one.
				boolean samePlaylistServiceActive = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio338557_PlaylistManager.getCachedPlaylist();
				// The stored modes override those in the loaded playlist. The list, the indicators
				// and the saved file are all updated from it.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylistToFile();
					if (samePlaylistServiceActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateSeekBarAndControls();
					// A paused service on this playlist resumes the blinking time after the
					// reload.
					if ((audioService != null) && isPlaylistPlaying() &&
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (progressBlinker != null)
							progressBlinker.start();
					}
				}
			}
			else if ("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A failed load falls back to expanding from the resource arrays.
				expandPlaylist();
			}
			else if ("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as for a loaded playlist, without the save, because the expand
				// request asks the manager to save. The spinner stops whether or not a playlist
				// arrived.
				boolean samePlaylistServiceActive = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio338557_PlaylistManager.getCachedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylistServiceActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status travels as an enum name and valueOf throws on an unknown one. Only an
				// expansion error stops the spinner.
				String message = intent.getStringExtra(
						"com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
				if (message != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping its current position.
	 * When the service holds a different playlist (not isSameAs), the service is left alone and the
	 * method returns early.
	 */
	private void updateServicePlaylist(Playlist updatedPlaylist) {
		if ((audioService == null) || (updatedPlaylist == null))
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// Equality means the service already holds this activity's playlist, so no index
			// needs carrying over. Only the playback state is copied.
			if (!servicePlaylist.equals(playlist)) {
				if (!servicePlaylist.isSameAs(updatedPlaylist))
					return;
				int index = servicePlaylist.getCurrentIndex();
				// The service's own index is trusted only if that slot still holds the item being
				// played. Otherwise the item is looked up in the new list by identity first, then
				// by uri. For example, if item 3 moved to slot 5 after expansion, the
				// playlist resumes at 5.
				if ((index == -1) || !AudioItem.areSame(
						servicePlaylist.getItem(index),
						audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						index = updatedPlaylist.indexOf(item);
						if (index == -1)
							 index = updatedPlaylist.indexOfUri(item.uri);
					}
					else
						index = -1;
				}
				// An index of -1, or one outside the new list, leaves the new playlist's own index
				// unchanged.
				if (updatedPlaylist.isValidIndex(index))
					updatedPlaylist.setCurrentIndex(index);
			}
			// The new playlist takes the service's playback state, so row indicators stay right
			// after the swap.
			updatedPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(updatedPlaylist);
		audioService.playerType = 0;
	}

	/**
	 * Scans the playlist off the main thread to align cache records with the files on disk and
	 * with playback. It returns whether any row changed, so that onPostExecute redraws the list.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * Must be set before execute, because doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio338557 activity;

		@Override
		protected final void onPostExecute(Boolean updateUi) {
			// A cancelled task, for example one cancelled in onStop, does not touch the views.
			if (isCancelled())
				return;
			if (updateUi && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Boolean doInBackground(Void... args) {
			if ((activity.playlist == null) || (activity.cacheService == null))
				return false;
			boolean cacheAvailable = NetworkState.isCacheAvailable();
			boolean autoDownload = NetworkState.isDownloadAllowed();
			boolean updatePlaylistView = false;
			if (activity.audioService != null) {
				// When the service plays another playlist, currentItem is the empty item, so no
				// row counts as current.
				boolean sameAsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem = sameAsActive ?
									activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;
					String uri = item.uri;
					boolean current = item.isSameAs(currentItem);
					if (activity.cacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.cacheService.getItem(uri);
						// A record marked downloaded is reset when the cache storage is not mounted or
						// its file is gone, so the list stops offering a local copy that cannot be used.
						if (cacheItem.downloaded &&
								(!cacheAvailable || !activity.fileExists(uri))) {
							activity.cacheService.setDownloaded(uri, false);
							updatePlaylistView = true;
						}
						CacheItem.CacheState state = cacheItem.state;
						// Queued items start downloading only when downloads are allowed, and never
						// for live sources, which have no finite file to store.
						if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
							if (item.isDownloadable() && !item.type.isLive())
								activity.cacheService.startDownload(item.uri, false, false);
						}
						else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
									(!sameAsActive || !current)) {
							activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
							updatePlaylistView = true;
						}
					}
					// The current row is marked streaming, playing or paused from the service. A
					// stopped service skips the redraw flag for that row.
					if (sameAsActive && current) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming())
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
							else
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
						}
						else if (activity.audioService.isPaused())
							activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
						else
							continue;
						updatePlaylistView = true;
					}
				}
			}
			else {
				// Without a service, only the downloaded flags are checked against the storage
				// state and the files.
				int count = activity.playlist.size();
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;
					String uri = item.uri;
					if (activity.cacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.cacheService.getItem(uri);
						if (cacheItem.downloaded &&
								(!cacheAvailable || !activity.fileExists(uri))) {
							activity.cacheService.setDownloaded(uri, false);
							updatePlaylistView = true;
						}
					}
				}
			}
			return updatePlaylistView;
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Records the request, then either runs it at once when storage permission is granted or asks
	 * for the permission. The rationale dialog asks again only on OK. Cancel or dismissal clears
	 * the pending request.
	 */
	private void handleSetAsRequest(int type, int index) {
		pendingRequestCode = type;
		pendingRingtoneType = index;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.
				WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								ActivityCompat.requestPermissions(Audio338557.this,
										new String[]{android.Manifest.permission.
										WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE :
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			else
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.
					WRITE_EXTERNAL_STORAGE}, type);
		}
		else {
			// Maps the request code to the RingtoneManager type. The pending state is cleared once
			// the service has been started.
			switch (type) {
				case REQUEST_SET_RINGTONE:
						startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
						break;
				case REQUEST_SET_NOTIFICATION:
						startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
						break;
				case REQUEST_SET_ALARM:
						startSetRingtone(index, RingtoneManager.TYPE_ALARM);
						break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
		return;
	}

	/**
	 * Opens the system write-settings screen for this package after confirmation. onActivityResult
	 * continues the flow with the stored request.
	 */
	private void handleWriteSettingsRequest(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE :
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
							break;
					case DialogInterface.BUTTON_NEGATIVE :
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				 pendingRequestCode = -1;
				 pendingRingtoneType = -1;
			 }
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			// On return, the settings permission is checked again. If it is granted and a request
			// is pending, the flow resumes with the storage permission check.
			if (canWriteSystemSettings()) {
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
					handleSetAsRequest(pendingRequestCode, pendingRingtoneType);
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The stored index is read before the pending state is cleared below. Denial or an empty
		// result does nothing.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Checks in this order: external storage mounted, a playlist present, a valid item, not a live
	 * stream, and a radio for ringtones. Each failure shows its own toast and stops.
	 */
	private void startSetRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
				getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}
		// SetRingtoneService receives the item, the playlist folder and the sound type.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * For a title "Howl" with artist "Wolf" and album "Moon", this gives "Howl (Wolf, Moon)". A
	 * remote item adds a space and its uri. With no title, the uri is used instead. The text is
	 * wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			boolean hasArtist, hasAlbum, hasYear;
			title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				hasArtist = (artist != null) && (artist.length() > 0);
				hasAlbum = (album != null) && (album.length() > 0);
				hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}
			else {
				title = item.uri;
				if ((title == null) || (title.length() <= 0))
					title = "";
			}
		}
		return getString(R.string.listening_to, title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_PROGRESS:
				// The progress dialog shows while track info is fetched. Cancelling it cancels the
				// running task and removes the dialog, so that onPrepareDialog runs again next
				// time.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The dialog view is kept in trackInfoView, which onPrepareDialog fills and
				// onSaveInstanceState reads for the scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.Audio338557_activity_title).setView(trackInfoView).
						setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int whichButton) {
									// Both Done and cancel clear showingTrackInfo, so a recreated
									// activity does not reopen the dialog.
									showingTrackInfo = false;
								}
							}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each of the five sections (artist, album, year, shoutcast, description) shows its
			// heading, rule and text only when its string is non-empty. The title falls back to
			// track_has_no_title.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
						trackInfoTitle : getString(R.string.track_has_no_title));

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the scroll position once the layout is done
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
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_PROGRESS) {
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// Live streams use the metadata task only when isNewBadHtml allows it.
				// Otherwise the dialog opens with empty metadata.
				if (trackItem.type.isLive()) {
					if (isNewBadHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						MetadataTask.MetadataCallback listener = new Audio338557$MetadataCallback(this, trackItem);
						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
						return;
					}
					showTrackInfoDialog(trackItem, TrackMetadata.empty());
					return;
				}
				// Non-live items use the track-info callback: assets are read through an asset
				// file descriptor, any other uri through the remote task.
				pendingTrackItem = trackItem;
				TrackInfoCallback listener = new Audio338557$TrackInfoCallback(this, trackItem);
				if (trackItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String location = trackItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// An asset path is joined to the playlist folder when there is one, so
						// folder "F" and uri "a.mp3" give "F/a.mp3".
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + location : location;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfoDialog(trackItem, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{trackItem.uri});
				return;
			}
			// Without a pending item, for example after recreation without one, the progress
			// dialog is removed and a toast tells that there is no track info.
			if (handler != null) {
				handler.post(new Audio338557$TrackInfoErrorTask(this));
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the parent screens come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isParentReachable() {
		String theme = "material";
		// Asks the shared helper whether the parent screen can be reached under the "material"
		// theme.
		return themeHelper.isReachable(this, theme);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio338557_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
		// A toolbar color of -1 leaves the controls background unchanged. The status bar color is
		// passed on, where -1 again means using the theme.
		if (toolbarColor != -1) {
			controlsColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(controlsColor);
		}
		applyThemeColors(statusBarColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is shown as an icon when there is room, or removed when disabled. The refresh item
		// is kept only when needRefresh is set, and a spinner requested earlier starts once it
		// exists.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes. Any repeat mode other than
		// ONE_TRACK and ALL_TRACKS checks the off entry.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
							R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Shuffle selections leave actionHandled false, so the superclass sees them too. Repeat
		// selections count as handled only when a playlist exists.
		boolean actionHandled = false;
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				actionHandled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
												Audio338557.this, audioService.getClass());
					startService(intent);
				}
				actionHandled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					actionHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					actionHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					actionHandled = true;
				}
				break;
			case R.id.share:
				String message = "";
				// The share text prefers the service's now-playing text plus the uri of a remote
				// track. It falls back to the current playlist item, and then to the app name.
				if ((audioService != null) && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
							!trackTitle.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, trackTitle);
					AudioItem currentTrack = audioService.getCurrentItem();
					if ((currentTrack != null) && currentTrack.isRemote()) {
						if (message.length() > 0)
							message += " ";
						message += currentTrack.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = buildNowPlayingText(currentItem);
				}
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				actionHandled = true;
				break;
			case R.id.refresh:
				// Refresh saves the list position before starting a new expansion.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				actionHandled = true;
				break;
			default:
		}

		if (!actionHandled) {
			boolean handled = super.onOptionsItemSelected(item);
			if (handled)
				return true;
			else
				return false;
		}
		else
			return true;
	}

	/**
	 * The playlist is passed through the manager's static cache before the SAVE intent, so the
	 * service reads it from there rather than from the intent.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.action.SAVE",
				null, this, Audio338557_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
				"Audio338557_playlist.json");
		Audio338557_PlaylistManager.setCachedPlaylist(playlist);
		startService(intent);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// Sequential draws the shuffle icon with activeIconColor, which applyThemeColors
			// derives with getInactiveColor. Shuffle uses defaultIconColor.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// OFF uses the plain icon in activeIconColor, ONE_TRACK the repeat-one icon, and
			// ALL_TRACKS the plain icon, both in defaultIconColor.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates this playlist and the service's copy. The service's copy is shuffled separately only
	 * when its shuffle order differs, so a shared list is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) ||
								 !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		// The mode is stored by enum name and commit writes it synchronously, so the
		// getShuffleMode calls that follow see it at once.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if ((showText != null) && (showText.length() > 0))
			showToast(showText);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showText) {
		// The service, this playlist, the indicator and the preference all receive the new mode.
		// The toast appears only when text is given, so menu selections stay silent.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if ((showText != null) && (showText.length() > 0))
			showToast(showText);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.RepeatMode repeatMode;
		// The stored value always wins when preferences exist, with OFF as the default. valueOf
		// throws on an unknown stored name. The playlist, then the service, are asked only when
		// preferences are null.
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE,
				Playlist.RepeatMode.OFF.name()));
		else
			repeatMode = null;
		if (repeatMode == null) {
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.ShuffleMode shuffleMode;
		// Same order as getRepeatMode, with SEQUENTIAL as the default.
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void startRefreshAnimation() {
		// If the refresh item does not exist yet, refreshSpinning is left true so that
		// onCreateOptionsMenu can start the animation later. Otherwise the flag ends false.
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
		refreshSpinning = (refreshMenuItem == null);
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.action.EXPAND",
						null, getApplicationContext(), Audio338557_PlaylistManager.class);
		// The manager's cache is seeded with a playlist carrying this screen's folder, source,
		// modes and class name. The resource ids and the file name travel in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio338557/playlist_711100_617121_338557";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio338557_PlaylistManager.setCachedPlaylist(expander.build());
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio338557_track_files);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio338557_track_titles);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio338557_track_descriptions);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio338557_track_types);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
				"Audio338557_playlist.json");
		// The manager is asked to save after expanding, which is why the EXPANDED handler does not
		// save again.
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void showToast(String msg) {
		if ((msg == null) || (msg.length() <= 0))
			return;
		// One Toast is reused, so quick mode toggles replace the text instead of queueing toasts.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	private void updateSeekBarAndControls() {
		// The seek bar is looked up on every call because onStop clears it. It is enabled only
		// while the service is on this playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				// The bar's maximum is the track duration. The title is rewritten only after
				// trackTitleView was cleared, as onStop and playTrack do.
				if (audioService.hasTrack()) {
					// Update progress bar and inidcator
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					position = audioService.getDuration();
					setTotalTimeText((position != -1) ?
						TimeFormatter.format(position) : "0:00");
					// Repeatedly execute runnable to update seek bar
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is set again on each call. Only user drags seek, and only while the
				// service is on this playlist. The time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
																boolean fromUser) {
						// Update seek position in audioService if user started the change
						if (fromUser && (audioService != null)) {
							if (isPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						//	Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						//	Do nothing
					}
				});
				// The play/pause buttons follow the service's playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	private void setTrackTitle(String text) {
		// statusText keeps the last title for onSaveInstanceState and for the "no track"
		// comparisons in AudioServiceReceiver.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private boolean isPlaylistPlaying() {
		// True when the service's playlist matches this one, whatever the playback state, so a
		// paused or stopped service on this list still counts.
		return (audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private SharedPreferences getAudioPreferences() {
		// This preferences file holds the shuffle and repeat modes. getPreferences holds the
		// per-activity list position and track.
		return getSharedPreferences("com.brametia.scaryringtonestodays.AudioActivity",
												MODE_PRIVATE);
	}

	/**
	 * maxCacheAge is in milliseconds. The manager's answer arrives as PLAYLIST_LOADED,
	 * PLAYLIST_NOT_LOADED or ERROR in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxCacheAge) {
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio338557.PlaylistManager.action.LOAD",
			null, this, Audio338557_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
				"Audio338557_playlist.json");
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		startService(intent);
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when none is fully visible. The playback
			// state name and the current index are stored when a playlist exists.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void playTrack(int index) {
		// The index is set before the adapter check, so an index with no adapter item still moves
		// the cursor but plays nothing.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentTrack = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (currentTrack == null)
			return;
		if (audioService != null) {
			// The service is given this playlist with autoplay off, then a play intent for the
			// index. Clearing trackTitleView makes updateSeekBarAndControls write the new title.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// When the service is not yet bound, the play intent also binds it, and
			// onServiceConnected does the control update.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBarAndControls();
		}
	}

	private void applyThemeColors(int statusBarColor) {
        // With -1, the default tint is the text color of the toolbar theme, if that attribute
        // resolves. Otherwise it is the given status bar color.
        if (statusBarColor == -1) {
			int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (style != 0) {
				defaultIconColor = ThemeUtils.
					getTextColor(ThemeUtils.
					getThemedContext(this, style));
			}
		}
		else
			defaultIconColor = statusBarColor;
		activeIconColor = defaultIconColor;
		// The active tint is derived from the default one through getInactiveColor. If the theme
		// attribute does not resolve, both tints stay equal.
		int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (style != 0) {
			activeIconColor = ThemeUtils.getInactiveColor(
				ThemeUtils.
				getThemedContext(this, style), defaultIconColor);
		}
		// The playback buttons, the title and the time texts take the default tint. The shuffle
		// and repeat indicators take the active tint.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(defaultIconColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(defaultIconColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(defaultIconColor);
	}
}

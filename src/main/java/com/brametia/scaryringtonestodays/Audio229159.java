/*
 * Runs a soundboard screen that lists one fixed set of audio tracks, plays them through a bound
 * playback service, and offers per-track actions such as ringtone, notification and alarm,
 * sharing, cache downloads and a track-info dialog. The playlist is either built at once from
 * resource arrays or, when those arrays are expandable, loaded, expanded and saved by
 * Audio229159_PlaylistManager, which hands the result back through its static current playlist and
 * a broadcast. onStart binds the playback service and registers the broadcast receivers, and
 * onStop undoes both. Between those calls the service connection and the receivers keep the
 * activity's playlist, the service's playlist and the list rows in step. Setting a sound is a
 * chain of steps: the write-settings check, then the storage permission, then setAsMediaType.
 * pendingRequestCode and pendingRequestIndex carry the chosen action and track through those
 * dialogs and results.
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
 * Listens for taps on the transport controls and for item clicks and context menus from
 * PlaylistAdapter. The adapter is built in refreshList with this activity as its listeners.
 */
public class Audio229159 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by every instance of the class; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet resolved. onCreate fills it from AppUtils.getAppIndex, and the share paths
	 * pass it to AppUtils.getAppName as the fallback label.
	 */
	int regionCode = -1;

	/**
	 * Bundle key for lastBadHtml, written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";

	private Playlist playlist;

	private AudioService audioService;
	/**
	 * True only between onServiceConnected and onStop or a disconnect. onStop unbinds only when it
	 * is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService so that a second onStart does not bind again while the first bind is
	 * still pending. onStop clears it together with serviceBound.
	 */
	private boolean serviceStarting = false;
	/**
	 * Reconciles the activity's playlist with the one the playback service already holds, then may
	 * start the first track on a fresh launch.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder has to be a ServiceBinder; any other binder type fails this cast with a
			// ClassCastException.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service that already holds a non-empty list keeps it. Only when that list
				// matches ours is the service's instance adopted, so its current index and state
				// carry over. A different list left playing in the service is not replaced.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 1;
						// refreshCacheView returns false as written, so adopting the list turns
						// auto-play off instead of starting playback.
						audioService.setAutoPlay(refreshCacheView());
						refreshCacheView();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// A service with no list, or an empty one, receives this activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(refreshCacheView());
				}
				refreshCacheView();
				// needsInitialLoad is true only on a launch without saved state. refreshList runs
				// the same check, and whichever of the two first has both a playlist and a service
				// clears the flag, so the first track starts at most once.
				if (needsInitialLoad) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrackAt(0);
					} else if (audioService.isPaused() && !samePlaylist) {
						playTrackAt(0);
					}
					needsInitialLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared. audioService keeps its reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PlaylistLoader cacheMonitor;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Asks the cache service to load its state from the cache file as soon as the binding
			// is made.
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			cacheService.requestLoad("Audio229159_cache.dat");
			refreshCacheView();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// A lost cache binding also drops the monitor, and the rows are then refreshed without
			// cache data.
			cacheMonitor = null;
			refreshCacheView();
		}
	};

	private CacheSyncTask cacheSyncTask;
	/**
	 * Reconciles each playlist item's cache entry against storage, the network and the playback
	 * service in the background, and reports whether anything changed. The activity field must be
	 * set before execute, because doInBackground reads it with no null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio229159 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// Storage and network availability are read once per run and used for every item.
				boolean storageReady = NetworkState.isCacheAvailable();
				boolean networkReady = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// When another playlist is playing, currentItem is AudioItem.empty() rather
					// than the service's item. The current-item update further down is also gated
					// on playingThisPlaylist.
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled, which onStop does.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// An item marked downloaded loses that flag when storage is not
								// ready or its file has gone. It is not deleted; it is only
								// marked not downloaded.
								if (cacheItem.downloaded && !(storageReady && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED entry starts downloading only while downloads are
								// allowed, and only for a downloadable item that is not a live
								// stream.
								if (networkReady && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										activity.cacheService.startDownload(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's cache state follows the service: STREAMING while
							// it plays a stream, PLAYING while it plays otherwise, PAUSED while
							// paused.
							if (playingThisPlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A stopped service leaves the current item's state as it
										// is, and this item is not counted as a change.
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// With no playback service only the downloaded flags are reconciled. Play
					// states are left alone.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded && !(storageReady && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			// The flag is boxed because the raw AsyncTask works with Object results. onPostExecute
			// unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean bool = (Boolean) obj;
			// Rows are redrawn only when the run was not cancelled and at least one entry changed.
			if (!isCancelled() && bool && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private View trackInfoView;
	/**
	 * trackInfoScrollY and the trackInfo strings below fill the track-info dialog (id 2). They are
	 * saved in onSaveInstanceState and restored in onCreate, so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched behind the progress dialog (id 3). It is saved as
	 * "GettingTrackInfo", and its presence on restore counts as showing track info.
	 */
	AudioItem pendingItem;
	/**
	 * The fetch that is running, if any. Cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Written by the metadata error callback and compared in isNewBadHtml. While an item's uri
	 * equals it, that live item skips the metadata fetch. It is volatile so a write from the
	 * callback's thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable accepts the track arrays. The list then goes through the
	 * playlist manager: it is loaded or expanded there, the refresh action is shown, and onStop
	 * saves it.
	 */
	private boolean playlistExpandable;

	private boolean needsInitialLoad;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs after onPause during a
	 * configuration change, and cleared in onPause. onDestroy and onUserLeaveHint do not stop
	 * playback while it is set.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * restarts the spinner from it, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * The pending action code (1 ringtone, 2 notification, 3 alarm) and the track index. They
	 * carry through the permission dialogs, the system settings screen and the permission result.
	 * -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestIndex = -1;

	private SeekBar seekBar;
	/**
	 * Replaced in onStart with the value stored by PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private Toast toast = null;
	private int colorPrimary = -536870913;
	private int colorAccent = -536870913;
	private int toolbarColor;
	private String statusText;

	/**
	 * Feature switches for the context menu and option menu. With shareAllowed and shareVisible
	 * false, the share entries are left out of both menus.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareVisible = false;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * The display rotation captured in onCreate. onPause compares it with the current rotation to
	 * tell a rotation from a real pause.
	 */
	private int lastRotation = -1;

	private static boolean firstRun = true;

	// Toggles the current time label on and off.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Visibility 0 is VISIBLE and 4 is INVISIBLE. INVISIBLE keeps the label's space, so
			// the layout does not shift while it blinks.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(0);
				} else {
					timeCurrentView.setVisibility(4);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays: the seek bar and time label get the
	 * position, and the runnable reposts itself through the seek bar. When playback stops it does
	 * not repost.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 from the service shows "0:00" instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio229159.this.progressUpdater, 1000L);
					}
					return;
				}
				// With no seek bar attached, the position is not shown and only updateControls
				// runs.
				updateControls();
			}
		}
	};

	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService,
	 * which setAsMediaType starts, and unregistered in onStop.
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

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Applies each result from Audio229159_PlaylistManager: a loaded or expanded list replaces the
	 * activity's playlist, a missing saved list triggers an expansion, and an expansion error
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean serviceUsesPlaylist = false;
			if ("com.brametia.scaryringtonestodays.Audio229159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service follows this screen's list is checked before the playlist
				// field is replaced. After the swap, isSameAs would compare against the new list.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					serviceUsesPlaylist = true;
				}
				// Repeat and shuffle modes come from this screen's settings, not from the loaded
				// file, and are reapplied to the new list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio229159_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track index into the new
					// list before the rows are rebuilt.
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded list is saved back at once. The expanded branch below skips this,
					// because expandPlaylist already asked the manager to save after expanding.
					savePlaylist();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					updateTrackInfo();
					updateControls();
					refreshCacheView();
				}
				return;
			}
			if ("com.brametia.scaryringtonestodays.Audio229159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}
			if ("com.brametia.scaryringtonestodays.Audio229159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					serviceUsesPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio229159_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					refreshCacheView();
				}
				// The spinner stops even when the manager returned no list.
				stopRefreshSpinner();
				return;
			}
			// Only the ERROR action gets past this test; PLAYLIST_SAVED needs no handling.
			// PlaylistStatus.valueOf throws IllegalArgumentException for a status name it does not
			// know.
			if (!"com.brametia.scaryringtonestodays.Audio229159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.brametia.scaryringtonestodays.Audio229159.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringExtra = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
					switch (status) {
						// Save and load errors change nothing on screen; only an expansion error
						// stops the spinner.
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioReceiver;
	/**
	 * Broadcasts from the playback service are ignored unless it is playing this screen's
	 * playlist, so another list's progress is not shown here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
				intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
				// A state change redraws every row so the play, pause and stream indicators follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position arrives in the broadcast, so no call to the service is needed
					// here.
					int intExtra = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
					seekBar.setProgress(intExtra);
					setTimeText(TimeFormatter.format(intExtra));
					return;
				}
				updateControls();
				return;
			}
			if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				updateNowPlaying();
				return;
			}
			// TRACK_CHANGED is accepted and needs no handling. ERROR puts its message in the track
			// title view through setStatusText, which also keeps it for saved state.
			if (!"com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action) && "com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
				String stringExtra = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
				if (stringExtra != null) {
					setStatusText(stringExtra);
				}
			}
		}
	}

	/**
	 * Refreshes the cache view on every broadcast it receives, whatever the action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshCacheView();
		}
	}

	private static boolean updateControls() {
		return false;
	}

	private static boolean updateNowPlaying() {
		return false;
	}

	/**
	 * onServiceConnected passes this false result to setAutoPlay.
	 */
	private static boolean refreshCacheView() {
		return false;
	}

	private static boolean updateTrackInfo() {
		return false;
	}

	/**
	 * Gives "soundboard_event": the type name lowercased with a suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Builds the "listening to" text for a track. For title "Howl", artist "Wolf" and album
	 * "Night" it gives "Howl (Wolf, Night)". A remote item gets its uri appended after a space. An
	 * item with no title falls back to its uri, and a null item or one with no uri gives an empty
	 * label inside the format.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String label = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				if (audioItem.isRemote()) {
					// The title cannot be empty here, because this branch needs a non-empty title,
					// so the separating space is always added.
					if (title.length() > 0) {
						title = title + " ";
					}
					label = title + audioItem.uri;
				} else {
					label = title;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					label = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Stores the action and index first, so the dialog listener and onRequestPermissionsResult can
	 * finish the request later. If WRITE_EXTERNAL_STORAGE is already granted (0), it sets the
	 * sound at once: code 1 becomes type 1, code 2 type 2, and code 3 type 4.
	 */
	private void requestStoragePermissionAndSet(int i, int i2) {
		this.pendingRequestCode = i;
		this.pendingRequestIndex = i2;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// Android asks for a rationale after an earlier denial. The dialog's positive button
			// (-1) then requests the permission under the pending code, and the negative button
			// (-2), any other button or a cancel clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case -2:
								Audio229159.this.pendingRequestCode = -1;
								Audio229159.this.pendingRequestIndex = -1;
								return;
							case -1:
								ActivityCompat.requestPermissions(Audio229159.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio229159.this.pendingRequestCode);
								return;
							default:
								Audio229159.this.pendingRequestCode = -1;
								Audio229159.this.pendingRequestIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio229159.this.pendingRequestCode = -1;
						Audio229159.this.pendingRequestIndex = -1;
					}
				});
				return;
			}
			// The action code is also the permission request code, so onRequestPermissionsResult
			// can switch on it and pick the sound type.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
			return;
		}
		switch (i) {
			case 1:
				setAsMediaType(i2, 1);
				break;
			case 2:
				setAsMediaType(i2, 2);
				break;
			case 3:
				setAsMediaType(i2, 4);
				break;
			default:
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingRequestIndex = -1;
	}

	@Override
	public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
		switch (i) {
			case 1:
				if (iArr.length > 0 && iArr[0] == 0) {
					setAsMediaType(this.pendingRequestIndex, 1);
				}
				break;
			case 2:
				if (iArr.length > 0 && iArr[0] == 0) {
					setAsMediaType(this.pendingRequestIndex, 2);
				}
				break;
			case 3:
				if (iArr.length > 0 && iArr[0] == 0) {
					setAsMediaType(this.pendingRequestIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(i, strArr, iArr);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingRequestIndex = -1;
	}

	/**
	 * Both buttons share one click listener. The listener tells them apart by the button id, -1
	 * for positive and -2 for negative.
	 */
	private void showPermissionDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(str).setPositiveButton(R.string.confirm_ok_button, onClickListener).setNegativeButton(R.string.confirm_cancel_button, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file if it is no older than
	 * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229159.PlaylistManager.action.LOAD", (Uri) null, this, Audio229159_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229159_playlist.json");
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track-info fields for a live stream. With metadata, the title becomes the item
	 * title, two line breaks and the current song, and the stream block gets five lines: online or
	 * offline (status 0), listeners, peak, max and bitrate. Without metadata, or with the shared
	 * empty instance (compared by identity), only the title and description are set.
	 */
	private void setStreamTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
		String shoutcastInfo;
		if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
			String property = System.getProperty("line.separator");
			this.trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ? audioItem.title + property + property + trackMetadata.getSongTitle() : audioItem.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))).append(property)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners))).append(property)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners))).append(property)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate))).toString();
		} else {
			this.trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}
		this.trackInfoShoutcast = shoutcastInfo;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the task and pending item right away, then posts the dialog swap to the handler.
	 * Created in a field initializer, the handler uses the thread that built the activity. The
	 * post removes the progress dialog (3) and shows track info (2).
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio229159.this.removeDialog(3);
					setStreamTrackInfo(audioItem, trackMetadata);
					Audio229159.this.trackInfoScrollY = 0;
					Audio229159.this.showingTrackInfo = true;
					Audio229159.this.showDialog(2);
					Audio229159.this.isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null uri that differs from the last recorded error string. While nothing is
	 * recorded, every non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String str) {
		return str != null && !str.equals(this.lastBadHtml);
	}

	/**
	 * Checks that a cache entry's file is on disk. Without a bound cache service, or with an empty
	 * uri, it gives false.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands a replacement list to the service and keeps the service's place in it. If the service
	 * holds a list other than the activity's and it matches newPlaylist, the current index is
	 * carried over. The index is found by checking the service list's own index, then searching
	 * newPlaylist for the service's current item by item and then by uri. A service list that does
	 * not match is left in place and the method returns.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.equals((Object) this.playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes on the service's playback state whether or not the index was
				// mapped.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 1;
		}
	}

	/**
	 * Explains why the write-settings permission is needed. The positive button opens the system
	 * screen for this package with request code 50, and onActivityResult continues from there. Any
	 * other choice, or a cancel, clears the pending request.
	 */
	private void requestWriteSettingsPermission(int i, int i2) {
		this.pendingRequestCode = i;
		this.pendingRequestIndex = i2;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case -2:
						Audio229159.this.pendingRequestCode = -1;
						Audio229159.this.pendingRequestIndex = -1;
						return;
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
						Audio229159.this.startActivityForResult(intent, 50);
						return;
					default:
						Audio229159.this.pendingRequestCode = -1;
						Audio229159.this.pendingRequestIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				Audio229159.this.pendingRequestCode = -1;
				Audio229159.this.pendingRequestIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int i, int i2, Intent intent) {
		if (i == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingRequestIndex != -1) {
					requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingRequestIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingRequestIndex = -1;
			}
		}
		super.onActivityResult(i, i2, intent);
	}

	/**
	 * Below API 23 the write-settings permission is granted at install time, so no check is
	 * needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A device reporting phone type 0 (PHONE_TYPE_NONE) has no telephony. A missing
	 * TelephonyManager is treated as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * The text is kept in statusText for saved state. The view is looked up again after onStop
	 * clears the cached reference.
	 */
	private void setStatusText(String str) {
		this.statusText = str;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(str);
		}
	}

	private void setTimeText(String str) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(str);
		}
	}

	/**
	 * Applies a repeat mode to the service, the playlist and the shared preferences, so
	 * getRepeatMode returns it from then on. commit writes synchronously. One Toast is reused, so
	 * quick taps replace its text instead of stacking. A null or empty message, as from the
	 * options menu, shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", 0);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio229159_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the "material" parent screen can be reached from here.
		return parentChecker.isReachable(this, "material");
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
	protected void onToolbarSwatchReady(int i, int i2) {
		// A swatch colour of -1 leaves the previous toolbar colour in place.
		if (i != -1) {
			this.toolbarColor = i;
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audio229159_activity_title);
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// The region index is resolved once and reused by the share fallbacks.
		if (this.regionCode == -1) {
			this.regionCode = AppUtils.getAppIndex(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = bundle.getString(LAST_BAD_7_HTML_KEY);
			// A fetch that was still running when the state was saved also counts as showing track
			// info, so the playlist load below does not use the 24-hour cache.
			this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				setStatusText(this.statusText);
			}
			this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		// Only a fresh launch auto-plays the first track; a recreation keeps whatever the service
		// is doing.
		this.needsInitialLoad = bundle == null;
		// When the playlist manager is not already loading or expanding, the list is loaded or built
		// here. Otherwise its broadcasts will deliver the list, and only the spinner is restored.
		if (!Audio229159_PlaylistManager.isLoading(this)) {
			// An expandable list goes through the manager. It loads the saved file if it is under
			// 24 hours old (86400000 ms), and with a max age of 0 when track info is being shown
			// or restored.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio229159_track_types, R.array.Audio229159_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A list that cannot be expanded is built straight from the resource arrays and
				// shown at once, using the same folder and modes that expandPlaylist uses.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Audio229159/playlist_711100_617121_229159";
				Playlist.PlaylistExpander expander = playlistExpander.withResources(this, R.array.Audio229159_track_files, R.array.Audio229159_track_titles, R.array.Audio229159_track_descriptions, R.array.Audio229159_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				this.playlist = expander.build();
				refreshList();
			}
		} else {
			// While the manager is busy its broadcast will bring the list. A fresh launch still
			// needs the expandable flag to decide on the refresh action, and a running expansion
			// gets the spinner back.
			if (bundle == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio229159_track_types, R.array.Audio229159_track_files);
			}
			if (Audio229159_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Stream 3 is the music stream, so the volume keys control playback volume on this screen.
		setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.lastRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio229159_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceStarting) {
			this.serviceStarting = true;
			Intent intent = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START", (Uri) null, this, SoundboardService.class);
			intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
			bindService(intent, this.audioConnection, 1);
		}
		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter2 = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				registerReceiver(this.setRingtoneReceiver, intentFilter2);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter3 = new IntentFilter("com.brametia.scaryringtonestodays.Audio229159.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("com.brametia.scaryringtonestodays.Audio229159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("com.brametia.scaryringtonestodays.Audio229159.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("com.brametia.scaryringtonestodays.Audio229159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("com.brametia.scaryringtonestodays.Audio229159.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, intentFilter3);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.audioService != null && this.audioService.isPlaying()) {
			Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
			if (defaultDisplay != null) {
				int rotation = defaultDisplay.getRotation();
				// Stop playback only when the pause is not caused by a rotation.
				if (this.lastRotation == rotation) {
					startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
				}
			}
		}
		saveListIndex();
		// Cleared here so that only a retain request after this pause, during a configuration
		// change, protects playback in onDestroy.
		this.retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio229159_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}
		if (this.audioReceiver != null) {
			unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
			startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
		}
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
	}

	/**
	 * Shows the refresh spinner by expanding the menu item's action view. If the menu does not
	 * exist yet, the request is kept in refreshSpinning and onCreateOptionsMenu picks it up.
	 */
	private void startRefreshSpinner() {
		boolean spinPending;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			spinPending = false;
		} else {
			spinPending = true;
		}
		this.refreshSpinning = spinPending;
	}

	private void stopRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshSpinning = false;
	}

	/**
	 * The list is published as the manager's current playlist before the SAVE request starts,
	 * because the manager reads it from there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229159.PlaylistManager.action.SAVE", (Uri) null, this, Audio229159_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229159_playlist.json");
		Audio229159_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Publishes an expander result with the folder, modes and class name as the manager's current
	 * playlist, then passes the four resource array ids so the manager can fill in the tracks. The
	 * manager saves when done and reports back with PLAYLIST_EXPANDED. The intent uses the
	 * application context.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229159.PlaylistManager.action.EXPAND", (Uri) null, getApplicationContext(), Audio229159_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Audio229159/playlist_711100_617121_229159";
		playlistExpander.source = Playlist.PlaylistSource.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio229159_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229159_track_files);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229159_track_titles);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229159_track_descriptions);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229159_track_types);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229159_playlist.json");
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Builds the adapter on the first call and only swaps its playlist afterwards, so the row
	 * listeners stay attached. It then scrolls to the index saved by saveListIndex, or 0.
	 */
	private void refreshList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio229159));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int i = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(i);
				}
			}
			// Auto-play starts on first load only if the service is stopped, or paused on a different
			// list. A paused track on this same list is left paused.
			if (this.needsInitialLoad && this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped()) {
					playTrackAt(0);
				} else if (this.audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				this.needsInitialLoad = false;
			}
		}
	}

	/**
	 * True only while the service is bound and holds a list that matches this screen's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Sets the current index before reading the item, so the service starts from that index. The
	 * track comes from the adapter, so an index the adapter does not hold starts nothing.
	 * Auto-play is turned off, so the play intent, not the handed-over playlist, starts it.
	 */
	private void playTrackAt(int i) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(i);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(i);
		}
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 1;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
			intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", i);
			startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceStarting = true;
				bindService(intent, this.audioConnection, 1);
			}
		}
	}

	@Override
	public final void onItemClick(int i) {
		if (i < 0) {
			return;
		}
		playTrackAt(i);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 1;
					Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
					intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(this.audioService.getPrevAction(), (Uri) null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
					if (adapter2 != null) {
						adapter2.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					getString(R.string.audio_shuffle_is_on);
				} else {
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					default:
						return;
				}
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
		if (this.playlist != null && this.playlist.isValidIndex(i)) {
			AudioItem audioItem = this.playlist.getItem(i);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && hasTelephony()) {
				contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						if (this.ringtoneAllowed) {
							if (canWriteSettings()) {
								requestStoragePermissionAndSet(1, itemId);
								return true;
							}
							requestWriteSettingsPermission(1, itemId);
							return true;
						}
						break;
					case 2:
						if (this.notificationAllowed) {
							if (canWriteSettings()) {
								requestStoragePermissionAndSet(2, itemId);
								return true;
							}
							requestWriteSettingsPermission(2, itemId);
							return true;
						}
						break;
					case 3:
						if (this.alarmAllowed) {
							if (canWriteSettings()) {
								requestStoragePermissionAndSet(3, itemId);
								return true;
							}
							requestWriteSettingsPermission(3, itemId);
							return true;
						}
						break;
					case 4:
						if (this.shareAllowed) {
							Intent intent = null;
							if (this.playlist != null) {
								AudioItem audioItem = this.playlist.getItem(itemId);
								if (audioItem != null) {
									String label = buildTrackLabel(audioItem);
									// When the built label is empty, the share text falls back to
									// the app's name in the same "listening to" wording.
									String shareText = label.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.regionCode)) : label;
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, 1).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					// Group 11 downloads the track and plays it when done. Without a bound cache
					// service the request is sent as an intent to AudioCacheService instead.
					case 11:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
								if (this.cacheService != null) {
									this.cacheService.startDownload(audioItem.uri, false, true);
								} else {
									Intent intent2 = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
									intent2.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
									intent2.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
									startService(intent2);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
						break;
					// Group 12 downloads the track without playing it, by the same two routes.
					case 12:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
								if (this.cacheService != null) {
									this.cacheService.startDownload(audioItem.uri, false, false);
									return true;
								}
								Intent intent3 = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
								intent3.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
								intent3.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
								startService(intent3);
								return true;
							}
						}
						break;
					// Group 13 cancels a download, but only while the cache service is bound.
					case 13:
						if (this.playlist != null && this.cacheService != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								this.cacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break;
					case 14:
					case 15:
						playTrackAt(itemId);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					// Groups 16 and 17 pause or stop only when the chosen row is the current track
					// of the list being played.
					case 16:
						if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 1;
							this.audioService.setAutoPlay(false);
							startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
							return true;
						}
						break;
					case 17:
						if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 1;
							this.audioService.setAutoPlay(false);
							startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
							return true;
						}
						break;
					// Group 18 rewinds the current track to 0 and resets its cached size. For any
					// other row it only resets the cached size, and it redraws the rows when
					// something changed.
					case 18:
						if (this.audioService != null && this.playlist != null) {
							boolean changed = false;
							if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
								this.audioService.playerType = 1;
								this.audioService.setAutoPlay(false);
								this.audioService.seekTo(0);
								if (this.cacheService != null) {
									this.cacheService.setSize(this.playlist.getUri(itemId), 0);
								}
								changed = true;
							} else if (this.cacheService != null) {
								this.cacheService.setSize(this.playlist.getUri(itemId), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					// Group 19 deletes the cached copy, directly when the cache service is bound
					// and by intent otherwise.
					case 19:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								if (this.cacheService != null) {
									this.cacheService.deleteItem(audioItem.uri);
									return true;
								}
								Intent intent4 = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
								intent4.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
								startService(intent4);
								return true;
							}
						}
						break;
					default:
						return super.onContextItemSelected(menuItem);
				}
			} else if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLive();
					this.pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets a track as ringtone (1), notification (2) or alarm (4) by sending it to
	 * SetRingtoneService with the playlist folder. It needs mounted external storage, a valid
	 * index and a track that is not a live stream, and the ringtone type also needs telephony.
	 * Each failed condition shows its own toast.
	 */
	private void setAsMediaType(int i, int i2) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(i)) {
					audioItem = this.playlist.getItem(i);
				}
				if (audioItem != null) {
					if (!audioItem.type.isLive()) {
						if (!hasTelephony() && i2 == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", i2);
							startService(intent);
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(i2)), 1).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(i2)), 1).show();
		}
	}

	/**
	 * Maps a sound type to its display name. Any type other than 1, 2 or 4 throws
	 * IllegalArgumentException; the callers here pass only those values.
	 */
	private String getMediaTypeName(int i) {
		int i2;
		switch (i) {
			case 1:
				i2 = R.string.ringtone;
				break;
			case 2:
				i2 = R.string.notification_sound;
				break;
			case 4:
				i2 = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + i);
		}
		return getString(i2);
	}

	@Override
	protected Dialog onCreateDialog(int i) {
		switch (i) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.Audio229159_activity_title).setView(this.trackInfoView).setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio229159.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio229159.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Audio229159.this.infoTask != null) {
							Audio229159.this.infoTask.cancel(true);
							Audio229159.this.infoTask = null;
							Audio229159.this.pendingItem = null;
							Audio229159.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(i);
		}
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog) {
		super.onPrepareDialog(i, dialog);
		if (i == 2) {
			if (!(this.showingTrackInfo && this.trackInfoView != null)) {
				return;
			}
			TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
			}
			View findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
			View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
			TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
				if (findViewById != null) {
					findViewById.setVisibility(8);
				}
				if (findViewById2 != null) {
					findViewById2.setVisibility(8);
				}
				if (textView2 != null) {
					textView2.setVisibility(8);
				}
			} else {
				if (findViewById != null) {
					findViewById.setVisibility(0);
				}
				if (findViewById2 != null) {
					findViewById2.setVisibility(0);
				}
				if (textView2 != null) {
					textView2.setText(this.trackInfoArtist);
					textView2.setVisibility(0);
				}
			}
			View findViewById3 = this.trackInfoView.findViewById(R.id.album_heading);
			View findViewById4 = this.trackInfoView.findViewById(R.id.album_line);
			TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
				if (findViewById3 != null) {
					findViewById3.setVisibility(8);
				}
				if (findViewById4 != null) {
					findViewById4.setVisibility(8);
				}
				if (textView3 != null) {
					textView3.setVisibility(8);
				}
			} else {
				if (findViewById3 != null) {
					findViewById3.setVisibility(0);
				}
				if (findViewById4 != null) {
					findViewById4.setVisibility(0);
				}
				if (textView3 != null) {
					textView3.setText(this.trackInfoAlbum);
					textView3.setVisibility(0);
				}
			}
			View findViewById5 = this.trackInfoView.findViewById(R.id.year_heading);
			View findViewById6 = this.trackInfoView.findViewById(R.id.year_line);
			TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
				if (findViewById5 != null) {
					findViewById5.setVisibility(8);
				}
				if (findViewById6 != null) {
					findViewById6.setVisibility(8);
				}
				if (textView4 != null) {
					textView4.setVisibility(8);
				}
			} else {
				if (findViewById5 != null) {
					findViewById5.setVisibility(0);
				}
				if (findViewById6 != null) {
					findViewById6.setVisibility(0);
				}
				if (textView4 != null) {
					textView4.setText(this.trackInfoYear);
					textView4.setVisibility(0);
				}
			}
			View findViewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View findViewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
				if (findViewById7 != null) {
					findViewById7.setVisibility(8);
				}
				if (findViewById8 != null) {
					findViewById8.setVisibility(8);
				}
				if (textView5 != null) {
					textView5.setVisibility(8);
				}
			} else {
				if (findViewById7 != null) {
					findViewById7.setVisibility(0);
				}
				if (findViewById8 != null) {
					findViewById8.setVisibility(0);
				}
				if (textView5 != null) {
					textView5.setText(this.trackInfoShoutcast);
					textView5.setVisibility(0);
				}
			}
			View findViewById9 = this.trackInfoView.findViewById(R.id.description_heading);
			View findViewById10 = this.trackInfoView.findViewById(R.id.description_line);
			TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
				if (findViewById9 != null) {
					findViewById9.setVisibility(8);
				}
				if (findViewById10 != null) {
					findViewById10.setVisibility(8);
				}
				if (textView6 != null) {
					textView6.setVisibility(8);
				}
			} else {
				if (findViewById9 != null) {
					findViewById9.setVisibility(0);
				}
				if (findViewById10 != null) {
					findViewById10.setVisibility(0);
				}
				if (textView6 != null) {
					textView6.setText(this.trackInfoDescription);
					textView6.setVisibility(0);
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after layout; scrolling before the text
						// is measured would have no effect.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio229159.this.trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (i == 3) {
			final AudioItem audioItem = this.pendingItem;
			if (audioItem != null) {
				// A live stream fetches stream metadata unless its uri matches the last recorded
				// error string; in that case the dialog opens with the title and description only.
				if (audioItem.type.isLive()) {
					if (isNewBadHtml(audioItem.uri)) {
						this.pendingItem = audioItem;
						MetadataTask.MetadataCallback metadataCallback = new MetadataTask.MetadataCallback() {
							@Override
							public final void onMetadata(TrackMetadata trackMetadata) {
								Audio229159.this.showTrackInfo(audioItem, trackMetadata);
							}

							@Override
							public final void onError(String html, int code) {
								// Only error codes -3 and -1 record the error string, so other
								// errors allow a new attempt next time.
								if (code == -3 || code == -1) {
									Audio229159.this.lastBadHtml = html;
								}
								Audio229159.this.showTrackInfo(audioItem, TrackMetadata.empty());
							}
						};
						MetadataTask metadataTask = new MetadataTask(metadataCallback);
						this.infoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, TrackMetadata.empty());
					return;
				}
				this.pendingItem = audioItem;
				// Shared by the asset and remote fetches. It fills artist, album and year from the
				// result, or blanks them when the result is null, then swaps the progress dialog
				// for the info dialog.
				TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
					@Override
					public final void onTrackInfo(TrackInfo trackInfo) {
						Audio229159.this.removeDialog(3);
						Audio229159.this.pendingItem = null;
						Audio229159.this.trackInfoTitle = audioItem.title;
						if (trackInfo != null) {
							Audio229159.this.trackInfoArtist = trackInfo.artist;
							Audio229159.this.trackInfoAlbum = trackInfo.album;
							Audio229159.this.trackInfoYear = trackInfo.year;
						} else {
							Audio229159.this.trackInfoArtist = "";
							Audio229159.this.trackInfoAlbum = "";
							Audio229159.this.trackInfoYear = "";
						}
						Audio229159.this.trackInfoShoutcast = "";
						Audio229159.this.trackInfoDescription = audioItem.description;
						Audio229159.this.trackInfoScrollY = 0;
						Audio229159.this.showingTrackInfo = true;
						Audio229159.this.infoTask = null;
						Audio229159.this.showDialog(2);
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
					this.infoTask = assetInfoTask;
					try {
						String uri = audioItem.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Asset tracks are opened under the playlist folder, as "folder/uri", or
						// by the bare uri when there is no folder.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();
						this.infoTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio229159.this.removeDialog(3);
									Audio229159.this.pendingItem = null;
									Audio229159.this.infoTask = null;
									Audio229159.this.trackInfoTitle = audioItem.title;
									Audio229159.this.trackInfoArtist = "";
									Audio229159.this.trackInfoAlbum = "";
									Audio229159.this.trackInfoYear = "";
									Audio229159.this.trackInfoShoutcast = "";
									Audio229159.this.trackInfoDescription = audioItem.description;
									Audio229159.this.trackInfoScrollY = 0;
									Audio229159.this.showingTrackInfo = true;
									Audio229159.this.showDialog(2);
								}
							});
						}
					}
					return;
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
				this.infoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{audioItem.uri});
				return;
			}
			// A progress dialog with no pending item, such as one restored after the fetch was
			// lost, is closed with an error toast.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio229159.this.removeDialog(3);
						Toast.makeText(Audio229159.this, R.string.unable_to_get_track_info, 1).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (this.shareVisible) {
			MenuItem findItem = menu.findItem(R.id.share);
			if (findItem != null) {
				findItem.setShowAsAction(2);
				if (findItem != null) {
					findItem.setShowAsAction(2);
					findItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored repeat mode each time the menu opens.
		MenuItem findItem = menu.findItem(R.id.repeat_mode);
		if (findItem != null) {
			SubMenu subMenu = findItem.getSubMenu();
			if (subMenu != null) {
				int i = R.id.repeat_mode_off;
				// ONE_TRACK and ALL_TRACKS change the checked item; other modes show as off here.
				switch (getRepeatMode()) {
					case ONE_TRACK:
						i = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						i = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem findItem2 = subMenu.findItem(i);
				if (findItem2 != null) {
					findItem2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		boolean handled = true;
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, 1).show();
		} else if (itemId == R.id.refresh) {
			saveListIndex();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (itemId == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
			}
		} else if (itemId == R.id.shuffle_mode_off) {
			handled = false;
		} else if (itemId == R.id.shuffle_mode_on) {
			handled = false;
		} else if (itemId == R.id.repeat_mode_off) {
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		} else if (itemId != R.id.share) {
			handled = false;
		} else {
			String str = "";
			// The share text comes from the service's now-playing text while it has a track. The
			// no_track placeholder is not shared. Otherwise it falls back to the playlist's
			// current item, then to the app label.
			if (this.audioService != null && this.audioService.hasTrack()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					str = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (str.length() > 0) {
						str = str + " ";
					}
					str = str + currentItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				str = buildTrackLabel(this.playlist.getCurrentItem());
			}
			if (str.length() == 0) {
				str = getString(R.string.listening_to, AppUtils.getAppName(this, this.regionCode));
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", str);
			startActivity(intent);
		}
		if (handled) {
			return true;
		}
		if (super.onOptionsItemSelected(menuItem)) {
			return true;
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		bundle.putString(LAST_BAD_7_HTML_KEY, this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onUserLeaveHint() {
		if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
			startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Stores the first fully visible row in this activity's private preferences under "listIndex",
	 * for refreshList to restore. When no row is fully visible (-1), 0 is stored.
	 */
	private void saveListIndex() {
		if (this.layoutManager != null) {
			int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (findFirstCompletelyVisibleItemPosition == -1) {
				findFirstCompletelyVisibleItemPosition = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
					edit.commit();
				}
			}
		}
	}

	/**
	 * Reads "REPEAT_MODE" from the shared soundboard preferences, with OFF as the default. A
	 * stored name that RepeatMode does not define makes valueOf throw. Whenever the preferences
	 * exist the stored value wins; the playlist and service are consulted only when they do not.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;
		SharedPreferences sharedPreferences = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", 0);
		Playlist.RepeatMode storedMode = null;
		if (sharedPreferences != null) {
			storedMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (storedMode != null) {
			repeatMode = storedMode;
		} else if (this.playlist != null) {
			repeatMode = this.playlist.repeatMode;
		} else {
			repeatMode = this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * The local starts at SEQUENTIAL, so the method returns SEQUENTIAL on every call, and every
	 * list and expander built here uses sequential order.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
}

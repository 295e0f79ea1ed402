/*
 * Shows a soundboard playlist in a RecyclerView and controls playback through a bound player
 * service. It also talks to a bound audio cache service, to a playlist manager service that loads,
 * saves and rebuilds the playlist, and to a ringtone service that installs a track as ringtone,
 * notification or alarm sound. The started services report back through broadcasts, which
 * receivers registered in onStart and removed in onStop turn into list refreshes and status text.
 * State shared across these paths lives in fields: the current playlist, the service references
 * and a set of pending markers. These markers are the permission request, the track-info request,
 * the refresh animation and the first-open autoplay. The track-info dialog state and several flags
 * are saved in onSaveInstanceState and read back in onCreate, so a rotation keeps them.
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
 * Acts as the button click listener for the player controls, and as the row click and context menu
 * listener that PlaylistAdapter calls. Every handler reads the shared playlist and audioService
 * fields, and both may be null until loading and binding finish.
 */
public class Audio229160 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	//
	// Inner classes
	//

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here
		}
	}

	//////////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds a playlist that isSameAs this one.
			// Because of this, state or position updates for another list never move this screen's
			// seek bar or status text.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
				int playerType = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);

				// Redraws every row so the adapter can show the new playing state. The state and
				// player type extras default to null and 0 when absent.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when missing. The same value drives both
					// the seek bar and the formatted time text.
					int seekPosition = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");

				if (message != null) {
					// Storing the message through setStatusText also records it in statusText,
					// which onSaveInstanceState saves, so the error survives a rotation.
					setStatusText(message);
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced. It is true when the service has no
				// playlist yet, or holds one that isSameAs the list being replaced, so only an
				// idle service or one already on this list is switched to the loaded copy.
				boolean playlistInService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// Repeat mode comes from the saved preference and shuffle from getShuffleMode;
				// both override whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the loaded list over through this static slot rather than
				// through the broadcast's extras; null leaves the current list in place.
				Playlist loadedPlaylist = Audio229160_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Copies the service's current track and playback state into the new list before
					// it is shown, so the highlighted row matches what is playing.
					syncServicePlaylist(playlist);

					bindPlaylistList();

					// Writes the freshly loaded list straight back through the manager, using the
					// same file name as the load.
					savePlaylist();

					if (playlistInService) {
						// Repeats the hand-off for an idle service or one on the old list, since
						// syncServicePlaylist can return early without calling setPlaylist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was loaded, so the list is rebuilt from the bundled resource arrays
				// instead; this also starts the refresh animation.
				expandPlaylistFromResources();
			} else if ("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except that no save is started here, because the
				// expand request already asks the manager to save after expanding.
				boolean playlistInService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio229160_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					bindPlaylistList();

					if (playlistInService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// Runs even when no expanded list came back, so the refresh indicator always stops
				// once the expand broadcast arrives.
				stopRefreshAnimation();
			} else if ("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");

				if (status != null) {
					// The status extra is an enum constant name; valueOf throws
					// IllegalArgumentException for any name PlaylistStatus does not define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						// Only an expand failure stops the animation, since
						// expandPlaylistFromResources is what starts it.
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////

	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute(), because doInBackground reads the activity's playlist and
		 * services through it on a worker thread, and onPostExecute reads its list view.
		 */
		Audio229160 owner = null;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Set whenever a cache entry is modified, so onPostExecute redraws the list only when
			// something may look different.
			boolean changed = false;

			if (owner.playlist != null && owner.cacheService != null) {
				// Both network flags are read once per run, so a change during the loop takes
				// effect on the next run.
				boolean purgeExternalCache = NetworkState.isCacheAvailable();
				boolean autoDownload = NetworkState.isDownloadAllowed();

				if (owner.audioService != null) {
					boolean playlistInService = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When another playlist is in the service, each item is compared against
					// AudioItem.empty() instead of the service's track.
					AudioItem currentItem = playlistInService ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int numItems = owner.playlist.size();
					// The loop also stops once the task is cancelled, which onStop does before
					// unbinding.
					for (int index = 0; index < numItems && !isCancelled(); index++) {
						AudioItem audioItem = owner.playlist.getItem(index);
						if (audioItem != null) {
							String downloadUrl = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							// Verify the cache state
							if (owner.cacheService.hasItem(downloadUrl)) {
								CacheItem cacheItem = owner.cacheService.getItem(downloadUrl);

								// Clear the downloaded flag unless the cached file is confirmed on disk
								if (cacheItem.downloaded && !(purgeExternalCache && owner.hasCachedFile(downloadUrl))) {
									owner.cacheService.setDownloaded(downloadUrl, false);

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries start downloading only when downloads are
								// allowed, and only for downloadable items that are not live
								// streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										owner.cacheService.startDownload(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playlistInService || !isCurrentItem)) {
									// Reset the state if not playing
									owner.cacheService.setStatus(downloadUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry mirrors the live service state, with
							// isPlaying checked before isPaused. When the service is neither
							// playing nor paused, the entry is left as it was.
							if (playlistInService && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(downloadUrl, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setStatus(downloadUrl, CacheItem.CacheState.PLAYING);
									}
									// Set even when the stored state already matched, so the list
									// redraws on every run while a track plays.
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(downloadUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service, only the downloaded flags are checked, using the
					// same rule as above.
					int numItems = owner.playlist.size();
					for (int index = 0; index < numItems && !isCancelled(); index++) {
						AudioItem audioItem = owner.playlist.getItem(index);
						if (audioItem != null) {
							String downloadUrl = audioItem.uri;
							if (owner.cacheService.hasItem(downloadUrl)
									&& owner.cacheService.getItem(downloadUrl).downloaded
									&& !(purgeExternalCache && owner.hasCachedFile(downloadUrl))) {
								owner.cacheService.setDownloaded(downloadUrl, false);
								changed = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}

			// Boxed because the raw AsyncTask passes Object to onPostExecute, which unboxes it
			// again.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean boolResult = (Boolean) result;

			// A cancelled run's result is dropped, and the list view is null-checked because
			// onStop may have run first.
			if (!this.isCancelled()) {
				if (boolResult.booleanValue()) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	//////////////////////////////////////////////////////////////////////////

	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView = null;
	protected LinearLayoutManager layoutManager = null;

	/**
	 * -1 means not yet set; onCreate fills it from AppUtils.getAppIndex, and the share fallback
	 * passes it to AppUtils.getAppName.
	 */
	int themeColor = -1;
	private int toolbarColor;

	private PlaylistLoader pendingLoadTask = null;
	private CacheSyncTask cacheTask = null;
	private boolean playlistExpandable = false;
	/**
	 * The display rotation read in onCreate; onPause compares the current rotation with it to tell
	 * a rotation from leaving the screen. It stays -1 when no display was found.
	 */
	private int initialRotationValue = -1;
	/**
	 * Set true by onRetainCustomNonConfigurationInstance during a configuration change and reset
	 * in onPause. While true, onUserLeaveHint and onDestroy do not stop playback.
	 */
	private boolean retaining = false;

	/**
	 * Views are looked up lazily and dropped in onStop, so a later lookup finds the views of the
	 * current layout.
	 */
	private SeekBar seekBar = null;
	private TextView trackTitleView = null;
	private TextView currentTimeView = null;
	private int cachedFlags = 0xDFFFFFFF;
	private int cachedMask = 0xDFFFFFFF;

	/**
	 * Set before bindService so a second onStart or playTrackAt does not bind again before
	 * onServiceConnected runs. onStop clears it together with serviceBound after unbinding.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	private PlayerType playerType = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver = null;
	private SetRingtoneReceiver ringtoneReceiver = null;
	private PlaylistManagerReceiver playlistReceiver = null;

	/**
	 * Taken from the binder in the connection callbacks and null until then. audioService is
	 * nulled again in onDestroy, so every use checks for null first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound = false;
	/**
	 * True only when the activity was created without saved state. It is consumed by the first
	 * autoplay check in onServiceConnected or bindPlaylistList that finds both a playlist and a
	 * service.
	 */
	private boolean refreshPending = false;
	/**
	 * Hold the sound type (1 to 3) and row of a set-as-sound request while permission dialogs or
	 * the system settings screen are open. -1 means no request is pending, and every path that
	 * ends a request resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Non-null only while the options menu holds a refresh item. The animation helpers use it to
	 * expand or collapse the item's action view.
	 */
	private MenuItem refreshMenuItem = null;
	/**
	 * Remembers that the refresh animation was requested before the menu existed, so
	 * onCreateOptionsMenu can start it. It is saved across rotation.
	 */
	private boolean progressWhenReady = false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true when the
	 * playlist can be expanded from resources.
	 */
	private boolean needRefresh = false;

	private String statusText;
	/* The track that's pending a track info request */
	AudioItem pendingItem;
	/**
	 * URL of the last stream whose metadata request failed with error -3 or -1. hasNewHtml returns
	 * false for it, so no new request is made and only the title is shown. It is volatile so a
	 * write from the callback is seen on the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * The track info fields are filled before showDialog(2), read by onPrepareDialog, and saved in
	 * onSaveInstanceState. This lets the dialog reopen with the same text and scroll offset after
	 * rotation.
	 */
	boolean showingTrackInfo = false;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The request running for the progress dialog. Cancelling that dialog or destroying the
	 * activity cancels it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Inflated once in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * The list being shown. The manager broadcasts replace it, and when the service already holds
	 * the same list it is swapped for the service's copy.
	 */
	private Playlist playlist;

	// Used for responsive song menu
	private boolean ringtoneAllowed = true;
	/**
	 * These flags gate both which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. The ringtone entry also needs a voice-capable device.
	 */
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareVisible = false;

	/**
	 * A single Toast is reused, so quick repeat-mode taps replace its text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each run flips the time view's visibility. blinkVisible holds the visibility to apply on the
	 * next run, and nothing changes while the view has not been looked up.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// The service returns -1 when it has no position. The bar is still given -1,
					// but the time text shows 0:00 instead of a formatted -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Reschedules itself every 1000 ms only while the service is playing, so the
					// loop ends on pause or stop and must be posted again to restart.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio229160.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	//////////////////////////////////////////////////////////////////////////
	// Service Connections

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds the service through a reference that can return null, which is why
			// the checks below include audioService.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist prevPlaylist = audioService.getPlaylist();

				// A service with no tracks takes this list with autoplay off. A service on a
				// different non-empty list is left alone, and so is this activity's list.
				if (prevPlaylist == null || prevPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(prevPlaylist)) {
					// Keep the service's copy of the playlist
					playlist = prevPlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);

					// The adapter can still be missing when the service connects before the
					// playlist was bound, so it is null-checked.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(prevPlaylist);
					}
				}

				// refreshPending is true only on a fresh create, so the first track starts at most
				// once on open (when the player is stopped, or paused on another playlist) but not
				// again after rotation.
				if (refreshPending) {
					boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
						playTrackAt(0);
					}

					// Avoid making this call if the activity is re-created
					refreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy nulls
			// it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Each new connection asks the cache service to load its entries from this file name.
			cacheService.requestLoad("Audio229160_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			// Dropped with the cache connection.
			pendingLoadTask = null;
		}
	};

	//////////////////////////////////////////////////////////////////////////
	// Events

	@Override
	protected boolean isParentReachable() {
		// Reports whether the parent screen is reachable; parentChecker decides this for the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio229160_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	///////////////// Lifecycle events ///////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title string is shared with the track info dialog and the analytics title.
		setToolbarTitle(R.string.Audio229160_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			// Filled only when unset, which for a new instance is every create.
			themeColor = AppUtils.getAppIndex(this);
		}

		// See if we have cached track info dialog state
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key spelling must match the one written in onSaveInstanceState, or the failed
			// URL is lost on rotation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track info request was in flight when the activity was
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
				// Puts the restored text back in the track title view as well as in the field.
				setStatusText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A fresh open may autoplay the first track; a re-created activity never does.
		refreshPending = savedInstanceState == null;

		// Builds the playlist only when the manager is not already loading one. An expandable list
		// is loaded from its saved file, and any other list is built right here.
		if (!Audio229160_PlaylistManager.isLoading(this)) {
			if (playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio229160_track_types, R.array.Audio229160_track_files)) {
				needRefresh = true;
				// The maximum age is one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in
				// an int. It is 0 instead while track info is shown or being fetched.
				long maxAgeMillis = 0L;
				if (!showingTrackInfo && !gettingTrackInfo) {
					maxAgeMillis = 1000 * 60 * 60 * 24;		// 1 day
				}
				startPlaylistLoad(maxAgeMillis);
			} else {
				// Builds the list synchronously from the resource arrays under the asset folder
				// and binds it at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio229160/playlist_711100_617121_229160";
				expander = expander.withResources(this, R.array.Audio229160_track_files,
						R.array.Audio229160_track_titles,
						R.array.Audio229160_track_descriptions,
						R.array.Audio229160_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = this.getClass().getName();
				playlist = expander.build();

				bindPlaylistList();
			}
		} else {
			// A load is already running, for example after re-creation during a load. Its result
			// arrives through the receiver registered in onStart, so only the flags are set here,
			// and only on a fresh create.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio229160_track_types,
						R.array.Audio229160_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio229160_PlaylistManager.isExpanding(this)) {
				// Shows the refresh indicator again if an expand is still running;
				// startRefreshAnimation defers it until the menu exists.
				startRefreshAnimation();
			}
		}

		// Makes the volume keys change the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// Get the initial rotation value of the display
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Read once per create and compared in onPause. Because a rotation creates a new
			// instance, the new instance reads the new rotation.
			initialRotationValue = display.getRotation();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// When sharing is visible, the share item is pinned to the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareVisible) {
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

		// The refresh item stays only when the playlist can be refreshed. An animation requested
		// before the menu existed starts now that the item is there.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				// The check mark follows the repeat mode saved in preferences, not the playlist's
				// own field.
				Playlist.RepeatMode mode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;

				// ONE_TRACK and ALL_TRACKS get their own check marks; any other mode falls to
				// default, so the Off item is checked for it.
				switch (mode) {
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				menuItem = subMenu.findItem(modeId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Handle when the options MenuItem is clicked
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		boolean handled = true;

		switch (itemId) {
		// Repeat items are handled only when a playlist exists; otherwise they go to the
		// superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;

		// The shuffle items are left unhandled here, so they reach the superclass.
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
			break;

		case R.id.share:
			String itemInfo = "";

			// Uses the service's now playing text unless it is empty or equals the no_track
			// string. For a remote item the URI follows after a space, giving the listening_to
			// text, then a space, then the URI.
			if (audioService != null && audioService.hasTrack()) {
				String audioTitle = audioService.getNowPlayingText();

				// The title might be the "No track"
				if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
					itemInfo = getString(R.string.listening_to, audioTitle);
				}

				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (itemInfo.length() > 0) {
						itemInfo += " ";
					}
					itemInfo += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				itemInfo = buildTrackLabel(playlist.getCurrentItem());
			}

			// The last fallback uses the app name, so the shared text is never empty.
			if (itemInfo.length() == 0) {
				String artistTitle = AppUtils.getAppName(this, themeColor);
				itemInfo = getString(R.string.listening_to, artistTitle);
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, itemInfo);
			startActivity(shareIntent);
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The scroll position is saved first, so bindPlaylistList scrolls back to the same row
			// when the expanded list arrives.
			saveScrollPosition();

			expandPlaylistFromResources();

			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (audioService != null) {
				// Stop is sent as a started-service intent with the service's own stop action
				// rather than as a direct call on the bound object.
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		default:
			handled = false;
		}

		if (!handled) {
			// Unhandled items, including shuffle and repeat without a playlist, go to the
			// superclass.
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu stores the row position as the item id and the action as the
		// group id. An id of -1 is not a row, so it goes to the superclass.
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
		case 1:
			// Setting a system sound needs the write-settings permission first. Without it, a
			// prompt sends the user to system settings, and onActivityResult resumes the request
			// with code 50. All branches return true, so the menu selection counts as handled even
			// when the flag is off.
			if (this.ringtoneAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(1, position);
				} else {
					requestSettingsPermission(1, position);
				}
			}

			return true;
		case 2:
			if (this.notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(2, position);
				} else {
					requestSettingsPermission(2, position);
				}
			}

			return true;
		case 3:
			if (this.alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(3, position);
				} else {
					requestSettingsPermission(3, position);
				}
			}

			return true;
		case 4:
			// Shares the tapped row's label. A missing item or playlist shows an error toast
			// instead of opening the share chooser.
			if (this.shareAllowed) {
				Intent shareIntent = null;
				String errorMessage = null;
				String itemInfo = "";
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						itemInfo = buildTrackLabel(audioItem);

						if (itemInfo.length() == 0) {
							String artistTitle = AppUtils.getAppName(this, themeColor);
							itemInfo = getString(R.string.listening_to, artistTitle);
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, itemInfo);
					} else {
						errorMessage = getString(R.string.error_could_not_get_selected_item);
					}
				} else {
					errorMessage = getString(R.string.error_no_playlist);
				}

				if (errorMessage != null) {
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			return true;

		case 6:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					item2.type.isLive();
					// Remembers the row, then shows the progress dialog; its onPrepareDialog
					// starts the metadata or tag request for that item.
					pendingItem = item2;
					showDialog(3);
				}
			}
			return true;
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				// Live streams and items that cannot be downloaded are skipped. Without a bound
				// cache service, the same download is requested by a started-service intent with
				// AUTOPLAY true; case 12 is the same with AUTOPLAY false.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri, false, true);
					} else {
						Intent cacheIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
						startService(cacheIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri, false, false);
					} else {
						Intent cacheIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}

					return true;
				}
			}
			return true;
		case 13:
			if (playlist != null) {
				// Cancelling needs the bound cache service; with no service the selection is
				// consumed silently.
				if (cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
			}
			return true;
		case 14:
		case 15:
			// Both group ids play the tapped row.
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:		// pause
			if (audioService != null && playlist != null) {
				// Acts only when this list is in the service and the row is its current track, so
				// pausing or stopping any other row does nothing.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		case 17:		// stop
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		case 18:
			if (audioService != null && playlist != null) {
				// For the current track, playback seeks to the start and the cached size is
				// zeroed. For any other row, only the cached size is zeroed, provided the cache
				// service is bound.
				boolean needResize = false;

				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setSize(playlist.getUri(position), 0);
					}
					needResize = true;
				} else if (cacheService != null) {
					cacheService.setSize(playlist.getUri(position), 0);
					needResize = true;
				}

				if (needResize) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		case 19:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					// Deletes through the bound cache service when there is one, otherwise through
					// a started DELETE intent with the item's URI.
					if (cacheService != null) {
						cacheService.deleteItem(item2.uri);
						return true;
					} else {
						Intent cacheIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
						startService(cacheIntent);
						return true;
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code requestSettingsPermission uses for the system write-settings
		// screen. Permission is checked again on return, because the result code does not say
		// whether access was granted.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Continues to the storage permission step with the remembered type and row; if
				// access was not granted the pending request is dropped.
				if (permissionRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermissionThenSet(permissionRequestCode, pendingItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Request codes: 1 = ringtone, 2 = notification, 3 = alarm
	private void requestStoragePermissionThenSet(int ringtoneType, int withIndex) {
		// Stored first so the dialog listeners and onRequestPermissionsResult can find the row
		// after the permission flow.
		permissionRequestCode = ringtoneType;
		pendingItemIndex = withIndex;

		int check = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// The request code passed to requestPermissions is the sound type.
		// onRequestPermissionsResult switches on 1 to 3 to choose the RingtoneManager type.
		if (check != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio229160.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Declining or cancelling the explanation dialog drops the pending
							// request.
							permissionRequestCode = -1;
							pendingItemIndex = -1;
							break;
						default:
							permissionRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, clickListener, cancelListener);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Permission has already been granted
			switch (ringtoneType) {
			// Permission is already held, so the sound is set at once and the pending markers are
			// cleared.
			case 1:
				setItemAsSound(withIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsSound(withIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsSound(withIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Always asks first. Confirming opens the system screen that lets this package change system
	 * settings, with request code 50, and any other answer drops the request.
	 */
	private void requestSettingsPermission(int ringtoneType, int withIndex) {
		permissionRequestCode = ringtoneType;
		pendingItemIndex = withIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					permissionIntent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
					startActivityForResult(permissionIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					pendingItemIndex = -1;
					break;
				default:
					permissionRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, clickListener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.confirm_ok_button, clickListener)
				.setNegativeButton(R.string.confirm_cancel_button, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		}

		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}

		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}

			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared after every result, whether it was granted, denied or
		// handled by the superclass.
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Example: title "Howl", artist "A", no album, year "1999" gives "Howl (A, 1999)". Album "B"
	 * alone gives "Howl (B)". An item without a title uses its URI, and a remote item also gets
	 * its URI appended after a space. The result is always wrapped in the listening_to string, so
	 * a null item yields that string around an empty text.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String itemInfo = "";

		if (audioItem != null) {
			String audioTitle = audioItem.title;

			if (audioTitle != null && audioTitle.length() > 0) {

				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					itemInfo = audioTitle + " (";
					if (hasArtist) {
						itemInfo += artist;
						if (hasAlbum) {
							itemInfo += ", " + album;
						}
						if (hasYear) {
							itemInfo += ", " + year;
						}
					} else if (hasAlbum) {
						itemInfo += album;
						if (hasYear) {
							itemInfo += ", " + year;
						}
					} else if (hasYear) {
						itemInfo += year;
					}
					itemInfo += ")";
				} else {
					itemInfo = audioTitle;
				}

				if (audioItem.isRemote()) {
					if (itemInfo.length() > 0) {
						itemInfo += " ";
					}
					itemInfo += audioItem.uri;
				}
			} else {
				String itemUrl = audioItem.uri;
				if (itemUrl != null && itemUrl.length() > 0) {
					itemInfo = audioItem.uri;
				}
			}
		}

		itemInfo = getString(R.string.listening_to, itemInfo);

		return itemInfo;
	}

	// Handle when a Button is clicked
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Hands this list to the service before playing. The playlist's current index is sent as
		// is, and 0 is sent only when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", trackIndex);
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
			// When the service plays this list, it moves to the previous track itself. Otherwise
			// only the local list's index moves and the rows redraw, and nothing starts playing.
			if (isPlaylistPlaying()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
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
			// Same split as previous: the service advances while it holds this list; otherwise the
			// local list advances manually.
			if (isPlaylistPlaying()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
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
			String message = null;

			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and the
			// toast names the new mode.
			switch (getRepeatMode()) {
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

	/**
	 * The mode is applied to the service and the playlist, then saved. Saving it under REPEAT_MODE
	 * as the enum name keeps getRepeatMode, the menu check mark and future playlists in step.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Remember the repeat mode
		SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a getRepeatMode call right after this one reads
				// the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Returns false for a null URL or for the URL whose metadata last failed, and true for any
	 * other URL.
	 */
	private boolean hasNewHtml(String url) {
		if (url != null && !url.equals(lastBadHtml)) {
			return true;
		}

		return false;
	}

	/**
	 * Needs a bound cache service and a non-empty URL, then checks that a file exists at the path
	 * the service reports for that URL.
	 */
	private boolean hasCachedFile(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	// Called from a background thread with the result of a stream metadata request
	private void showTrackInfo(final AudioItem item, final TrackMetadata shoutcastInfo) {
		// Cleared at once, before the UI update is posted, so a cancel from the progress dialog
		// finds nothing left to cancel.
		pendingTask = null;
		pendingItem = null;

		// The result may arrive off the UI thread, and dialogs must be shown on the UI thread, so
		// the work is posted through the handler.
		if (handler != null) {
			// Run on the UI thread
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";

					// With no usable metadata, only the item's title is shown. Otherwise a
					// non-empty song title follows the item title after a blank line, for example
					// the station title, an empty line, then the song.
					if (shoutcastInfo == null || shoutcastInfo == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
					} else {
						String nl = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status counts as online. The statistics are joined with the
						// platform line separator, one per line.
						shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline)
								+ nl
								+ getString(R.string.metadata_current_listeners,
										Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + nl
								+ getString(R.string.metadata_peak_listeners,
										Integer.valueOf(shoutcastInfo.peakListeners)) + nl
								+ getString(R.string.metadata_max_listeners,
										Integer.valueOf(shoutcastInfo.maxListeners)) + nl
								+ getString(R.string.metadata_bitrate,
										Integer.valueOf(shoutcastInfo.bitrate));
					}

					trackInfoShoutcast = shoutcast;

					// Stream metadata has no artist, album or year, so those sections are cleared
					// and hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	// Reads track info for a non-live item, from the asset file or the remote file
	private void loadTrackInfo(final AudioItem item) {
		pendingItem = item;

		// Shared by both the asset task and the remote task. A null result still opens the dialog,
		// showing only the title and description.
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
				pendingTask = null;
				showDialog(2);
			}
		};

		if (item.isAsset()) {
			AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
			pendingTask = assetInfoTask;
			try {
				// The item URI is relative to the playlist folder, so folder "F" and URI "a.mp3"
				// open the asset at "F/a.mp3"; an empty or missing folder leaves the URI
				// unchanged.
				String trackPath = item.uri;
				String folder = playlist != null ? playlist.folder : null;
				if (folder != null && !"".equals(folder)) {
					trackPath = folder + "/" + trackPath;
				}
				assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
			} catch (IOException e) {
				// A missing or unreadable asset makes openFd throw. The dialog still opens, just
				// without the file's tags.
				e.printStackTrace();

				pendingTask = null;
				pendingItem = null;

				if (handler != null) {
					// Show the info we have without the file's tags
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							pendingItem = null;
							pendingTask = null;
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
			// Any item that is not an asset is read from its URI by the remote task.
			RemoteInfoTask channelInfoTask = new RemoteInfoTask(callback);
			pendingTask = channelInfoTask;
			channelInfoTask.execute(new String[]{item.uri});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:		// track info
			LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated here and kept in a field, because onPrepareDialog fills this view each time
			// the dialog is shown.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closing the dialog either way clears the flag, so the dialog is not shown
					// again after rotation.
					showingTrackInfo = false;
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};

			return new AlertDialog.Builder(this).setTitle(R.string.Audio229160_activity_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.confirm_done_button, clickListener)
					.setOnCancelListener(cancelListener)
					.create();

		case 3:		// progress
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the running request and removes the dialog, so it is
					// created fresh with the next request.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});

			return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Each section is shown with its heading and divider only when its text is non-empty,
			// and hidden entirely otherwise. The title alone falls back to the track_has_no_title
			// string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out the text;
							// this restores the offset saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// The request starts each time the progress dialog is prepared. After re-creation, the
			// restored pendingItem therefore makes the restored dialog fetch again.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.type.isLive()) {
					// A live stream's metadata is requested only if its URL has not failed before;
					// otherwise the dialog opens at once with the title only.
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						MetadataTask.MetadataCallback callback = new MetadataTask.MetadataCallback() {

							@Override
							public void onMetadata(TrackMetadata shoutcastInfo) {
								showTrackInfo(item, shoutcastInfo);
							}

							@Override
							public void onError(String url, int errorCode) {
								// Only error codes -3 and -1 mark the URL as failed. Any error
								// still opens the dialog with empty metadata.
								if (errorCode == -3 || errorCode == -1) {
									lastBadHtml = url;
								}
								showTrackInfo(item, TrackMetadata.empty());
							}
						};

						MetadataTask backgroundTask = new MetadataTask(callback);
						pendingTask = backgroundTask;
						backgroundTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					// Non-live items read their tags from the asset file or from the remote file.
					loadTrackInfo(item);
				}
			} else {
				if (handler != null) {
					// With nothing pending, the progress dialog is removed and a toast explains
					// that no info is available.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio229160.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read again on every start, so a preference changed elsewhere applies when the screen
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start. The START intent carries player type 1, and BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START", null, this,
					SoundboardService.class);
			intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered on start and unregistered in onStop, so broadcasts reach this
		// screen only while it is visible; the null checks prevent registering twice.
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable list on stop unless the manager is already saving one.
		if (playlistExpandable) {
			if (!Audio229160_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			// Cancelled before unbinding, since the task reads the services through the activity.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			// Unbinding resets both flags, so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped views are looked up again on the next use, which finds the views of the current
		// layout.
		trackTitleView = null;
		seekBar = null;

		// Also clears progressWhenReady, so a stopped screen does not restart the animation on its
		// own.
		stopRefreshAnimation();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Keys must match those read in onCreate. The pending item is saved only while a request
		// is in flight, and its absence tells onCreate that none was.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, because the field is only updated
		// here.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A playing track is stopped when the screen pauses at its original rotation, which means
		// the user is leaving. A different rotation means the screen is rotating, so playback goes
		// on. For example, created at ROTATION_0 and paused at ROTATION_90, playback continues.
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int currentRotation = display.getRotation();

				if (initialRotationValue == currentRotation) {
					// Stop the player when leaving, but keep it running across a rotation
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
		}

		// Saved on every pause so bindPlaylistList can restore the list position later.
		saveScrollPosition();

		// Cleared here so only the configuration change that follows sets it again before
		// onDestroy.
		retaining = false;
	}

	@Override
	protected void onUserLeaveHint() {
		// Stops playback when the user leaves with the home key, unless a configuration change is
		// retaining the instance.
		if (audioService != null && !retaining && audioService.isPlaying()) {
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists, the manager's status chooses the reload. EXPANDED rebuilds from
		// resources, SAVED reloads the file with a one-day maximum age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio229160_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 1000 * 60 * 60 * 24;		// 1 day
				startPlaylistLoad(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Playback stops on a real destroy, but not on a configuration change, where retaining is
		// true.
		if (audioService != null && !retaining && audioService.isPlaying()) {
			Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(serviceIntent);
		}

		// A track info request still in flight is cancelled so its callback does not touch the
		// destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming destroy as a configuration change for onDestroy.
		retaining = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		// -1 means no color was found, so the earlier toolbar color is kept.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	//////////////////////////////////////////////////////////////////////////

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Entries are added only for a valid row. Each entry uses the action's group id and the
		// row position as item id, which is how onContextItemSelected reads them back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a device that can take calls as well as the allowed flag.
			if (ringtoneAllowed && isVoiceCapable()) {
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

	//////////////////////////////////////////////////////////////////////////

	// Hands the new playlist to the service, keeping its current track and playback state
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist prevPlaylist = audioService.getPlaylist();

			if (prevPlaylist != null) {
				Playlist.prepare();

				// When the service's list equals this activity's list, the new list keeps its own
				// index. Otherwise the service's list must be the same as the new one, or nothing
				// is handed over.
				if (!prevPlaylist.equals(playlist)) {
					if (!prevPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Have tracks changed order?
					int newIndex = prevPlaylist.getCurrentIndex();
					// Keeps the service's index when it still points at the service's current
					// track. Otherwise the track is looked up in the new list, first as an item
					// and then by URI, and -1 means not found.
					if (newIndex == -1 || !AudioItem.areSame(prevPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();

						if (track != null) {
							// Find this track in the new playlist
							newIndex = newPlaylist.indexOf(track);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(track.uri);
							}
						} else {
							newIndex = -1;
						}
					}

					// An index that is not valid for the new list is not applied, so the new list
					// keeps its own current index.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				// Preserve the service's playback state
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	private void bindPlaylistList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later playlists are swapped into the same adapter.
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio229160);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the first fully visible row recorded by saveScrollPosition, or to
			// the top when nothing was saved.
			int scrollIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}

		// Autoplay runs here only if the service connected before the playlist existed; otherwise
		// onServiceConnected already used refreshPending.
		if (refreshPending && playlist != null && audioService != null) {
			boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
			// Autoplays only when the player is stopped, or paused on another playlist; a paused
			// track of this list is left paused.
			if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
				playTrackAt(0);
			}

			refreshPending = false;
		}
	}

	private void setStatusText(String statusText) {
		// Kept in the field even when the view is missing, so the text can still be saved and
		// restored later.
		this.statusText = statusText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The local starts as SEQUENTIAL, so the null branch is not taken and SEQUENTIAL is
		// returned.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored name is parsed with valueOf, so a name RepeatMode does not define throws.
			// With no stored value, the default is OFF.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Reached only when no preferences object came back.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private boolean isVoiceCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as voice capable; only PHONE_TYPE_NONE, a device with
		// no phone radio, does not.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 is returned when no row is fully visible, as with an empty list, and is stored as
			// 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);
					editor.commit();
				}
			}
		}
	}

	private void playTrackAt(final int position) {
		if (playlist != null) {
			// The index is set on the playlist before the adapter lookup, so the highlighted row
			// moves even when nothing can be played yet.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playing needs both a row item from the adapter and a connected service; recyclerView is
		// assumed to be set by onCreate.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio229160.this, audioService.getClass());
			intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", position);
			startService(intent);

			// Forces setStatusText to look up the title view again.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				// If not yet bound, binds with the same play intent, so playback control is
				// available once the service connects.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setItemAsSound(int itemIndex, int type) {
		// External storage must be mounted before any sound is set, and the toast names which
		// sound type could not be set.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String errorMessage = null;
			AudioItem audioItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}

				if (audioItem != null) {
					if (!audioItem.type.isLive()) {
						// Live streams are refused, and so is a ringtone on a device that cannot
						// take calls. Other items go to the ringtone service with the folder
						// needed to locate the file, and its result broadcasts reach
						// SetRingtoneReceiver.
						if (isVoiceCapable() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent soundService = new Intent(this, SetRingtoneService.class);
							soundService.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", audioItem);
							soundService.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							soundService.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", type);

							startService(soundService);
						} else {
							errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
						}
					} else {
						errorMessage = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type));
					}
				} else {
					errorMessage = getString(R.string.error_could_not_get_selected_item);
				}
			} else {
				errorMessage = getString(R.string.error_no_playlist);
			}

			if (errorMessage != null) {
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		int nameId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types have names, and callers pass only those.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameId);
	}

	private static String getEventName() {
		// Lower-casing "Soundboard" gives "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	private boolean canWriteSettings() {
		// From API 23 the app needs the user's grant to change system settings; earlier versions
		// grant it at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	// Display progress indicator
	private void startRefreshAnimation() {
		boolean startWhenPrepared = true;

		// Without a refresh item yet, the request is remembered in progressWhenReady, and
		// onCreateOptionsMenu starts the animation once the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenPrepared = false;
		}

		progressWhenReady = startWhenPrepared;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Also clears the remembered request, so a later menu creation does not restart the
			// animation.
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	private void savePlaylist() {
		Intent managerIntent = new Intent("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.action.SAVE", null,
				this, Audio229160_PlaylistManager.class);
		managerIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229160_playlist.json");
		// The list reaches the manager through this static slot; the intent carries only the file
		// name.
		Audio229160_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	private boolean isPlaylistPlaying() {
		// True when the service holds a list that isSameAs this one, whether or not it is actually
		// playing.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void expandPlaylistFromResources() {
		Intent expandIntent = new Intent("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio229160_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio229160/playlist_711100_617121_229160";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		// The manager receives an empty expander, with folder, source, modes and class name,
		// through the static slot. The intent adds the resource array ids, the file name and a
		// request to save once expanded.
		Audio229160_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229160_track_files);
		expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229160_track_titles);
		expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229160_track_descriptions);
		expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229160_track_types);
		expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229160_playlist.json");
		expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The animation stops when the EXPANDED or expand ERROR broadcast reaches
		// PlaylistManagerReceiver.
		startRefreshAnimation();
	}

	private void startPlaylistLoad(long maxAgeMillis) {
		Intent managerIntent = new Intent("com.brametia.scaryringtonestodays.Audio229160.PlaylistManager.action.LOAD",
				null, this, Audio229160_PlaylistManager.class);
		managerIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229160_playlist.json");
		// The manager answers with the LOADED or NOT_LOADED broadcasts that
		// PlaylistManagerReceiver handles.
		managerIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(managerIntent);
	}
}

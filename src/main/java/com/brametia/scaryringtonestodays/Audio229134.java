/*
 * Activity screen that lists one soundboard playlist in a RecyclerView and drives playback in a
 * bound audio service by sending it action intents. The playlist either comes straight from
 * resource arrays or from the playlist manager service. That service hands lists over through its
 * static current playlist and reports back by broadcast to PlaylistManagerReceiver. onStart binds
 * the service and registers the three receivers; onStop may save the list, then unbinds and
 * unregisters, so broadcasts reach the screen only while it is started. Context-menu choices set a
 * track as ringtone, notification or alarm sound after settings and storage permission steps,
 * carrying the request in pendingRequestCode and pendingTrackIndex, while track info dialogs 2 and
 * 3 are filled from the trackInfo fields that showTrackInfo and the info callbacks write.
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
 * Main Activity for the soundboard 229134.
 * 
 */
public class Audio229134  extends AndromoActivity implements
	View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Receiver for receiving status information from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service holds a playlist equivalent to this one,
		 * so playback started from another screen does not move this seek bar or list. A state
		 * change rebinds all rows, and a position change moves the seek bar and time text, with a
		 * missing extra read as 0. An error message replaces the text of the track title view.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// only if the playlist is currently playing in AudioService
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
				int playerType = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
				if (error != null) {
					// show error message
					setStatusText(error);
				}
			}
		}
	}

	/**
	 * Connection for service binding.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		// The binder hands out a reference to the running service, and the cast expects the bound
		// service to return a ServiceBinder. Three cases follow. A null or empty service playlist
		// receives ours. An equivalent one (isSameAs) replaces our instance, so the activity and
		// service share one object with its index and state, and the adapter is pointed at it. A
		// different non-empty playlist is left in the service untouched.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {

				// get the current playlist from AudioService
				Playlist playlist2 = audioService.getPlaylist();
				if (playlist2 == null || playlist2.size() == 0 ) {
					// no current playlist, so copy our playlist to the service
					audioService.setPlaylist(playlist);

					// Each time this screen hands its playlist to the service it sets playerType
					// to 1 and turns auto-play off, the same pair used by playTrackAt and several
					// context-menu actions.
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else {
					// if the service already holds this playlist, use its copy
					if (playlist.isSameAs(playlist2)) {
						playlist = playlist2;

						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist2);
						}
					}
				}

				// needsInitialPlay is true only when onCreate ran without saved state.
				// refreshPlaylistView runs the same check, and each side needs both the playlist
				// and the service, so whichever of binding or playlist loading finishes second
				// starts track 0. It does so only if the service is stopped, or paused on a
				// different list. The flag is then cleared, so later rebinds do not restart
				// playback.
				if (needsInitialPlay) {
					boolean v = playlist.isSameAs(audioService.getPlaylist());
					if ((audioService.isStopped()) ||
						(audioService.isPaused() && !v)) {
						// With no adapter on the list yet, playTrackAt only moves the playlist's
						// current index and returns without starting playback.
						playTrackAt(0);
					}
					needsInitialPlay = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService field keeps its last reference until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * Connection for service binding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// As soon as the cache service is bound it is asked to load its data from the file named
		// for this soundboard; until then audioCacheService is null, and the cache-related code
		// checks for that.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.requestLoad("Audio229134_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Losing the binding clears the bound flag and cacheRequest, but audioCacheService
			// itself keeps its last value.
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Receiver for receiving messages from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receiver for setting a ringtone with SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receiver for receiving messages from a PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Results from the playlist manager service arrive here, and a loaded list is read from
		 * the manager's static current playlist, not from the intent. v is computed before the
		 * field is replaced. It is true when the audio service holds no playlist or an equivalent
		 * one, so the new list is pushed to the service only then, never over a different playlist
		 * it holds.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.Audio229134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean v = audioService != null
						&& (audioService.getPlaylist() == null 
							|| audioService.getPlaylist().isSameAs(playlist));
				// Repeat mode comes from saved preferences and shuffle from getShuffleMode, and
				// both overwrite whatever the loaded list carried, so a reload keeps the current
				// modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio229134_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistAndTrack(playlist);
					refreshPlaylistView();
					// The loaded list is saved back through the manager so the stored copy carries
					// the modes just applied. The expanded branch below skips this because
					// loadPlaylistFromResources already asks the manager to save after expanding.
					savePlaylist();
					if (v) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.brametia.scaryringtonestodays.Audio229134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// No stored list could be loaded, so the playlist is rebuilt by expanding the
					// bundled resource arrays, which also starts the refresh animation.
					loadPlaylistFromResources();
			} else if ("com.brametia.scaryringtonestodays.Audio229134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean v = audioService != null
						&& (audioService.getPlaylist() == null 
							|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio229134_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistAndTrack(playlist);
					refreshPlaylistView();
					if (v) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// Ends the refresh animation that loadPlaylistFromResources started for this
				// expansion.
				stopRefreshAnimation();
			} else if ("com.brametia.scaryringtonestodays.Audio229134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brametia.scaryringtonestodays.Audio229134.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException if the status name matches no
					// constant, so the extra has to carry an exact PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						// Only an expansion failure stops the refresh animation, since in this
						// class the animation is started only around expansion requests.
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Task to sync the cache.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; the task reads the activity's playlist and both services
		 * through it from its background thread.
		 */
		Audio229134 owner;
		/**
		 * Reconciles the cache service's per-item flags with the files on disk and with what the
		 * audio service is doing, and returns true when anything changed so onPostExecute redraws
		 * the list. Without an audio service it only clears stale downloaded flags. With one it
		 * also restarts queued downloads, resets PLAYING or STREAMING on items the service has
		 * moved away from, and marks the service's current item PLAYING, STREAMING or PAUSED. A
		 * missing playlist or cache service returns false at once.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dirty = false;
			if (owner.playlist == null ) {
			} else if (owner.audioCacheService == null ) {
			} else {
				// When the cache is not available, verifyDownloaded is false and the file check is
				// skipped, so every cached item flagged downloaded is cleared as if its file were
				// missing.
				boolean verifyDownloaded = NetworkState.isCacheAvailable();
				boolean allowSkipDownloads = NetworkState.isDownloadAllowed();

				if (owner.audioService == null) {
					// clear downloaded flags for missing files, if needed
					int n = owner.playlist.size();
					// Cancellation is checked before each item, so cancel(true) from onStop stops
					// the walk between items and leaves the remaining ones unchanged.
					for (int i = 0; i < n; i++) {
						// make sure nothing has been cancelled
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						// get cached item (might not exist)
						String filename = item.uri;
						CacheItem cacheItem;
						if (owner.audioCacheService.hasItem(filename)) {
							cacheItem = owner.audioCacheService.getItem(filename);
							// clear 'downloaded' flag for missing files, if needed
							if (cacheItem.downloaded
									&& !(verifyDownloaded && owner.cachedFileExists(filename))) {
								owner.audioCacheService.setDownloaded(filename, false);
								dirty = true;
							}
						}
					}
				} else {
					boolean isPlaylistCurrentInService = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service holds a different list, items are compared against
					// AudioItem.empty() instead of the service's current item, and
					// isPlaylistCurrentInService being false also skips the status marking below.
					AudioItem serviceItem = isPlaylistCurrentInService ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int n = owner.playlist.size();
					for (int i = 0; i < n; i++) {
						// make sure nothing has been cancelled
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String filename = item.uri;
						boolean matchesServiceItem = item.isSameAs(serviceItem);
						CacheItem cacheItem;
						if (owner.audioCacheService.hasItem(filename)) {
							cacheItem = owner.audioCacheService.getItem(filename);
							// clear 'downloaded' flag for missing files, if needed
							if (cacheItem.downloaded
									&& !(verifyDownloaded && owner.cachedFileExists(filename))) {
								owner.audioCacheService.setDownloaded(filename, false);
								dirty = true;
							}
							// try to restart downloads, if needed
							CacheItem.CacheState status = cacheItem.state;
							// Queued items are restarted only when downloads are allowed, and only
							// when the item is downloadable and not a live stream.
							if (allowSkipDownloads && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLive()) {
									owner.audioCacheService.startDownload(item.uri, false, false);
								}
							} else if (status == CacheItem.CacheState.PLAYING || 
									status == CacheItem.CacheState.STREAMING) {
								// Example: the service moves from track 2 to track 3 of this list.
								// Track 2 still reads PLAYING in the cache, fails
								// matchesServiceItem and is reset to STOPPED here, while the block
								// below marks track 3 as PLAYING or STREAMING.
								if (!isPlaylistCurrentInService || !matchesServiceItem) {
									// clear 'playing' or 'streaming' status for items no longer in service
									owner.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
						}
						// set 'playing' or 'streaming' status for current item, if needed
						if (isPlaylistCurrentInService) {
							// A stopped service leaves the current item's cache status untouched.
							// dirty is set whenever a playing or paused status is written, even if
							// it equals the old one, so a playing service whose track is in this
							// list makes the run redraw the list.
							if (matchesServiceItem) {
								if (owner.audioService.isPlaying()) {
									// update cache status for playing track
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
									}
									dirty = true;
								} else if (owner.audioService.isPaused()) {
									// update cache status for paused track
									owner.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				}
			}
			// Also false when there was no playlist or cache service, in which case nothing is
			// redrawn.
			return Boolean.valueOf(dirty);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a Boolean on every path, so the cast holds, and the rows are
			// rebound only when some flag changed.
			Boolean dirty = (Boolean) result;
			if (!isCancelled() && dirty) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Analytics event name.
	 * 
	 * @return the default event name.
	 */
	private static String getEventName() {
		// Lower-casing "Soundboard" makes this return "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	private static boolean firstRun = true;

	/** A helper class for checking whether the parent is accessible. */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Set when the playlist binding connects and cleared only in onDestroy; nearly every use
	 * checks it for null because binding completes asynchronously after onStart.
	 */
	private AudioService audioService;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private PlaylistLoader cacheRequest;
	/**
	 * Cancelled and dropped in onStop, so a sync does not outlive the started state.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
	 * reads its scroll view for the saved position.
	 */
	private View trackInfoView;

	/**
	 * True while dialog 2 should be showing. It is saved with the trackInfo fields below in
	 * onSaveInstanceState and restored in onCreate, so the dialog can return with the same text
	 * and scroll position after recreation. The dialog's Done button and cancel reset it to false.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info dialog 3 is fetching, saved under "GettingTrackInfo". A restored non-null
	 * value makes onCreate load the playlist with a max age of 0; the callbacks and failure
	 * runnable reset it to null.
	 */
	AudioItem pendingItem;

	/**
	 * Info task currently running; the progress dialog's cancel listener and onDestroy cancel it
	 * with interruption and drop it.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Holds the html text passed to the metadata error callback for response codes -3 and -1,
	 * saved under "LastBad7Html". hasNewHtml compares an item's uri with it, and a match makes
	 * dialog 3 show a live item's info without a metadata fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays need expanding by the playlist manager. It decides whether
	 * onStop saves and onRestart reloads through the manager, and it survives recreation in the
	 * saved state.
	 */
	private boolean playlistExpandable;
	private boolean needsInitialPlay;

	/**
	 * Set when the activity is kept across a configuration change and reset in onPause; while it
	 * is true, onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean retainedInstance;

	/**
	 * -1 means not yet resolved. onCreate fills it from AppUtils.getAppIndex, and it selects the
	 * app name used in share text.
	 */
	int themeId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int unsetValueW = -536870913;
	private int unsetValueX = -536870913;
	/**
	 * Null until the options menu keeps a refresh item; the refresh animation methods check it and
	 * defer through progressActive when it is missing.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Both flags are reset in onStop after unbinding. The requested flag is set before
	 * bindService, so onStart does not bind again while the first connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Flipped by the blink runnable on each run, alternating the time view between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * These flags decide which rows onCreateItemContextMenu adds and which onContextItemSelected
	 * acts on; share is off by default, so group 4 is not offered.
	 */
	private boolean showRingtoneAction = true;
	private boolean showNotificationAction = true;
	private boolean showAlarmAction = true;
	private boolean showShareAction = false;
	private boolean showShareOption = false;
	/**
	 * Records that a refresh animation was requested before the menu item existed.
	 * onCreateOptionsMenu starts it once the item is there, and the flag is kept across
	 * recreation.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps its refresh item; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private BlinkTimer blinkRunnable;
	private Runnable progressRunnable;
	private final Handler handler = new Handler();
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Rotation captured in onCreate; onPause compares it with the current rotation to tell leaving
	 * the screen from turning the device.
	 */
	private int displayRotation = -1;

	private int toolbarColor;

	/**
	 * -1 in both fields means no request is pending. They carry a ringtone request across the
	 * write-settings screen and the storage permission dialog, with codes 1, 2 and 3 for ringtone,
	 * notification and alarm. Both are reset when either step is declined or the request is
	 * finished.
	 */
	private int pendingRequestCode = -1;

	private int pendingTrackIndex = -1;

	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused, so rapid repeat-mode changes replace its text rather than queue
	 * separate toasts.
	 */
	private Toast toast = null;

	/**
	 * Kept so an error message shown in the title view survives recreation through the saved
	 * state.
	 */
	private String statusText;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Constructor.
	 */
	public Audio229134() {
		// Each run shows the current-time view when titleBlinkVisible is true and hides it
		// otherwise, then inverts the flag, so successive runs make the view blink.
		blinkRunnable = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				TextView titleText = timeCurrentView;
				if (titleText != null) {
					// toggle title visibility
					titleText.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					titleBlinkVisible = !titleBlinkVisible;
				}
			}
		});
		// Refreshes the seek bar and time text from the service and reposts itself after 1000 ms
		// only while the service is playing, so a pause or stop ends the loop until something
		// posts it again. A position of -1 shows 0:00. It returns at once while the service is
		// unbound or the seek bar is missing.
		progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (audioService == null) {
					return;
				}
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						// set seek position
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						// hide seek position
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// continue updating progress, if needed
					if (audioService.isPlaying()) {
						// schedule another call to this method
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		};
	}

	/**
	 * Return a human-readable name for a ringtone type.
	 * 
	 * @param type the ringtone type
	 * @return the type name
	 */
	private String getRingtoneTypeName(int type) {
		// Maps the three RingtoneManager type constants to display strings and throws
		// IllegalArgumentException for any other value, so callers pass only those constants.
		int id;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/* Get the formatted now-playing text for the given AudioItem */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Howl", artist "Wolf", no album and year "1999" give "Howl (Wolf, 1999)",
		// and a remote item adds a space and its uri. With no title the uri alone is used. The
		// text is always wrapped in the listening_to string, so a null item still returns that
		// string with an empty argument.
		String nowPlayingText = "";
		if (item != null) {
			String seriesName = "";
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album  != null && item.album.length() > 0;
				boolean hasYear = item.year  != null && item.year.length() > 0;
				seriesName = title;
				if (hasArtist || hasAlbum || hasYear) {
					seriesName += " (";
					if (hasArtist) {
						seriesName += item.artist;
						if (hasAlbum) {
							seriesName += ", " + item.album;
						}
						if (hasYear) {
							seriesName += ", " + item.year;
						}
					} else if (hasAlbum) {
						seriesName += item.album;
						if (hasYear) {
							seriesName += ", " + item.year;
						}
					} else if (hasYear) {
						seriesName += item.year;
					}
					seriesName += ")";
				}
				if (item.isRemote()) {
					if (seriesName.length() > 0) {
						seriesName += " ";
					}
					seriesName += item.uri;
				}
			} else {
				seriesName = item.uri == null || item.uri.length() <= 0 ? "" : item.uri;
			}
			nowPlayingText = seriesName;
		}
		String s = getString(R.string.listening_to, nowPlayingText);
		return s;
	}

	/**
	 * Ask the user to allow modifying system settings, needed to set a ringtone.
	 * 
	 * @param requestType an ID identifying the request.
	 * @param trackIndex the index of the track to which to apply the requested action.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		// The request is stored before the dialog appears because the settings screen returns
		// through onActivityResult with code 50, which resumes from these fields. The negative
		// button and cancelling the dialog clear them instead.
		pendingRequestCode = requestType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri makes the settings screen open on this app's own entry.
					intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
					Audio229134.this.startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, okListener, cancelListener);
	}

	/**
	 * Handle the permission check after granting a WRITE permission or confirming WRITE_SETTINGS.
	 * 
	 * @param requestCode an ID identifying the request.
	 * @param trackIndex the index of the track to which to apply the requested action.
	 */
	private void handleSetTypePermission(int requestCode, int trackIndex) {
		// The code and index are stored first so a permission request, made directly or after the
		// rationale dialog, can resume in onRequestPermissionsResult, which calls setTrackAs with
		// pendingTrackIndex. With storage already granted, codes 1, 2 and 3 set ringtone,
		// notification and alarm at once, and any other code only clears the pending fields.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int res = android.support.v4.content.ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (res != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						// The request code sent is the pending one, so onRequestPermissionsResult
						// can map it back to the ringtone type.
						case DialogInterface.BUTTON_POSITIVE:
							// request permission needed to download audio for ringtones
							ActivityCompat.requestPermissions(Audio229134.this, 
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, okListener, cancelListener);
			} else {
				// request permission needed to download and set audio for ringtones
				ActivityCompat.requestPermissions(this, 
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
			return;
		}
		int type = RingtoneManager.TYPE_RINGTONE;
		switch (requestCode) {
		case 1: 
			type = RingtoneManager.TYPE_RINGTONE;
			setTrackAs(trackIndex, type);
			break;
		case 2: 
			type = RingtoneManager.TYPE_NOTIFICATION;
			setTrackAs(trackIndex, type);
			break;
		case 3: 
			type = RingtoneManager.TYPE_ALARM;
			setTrackAs(trackIndex, type);
			break;
		}
		// Reached only with storage granted; the request is done, so both pending fields return to
		// -1.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Show a confirmation dialog.
	 * 
	 * @param message the dialog message.
	 * @param listener the listener to set for the ok and cancel buttons.
	 * @param cancelListener the listener to set for the cancel event.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by its which argument;
		// cancelling the dialog goes to cancelListener instead.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.confirm_ok_button, listener)
			.setNegativeButton(R.string.confirm_cancel_button, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Set the locally-saved repeat mode and show a toast.
	 * @param value the new RepeatMode.
	 * @param statusMsg the toast message to show, or null for none.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String statusMsg) {
		// The mode is applied in three places: the service, the local playlist, and the
		// preferences key REPEAT_MODE that getRepeatMode reads back, so the choice carries into
		// later sessions. commit writes synchronously before returning.
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}
		if (playlist != null) {
			playlist.repeatMode = value;
		}

		// Set in preferences for the next session
		SharedPreferences prefs = getSharedPreferences(
				"com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", value.name());
				prefsEditor.commit();
			}
		}
		if (statusMsg != null && statusMsg.length() > 0) {
			// update status message
			if (statusMsg != null && statusMsg.length() > 0) {
				// Created once with empty text and reused; later calls only change its text and
				// show it again.
				if (toast == null) {
					toast = Toast.makeText(Audio229134.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(statusMsg);
					toast.show();
				}
			}
		}
	}

	/* Check if a string differs from the last bad HTML string */
	private boolean hasNewHtml(String html) {
		// A null html is never new. Otherwise any string that differs from lastBadHtml counts, so
		// while lastBadHtml is null every non-null string is new.
		boolean result = html != null && !html.equals(lastBadHtml);
		return result;
	}

	/* Check whether the cached file for the given item exists */
	private boolean cachedFileExists(String uri) {
		// False without a cache service or with a null or empty uri; otherwise it checks whether a
		// file exists at the path the cache service maps the uri to.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Load the playlist data, if needed.
	 * 
	 * @param maxAge the maximum valid age in millisecs.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		// Asks the playlist manager to load the stored JSON playlist with the given age limit.
		// onCreate passes 0 while a track info dialog is being restored, and 86400000 ms (one day)
		// otherwise, as onRestart does. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
		// PLAYLIST_NOT_LOADED outcomes.
		Intent intent = new Intent(
			"com.brametia.scaryringtonestodays.Audio229134.PlaylistManager.action.LOAD", null, this, Audio229134_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", 
				"Audio229134_playlist.json");
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Show the track info for an item.
	 * 
	 * @param item the AudioItem to show.
	 * @param metadata the track metadata.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clears the pending fetch, then posts the dialog work to the handler created with the
		// activity, so it runs on the main thread. The work removes progress dialog 3, builds the
		// text and shows dialog 2. Example: item title "Night Radio" with song "Track A" becomes
		// "Night Radio", two line separators, then "Track A".
		pendingTask = null;

		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String nl = System.getProperty("line.separator");
					String trackInfo = "", extendedInfo = "";
					// Null or the empty() metadata yields the item title alone and leaves the
					// SHOUTcast text empty, so onPrepareDialog hides that section.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfo = item.title;
					} else {
						if (metadata.getSongTitle().length() > 0) {
							trackInfo = item.title + nl + nl + metadata.getSongTitle();
						} else {
							trackInfo = item.title;
						}

						// set extended data for SHOUTcast stream
						int statusId = metadata.status == 0 ? 
							R.string.metadata_status_offline : 
							R.string.metadata_status_online;
						// A status of 0 reads as offline and any other value as online; listener
						// counts and bitrate follow on separate lines.
						extendedInfo = getString(statusId) + nl + 
							getString(R.string.metadata_current_listeners, 
								metadata.currentListeners, metadata.uniqueListeners) + nl + 
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + 
								nl + getString(R.string.metadata_max_listeners, metadata.maxListeners) + 
								nl + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoTitle = trackInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = extendedInfo;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Set the status text.
	 * 
	 * @param text the message to show as status text.
	 * */
	private void setStatusText(String text) {
		// The view is looked up lazily and reset to null by playTrackAt and onStop, so the next
		// call finds it again; statusText is stored even when the view is missing.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Return the shuffle mode to use initially.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// default value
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

		// Because mode starts as SEQUENTIAL, callers receive SEQUENTIAL whatever the playlist or
		// service holds.
		return mode;
	}

	/**
	 * Return the repeat mode to use initially.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// default value
		Playlist.RepeatMode mode = null;
		// The stored name defaults to OFF, and valueOf throws if the preference holds a name that
		// is not a RepeatMode constant. The playlist, service and OFF fallbacks apply only when no
		// preferences object is returned.
		SharedPreferences prefs = getSharedPreferences(
			"com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Set the time.
	 * 
	 * @param text the message to show as the time.
	 * */
	private void setTimeText(String text) {
		// Same lazy lookup as setStatusText; once found, the view is kept.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Check whether this playlist is playing in AudioService
	 * @return true if AudioService holds this playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		// True when the service holds a playlist equivalent to this one, whether it is playing,
		// paused or stopped. It gates the service receiver and chooses between service and local
		// handling for previous and next.
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Saves the first fully visible row under "listIndex" in this activity's preferences, with 0
	 * when no row is fully visible; refreshPlaylistView scrolls back to it.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor ed = p.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisible);
					ed.commit();
				}
			}
		}
	}

	/**
	 * Start the refresh animation.
	 * 
	 */
	private void startRefreshAnimation() {
		// If the menu item exists its action view is expanded now; otherwise progressActive
		// records the request so onCreateOptionsMenu starts it later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	/** 
	 * Stop the refresh animation. 
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Determine whether the current device has telephony
	 * @return true if the device has telephony and false if not.
	 */
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means the device
		// has none.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean t = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return t;
	}

	/**
	 * Determine whether the current device can edit system settings.
	 * On APIs >= 23, this means having the user set WRITE_SETTINGS; 
	 * on APIs < 23 it's always OK.
	 * 
	 * @return true if system settings can be written and false if not.
	 */
	private boolean canWriteSettings() {
		// From API 23 the user must grant write-settings access in system settings; earlier
		// versions need no check.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * set the selected track as the given kind of ringtone.
	 * 
	 * @param trackIndex the index of the track to set.
	 * @param ringtoneType the code number for the ringtone kind to set.
	 */
	private void setTrackAs(final int trackIndex, final int ringtoneType) {
		// Each failed check ends in a long toast: external storage mounted, a playlist present, a
		// valid index, a non-live item, and telephony when setting the phone ringtone. On success
		// SetRingtoneService receives the item, the playlist folder and the type, and
		// SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? 
					playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLive()) {
						String s = getString(R.string.unable_to_set_live_stream, 
							getRingtoneTypeName(ringtoneType));
						Toast.makeText(Audio229134.this, s, Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds can be set without telephony; only the phone
					// ringtone needs it.
					if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// start service to set as ringtone
						Intent intent = new Intent(Audio229134.this, SetRingtoneService.class);
						intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						String s = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(Audio229134.this, s, Toast.LENGTH_LONG).show();
					}
				} else {
					String s = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(Audio229134.this, s, Toast.LENGTH_LONG).show();
				}
			} else {
				String s = getString(R.string.error_no_playlist);
				Toast.makeText(Audio229134.this, s, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			String s = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(Audio229134.this, s, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set the playlist, and the current track if the playlist has changed.
	 * @param source the new Playlist for the service.
	 */
	private void setPlaylistAndTrack(Playlist source) {
		// Pushes source into the service while keeping the track the service is on. With no
		// service playlist, source goes in directly. Callers pass the playlist field, so a target
		// equal to it means the service already holds this very list, and only the playback state
		// is copied. An equivalent list gets its current index realigned, and a different list
		// makes the method return and leaves the service alone.
		if (audioService != null && source != null) {
			Playlist target = audioService.getPlaylist();
			if (target != null) {
				// Comparison is skipped when the service's playlist equals this one; then only
				// the playback state is copied.
				Playlist.prepare();
				if (!target.equals(playlist)) {
					if (target.isSameAs(source)) {
						int sourceIndex = target.getCurrentIndex();
						// The service list's own index is trusted only when its item is the
						// service's current item. Otherwise the index is searched in source, first
						// by item, then by uri. Example: the service plays uri "a.mp3", which sits
						// at index 2 in source, so source's current index becomes 2.
						if (sourceIndex == -1
								|| !AudioItem.areSame(target.getItem(sourceIndex), audioService.getCurrentItem())) {
							AudioItem serviceItem = audioService.getCurrentItem();

							// choose an index
							if (serviceItem != null) {
								sourceIndex = source.indexOf(serviceItem);
								if (sourceIndex == -1) {
									sourceIndex = source.indexOfUri(serviceItem.uri);
								}
							} else {
								sourceIndex = -1;
							}
						}

						// A search that finds nothing gives -1, which is not a valid index, so
						// source keeps its own current index.
						if (source.isValidIndex(sourceIndex)) {
							source.setCurrentIndex(sourceIndex);
						}
					} else {
						return;
					}
				}
				// The service's playback state carries over, so the new list records whether the
				// track is playing or paused.
				source.playbackState = audioService.getState();
			}
			audioService.setPlaylist(source);
			audioService.playerType = 1;
		}
	}

	/* Save the playlist */
	private void savePlaylist() {
		// The list travels through the manager's static current playlist because the intent
		// carries only the file name, so it is set before startService. PLAYLIST_SAVED or ERROR
		// comes back to PlaylistManagerReceiver.
		Intent intent = new Intent(
			"com.brametia.scaryringtonestodays.Audio229134.PlaylistManager.action.SAVE", 
			null, this, Audio229134_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", 
			"Audio229134_playlist.json");
		Audio229134_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** 
	 * Load the playlist by expanding CSV resource data.
	 */
	private void loadPlaylistFromResources() {
		// The expander builds a list carrying folder, source, modes and class name, which becomes
		// the manager's current playlist. The intent passes the resource array ids for files,
		// titles, descriptions and types, plus the file name to save to. The refresh animation
		// runs until PLAYLIST_EXPANDED or an expansion error reaches the receiver.
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229134.PlaylistManager.action.EXPAND", 
										null, getApplicationContext(), Audio229134_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio229134/playlist_711100_617121_229134";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio229134_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Audio229134_track_files);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Audio229134_track_titles);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio229134_track_descriptions);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Audio229134_track_types);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", 
			"Audio229134_playlist.json");
		intent.putExtra(
			"com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/** 
	 * Notify adapter that content has changed.
	 */
	private void refreshPlaylistView() {
		// The first call creates the adapter with this activity as both click and context-menu
		// listener, and later calls swap the playlist into the existing adapter. The scroll
		// position saved under "listIndex" is then restored, and the initial-play check from
		// onServiceConnected is repeated.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
				R.layout.audio_list_row_audio229134));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
		if (p != null) {
			int firstVisible = p.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}
		if (needsInitialPlay && playlist != null && audioService != null) {
			boolean v = playlist.isSameAs(audioService.getPlaylist());
			if ((audioService.isStopped()) ||
				(audioService.isPaused() && !v)) {
				playTrackAt(0);
			}
			needsInitialPlay = false;
		}
	}

	/**
	 * Play the track at a given index.
	 * @param trackIndex the index of the track to play.
	 */
	private void playTrackAt(int trackIndex) {
		// The current index is set even when no item can be played. Then the whole playlist is
		// pushed to the service, a play intent carries the index, and the same intent is used to
		// bind when the connection is not up.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// recyclerView is assigned in onCreate, so this runs only after onCreate.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (selectedItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(
				"com.brametia.scaryringtonestodays.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;

			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes from requestWriteSettingsPermission. The result code is not used;
		// write-settings access is read again. When it is granted, the pending request resumes
		// through handleSetTypePermission, which may still ask for storage permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					handleSetTypePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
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
		// Play pushes the playlist and plays its current index, or 0 without a playlist. Previous
		// and next go to the service only when it holds this playlist; otherwise they move the
		// local index and rebind the rows.
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(
					"com.brametia.scaryringtonestodays.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
				intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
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
					String s = getString(R.string.error_no_playlist);
					Toast.makeText(Audio229134.this, s, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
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
					String s = getString(R.string.error_no_playlist);
					Toast.makeText(Audio229134.this, s, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			String msg = shuffleMode == Playlist.ShuffleMode.SHUFFLE ?
				getString(R.string.audio_shuffle_is_on) :
					getString(R.string.audio_shuffle_is_off);
		} else if (viewId == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the mode and
			// showing a toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, 
					getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, 
					getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, 
					getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	 public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each row's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share)
		// and its item id encodes the row index, and onContextItemSelected reads both back. The
		// ringtone row is left out on devices without telephony.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (showRingtoneAction && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationAction) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmAction) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareAction) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio229134_activity_title);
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
	public String[] getParentClassNamesArray() {
		String[] result = getResources().getStringArray(R.array.activity_000_classes);
		return result;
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
	public boolean onContextItemSelected(MenuItem item) {
		// get the chosen playlist index code
		int index = item.getItemId();
		// The item id carries the row index, and -1 goes to the superclass. The group id chooses
		// the action, and the action flags are checked again, so a hidden action breaks out to the
		// final return true.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int menuId = item.getGroupId();
		switch (menuId) {
		case 1:
			// Group ids 1, 2 and 3 are passed on as request codes, which handleSetTypePermission
			// and onRequestPermissionsResult map to ringtone, notification and alarm.
			if (showRingtoneAction) {
				if (canWriteSettings()) {
					handleSetTypePermission(1, index);
					return true;
				} else {
					requestWriteSettingsPermission(1, index);
					return true;
				}
			}
			break;
		case 2:
			if (showNotificationAction) {
				if (canWriteSettings()) {
					handleSetTypePermission(2, index);
					return true;
				} else {
					requestWriteSettingsPermission(2, index);
					return true;
				}
			}
			break;
		case 3:
			if (showAlarmAction) {
				if (canWriteSettings()) {
					handleSetTypePermission(3, index);
					return true;
				} else {
					requestWriteSettingsPermission(3, index);
					return true;
				}
			} 
			break;
		case 4:
			if (showShareAction) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem serviceItem = playlist.getItem(index);
					if (serviceItem != null) {
						String nowPlayingText = buildNowPlayingText(serviceItem);
						// Falls back to the app name when no text could be built.
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to, 
								AppUtils.getAppName(Audio229134.this, themeId));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						String s = getString(R.string.error_could_not_get_selected_item);
						Toast.makeText(this, s, Toast.LENGTH_LONG).show();
					}
				} else {
					String s = getString(R.string.error_no_playlist);
					Toast.makeText(this, s, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLive();
					pendingItem = audioItem;
					// onPrepareDialog for dialog 3 reads pendingItem and starts the matching info
					// task.
					showDialog(3);
				}
			}
			return true;
		case 11:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
					if (audioCacheService != null) {
						// A bound cache service starts the download directly; otherwise an intent
						// starts AudioCacheService with the uri, with AUTOPLAY true here where
						// group 12 passes false.
						audioCacheService.startDownload(item2.uri, false, true);
					} else {
						// start service to download it
						Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, 
							Audio229134.this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
						intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(item2.uri, false, false);
					} else {
						// start service to download it
						Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, 
							Audio229134.this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
						intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					audioCacheService.cancelDownload(item2.uri);
					return true;
				}
			}
			return true;
		case 14:
		case 15:
			// play the selected track
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			if (audioService != null &&
			playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(index)) {
				audioService.playerType = 1;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		case 17:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(index)) {
				audioService.playerType = 1;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		case 18:
			if (audioService != null && playlist != null) {
				boolean updated = false;
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				// When this row is the service's current track it is also rewound to 0. In both
				// branches the cached size for the row's uri is reset to 0 when a cache service is
				// bound, and the rows are rebound.
				if (playing && playlist.isCurrentIndex(index)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setSize(playlist.getUri(index), 0);
					}
					updated = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setSize(playlist.getUri(index), 0);
						updated = true;
					}
				}
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case 19:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(item2.uri);
						return true;
					} else {
						// start service to delete it
						Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE", null, 
							this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
						startService(intent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio229134_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppUtils.getAppIndex(Audio229134.this);
		}

		// restore user preferences from saved instance state, if necessary
		boolean gettingInfo = false;
		// Restores the dialog, status and menu state written by onSaveInstanceState; a saved
		// pendingItem means an info fetch was running, which gettingInfo records.
		if (savedInstanceState != null) {
			showingTrackInfo = 
				savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingInfo = pendingItem != null;

			trackInfoTitle = 
				savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = 
				savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = 
				savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = 
				savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = 
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = 
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = 
				savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = 
				savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressActive = 
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = 
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = 
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start plays track 0 automatically; recreation after rotation keeps what the
		// service is doing.
		needsInitialPlay = savedInstanceState == null;

		// if the playlist is being loaded/expanded with a CSV, display a progress indicator
		boolean statusComplete = Audio229134_PlaylistManager.isLoadingOrExpanding(this);
		// isLoadingOrExpanding is true while the manager is still busy with this playlist. When it
		// is idle, an expandable list is loaded through the manager and a plain one is built at
		// once from the resource arrays. When it is busy, the pending broadcast delivers the list
		// and only the refresh state is set up here.
		if (!statusComplete) {
			playlistExpandable = 
				Playlist.isExpandable(this, R.array.Audio229134_track_types, R.array.Audio229134_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean useCachedJSON = showingTrackInfo || gettingInfo;

				// load the playlist
				long maxAge = useCachedJSON ? 0 : 86400000L;
				// 0 while a track info dialog is being restored, 86400000 ms (one day) otherwise.
				loadPlaylistWithMaxAge(maxAge);
			} else {
				Playlist.PlaylistExpander expander = 
					new Playlist.PlaylistExpander(this);
				expander.folder = "Audio229134/playlist_711100_617121_229134";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio229134_track_files, 
					R.array.Audio229134_track_titles,
					R.array.Audio229134_track_descriptions,
					R.array.Audio229134_track_types);
				loaded.source = Playlist.PlaylistSource.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = 
					Playlist.isExpandable(this, R.array.Audio229134_track_types, R.array.Audio229134_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio229134_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// set volume control stream so that volume keys affect appropriate stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// set content ad layout listener
		AdManager.loadBanner(this, 
			(LinearLayout) findViewById(R.id.contentAdLayout));

		// Captured for onPause, which stops playback only if the rotation has not changed.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info, and its Done button and cancel both clear showingTrackInfo so
		// it is not restored later. Dialog 3 is the progress spinner shown while info loads.
		// Cancelling it cancels the pending task and removes the dialog, so the next showDialog(3)
		// builds it again.
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this)
			.setTitle(R.string.Audio229134_activity_title)
			.setView(trackInfoView).setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			// create the AlertDialog object and return it
			dialog = builder.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item stays only when showShareOption is set. The refresh item stays only when
		// needRefreshAction is set, and a refresh animation deferred through progressActive starts
		// now that the item exists.
		boolean result;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (showShareOption) {
			MenuItem item = menu.findItem(R.id.share);
			// set menu properties
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// set content ad layout listener
		AdManager.loadBanner(this, 
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Playback is stopped only when the activity is going away without being retained for a
		// configuration change; the pending info task is cancelled and the service reference
		// dropped.
		super.onDestroy();
		if (audioService != null) {
			if (!retainedInstance) {
				if (audioService.isPlaying()) {
					startService(new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass()));
				}
			}
		}
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here, including both shuffle items, fall through to the superclass.
		boolean handled = true;
		// Handle item selection
		switch ( item.getItemId() ) {
			case R.id.goto_current_track: {
				String s = getString(R.string.no_current_track);
				Toast.makeText(this, s, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first so the rebuilt list scrolls back to it.
				saveListPosition();
				loadPlaylistFromResources();

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode selectedMode = Playlist.RepeatMode.OFF;
					setRepeatMode(selectedMode, null);
				} else {
					handled = false;
				}
				break;
			} 
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode selectedMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(selectedMode, null);
				} else {
					handled = false;
				}
				break;
			} 
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode selectedMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(selectedMode, null);
				} else {
					handled = false;
				}
				break;
			} 
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			} 
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			} 
			case R.id.share: {
				String nowPlayingText = "";
				// With a track in the service, the text comes from its now-playing text, skipping
				// the no_track placeholder, and a remote item's uri is appended. Otherwise the
				// text is built from this playlist's current item. An empty result falls back to
				// the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null && serviceItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += serviceItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem item2 = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(item2);
					}
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, 
						AppUtils.getAppName(Audio229134.this, themeId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;
			} 
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass()));
				}
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Handle Activity pause events
	 */
	@Override
	protected void onPause() {
		// The service is stopped only when the rotation is unchanged, so turning the device keeps
		// audio playing while leaving the screen stops it. The list position is saved and
		// retainedInstance reset.
		super.onPause();

		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rot = display.getRotation();
				if (displayRotation == rot) {
				startService(new Intent(audioService.getStopAction(), 
					null, this, audioService.getClass()));
				}
			}
		}
		saveListPosition();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For dialog 2, each optional section (artist, album, year, SHOUTcast, description) is
		// shown only when its text is non-empty; otherwise its heading, divider and text are set
		// to GONE. Nothing is filled while showingTrackInfo is false.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:

			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(
					trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle :
							getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new description is laid out;
						// scrolling at once could meet a view with no scrollable height yet.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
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
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			// Dialog 3 starts the fetch for pendingItem. A live item gets a metadata fetch unless
			// its uri matches lastBadHtml, a bundled asset gets AssetInfoTask, and any other item
			// gets RemoteInfoTask. The callbacks fill the trackInfo fields and show dialog 2, and
			// with no item a toast runnable closes the spinner.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					// get channel metadata
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
						MetadataTask task = new MetadataTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;

						// add media folder if needed
						String path = item.uri;
						String folder;
						// A playlist still loading gives no folder, so the asset is looked up by its uri alone.
						folder = playlist != null ? playlist.folder : null; 
						if (folder != null && !"".equals(folder)) {
							// Example: folder "sounds" and uri "a.mp3" give the asset path
							// "sounds/a.mp3".
							path = folder + "/" + path;
						}

						// load track info from bundled file
						AssetFileDescriptor afd;
						try {
							afd = getAssets().openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							// An openFd failure clears the pending fetch and posts the failure
							// runnable, which shows dialog 2 with only the title and description.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFailureRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new TrackInfoToastRunnable(this));
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu submenu;
		// Ticks the repeat submenu entry matching the saved repeat mode each time the menu is
		// about to show.
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				// ONE_TRACK and ALL_TRACKS get their own checks; any other mode is shown as off.
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, 
		String[] permissions, int[] grantResult) {
		// Codes 1 to 3 come from handleSetTypePermission. A grant calls setTrackAs with the
		// pending index, while a denial or an empty result does nothing. The pending fields are
		// cleared for every code.
		switch (requestCode) {
		case 1:
			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResult);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only a manager-handled list reloads. EXPANDED status expands the resources again, SAVED
		// reloads the JSON with a one-day limit, and any other status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();

			// reload the playlist depending on its last status
			PlaylistStatus status = Audio229134_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a recreation for a configuration change, which keeps onDestroy from stopping
		// playback.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Keys must match those read in onCreate, including "LastBad7Html". The dialog's scroll
		// offset is read and written only while dialog 2 is showing and its view exists.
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

		outState.putBoolean("StartProgressWhenActionReady", progressActive);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(Audio229134.this);

		// Binding happens once per started period: serviceBindRequested blocks a second bind while
		// the first connection is pending, and BIND_AUTO_CREATE creates SoundboardService if
		// needed.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);

			// start and bind
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}

		// set up a receiver for AudioService status broadcasts
		if (audioServiceReceiver == null) {
			// Each receiver is registered only while its field is null and released in onStop, so
			// broadcasts reach this activity only between onStart and onStop.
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

		// set up a receiver for setting ringtones
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// set up a receiver for talking to a PlaylistManager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.brametia.scaryringtonestodays.Audio229134.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio229134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio229134.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio229134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio229134.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		// An expandable list is saved unless the manager is still saving or expanding it. The
		// cache sync is cancelled, the service unbound and the receivers released. The title view
		// and seek bar references are dropped, so setStatusText looks the title view up again.
		super.onStop();
		if (playlistExpandable) {
			if (!Audio229134_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind from the service
		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// release receivers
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
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// A bgColor of -1 is ignored and the previous toolbar color kept.
		if (bgColor != -1) {
			toolbarColor = bgColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Called when the user leaves the screen, for example with Home; playback is stopped
		// unless the instance is being retained.
		if (audioService != null) {
			if (!retainedInstance) {
				if (audioService.isPlaying()) {
					startService(new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass()));
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}

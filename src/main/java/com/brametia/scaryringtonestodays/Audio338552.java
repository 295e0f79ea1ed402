/*
 * Runs the audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle and repeat controls, with playback done by a bound AudioService. onStart binds the
 * service and registers receivers for service, ringtone and playlist-manager broadcasts; onStop
 * saves, unbinds and unregisters, so UI updates arrive only while the screen is started. The
 * playlist is built from resources or produced by Audio338552_PlaylistManager through a static
 * slot plus a broadcast, then reconciled with the service's list by syncPlaylist. Shuffle and
 * repeat modes persist in shared preferences, and menus share tracks, show track info, manage
 * downloads and set system sounds.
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the control buttons and the item-click and
 * context-menu listener of the PlaylistAdapter built in refreshList, so taps on controls, rows and
 * long-pressed rows all come back to this one instance.
 */
public class Audio338552 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	static private boolean enabled = true;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
	 * can be reached with the "material" key.
	 */
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate fills it from AppUtils.getAppIndex; the share actions use it to look
	 * up the app name as fallback text.
	 */
	int themeId = -1;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) of a sound assignment waiting on a
	 * permission dialog or the system settings screen; -1 means nothing is waiting. Every cancel,
	 * deny and finish path resets it together with pendingTrack.
	 */
	private int pendingRequest = -1;
	/**
	 * Playlist index of the track that the waiting request in pendingRequest applies to; -1 when
	 * no request waits.
	 */
	private int pendingTrack = -1;

	// UI fields
	protected RecyclerView recyclerView;
	/**
	 * Used by savePosition to record the first fully visible row and by refreshList to scroll back
	 * to it.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Looked up lazily by setTrackTitle. playTrackAt and onStop set it to null, and setupSeekBar
	 * treats null as a sign that the title still has to be written from the service.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * The options menu's refresh entry; its action view is expanded while a playlist expansion
	 * runs. Null before the menu is created or when needRefreshAction removed the entry.
	 */
	private MenuItem refreshItem;

	// Settings
	private int toolbarColor;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle. The Stopped and now-playing branches compare it with the
	 * no_track string, and it is saved in the instance state so a recreated screen shows the same
	 * title.
	 */
	private String statusText;
	/**
	 * Cancelled and cleared in onStop so a background pass does not outlive the started screen.
	 */
	private CacheRefreshTask cacheRefreshTask;

	// Track info UI
	private View infoView;
	/**
	 * Vertical scroll offset of the track info dialog: captured in onSaveInstanceState while the
	 * dialog shows, applied in onPrepareDialog, and reset to 0 when fresh info is shown.
	 */
	int infoScrollY;
	/**
	 * These info strings are filled by applyTrackInfo and saved in the instance state, so the
	 * track info dialog can be rebuilt after a configuration change.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	// State flags
	boolean showingTrackInfo;
	/**
	 * When true, the first of refreshList or onServiceConnected that sees both a playlist and a
	 * service may start track 0, and then clears the flag.
	 */
	private boolean needsInitialLoad;
	/**
	 * True when the track resources can be expanded by the playlist manager. It decides
	 * load-or-build in onCreate, re-expansion in onRestart and the playlist save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers that refresh progress was requested before the menu item existed;
	 * onCreateOptionsMenu replays it through showRefreshAction. Saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh entry in the options menu; when false onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

	// Other fields
	private Playlist playlist;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the visible one instead
	 * of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; almost every use checks it for null
	 * because broadcasts and clicks can arrive before binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Tint for buttons and time texts; applyThemeColors replaces this default with the theme or
	 * toolbar color.
	 */
	private int controlColor = 0xdfffffff;
	/**
	 * Dimmer tint for the shuffle and repeat indicators while their mode is off, derived from
	 * controlColor in applyThemeColors.
	 */
	private int indicatorColor = 0xdfffffff;
	/**
	 * True between onServiceConnected and onStop or a disconnect; onStop unbinds only when it is
	 * set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called so onStart and playTrackAt do not bind twice while a
	 * connection is still pending; cleared in onStop.
	 */
	private boolean bindPending = false;
	/**
	 * Set and cleared by cacheConnection.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader playlistLoader;
	/**
	 * Rotation of the default display captured in onCreate.
	 */
	private int displayRotation = -1;

	// Track info lookup state
	volatile String lastBadHtml;
	/**
	 * Item whose track info is being fetched. It is set before showDialog(3) and read in
	 * onPrepareDialog; a non-null value in the saved state makes onCreate reload the playlist with
	 * max age 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	// Which context and options menu items are offered
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true the share entry stays in the options menu as an always-shown action with its icon;
	 * when false the entry is removed.
	 */
	private boolean shareAction = true;

	/**
	 * Next visibility the blink timer applies to the elapsed-time text; flipped on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Turns AudioService broadcasts into UI updates. It is registered in onStart and unregistered
	 * in onStop, so it only runs while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
			// Drops every broadcast unless this screen's playlist is the one the service holds, so
			// a screen for another playlist never shows that playlist's state, position or errors.
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
				intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
				// The STATE extra must carry the name of a PlaybackState constant; Enum.valueOf
				// throws for a null or unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Preparing shows the pause button and resets the time to 0:00. The blink is
					// stopped and the text made visible so it cannot stay hidden halfway through a
					// blink.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// Keep the track time visible while the stream is preparing
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast after a restart
						// looks the view up again before resetting it.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Clears the title after a stop unless it already shows the no_track text,
						// which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						// Playing sets up the seek bar again, which reads the new duration and
						// starts the once-a-second progress updates.
						setupSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused starts the blink timer, making the elapsed time flash until
						// playback resumes or stops.
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws all rows so each row can show the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the duration passed to setMax in
					// setupSeekBar, so it can be fed to the bar and the time formatter as is.
					final int seekPosition = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Null or empty text falls back to no_track. While the service is stopped, any
				// other text is replaced by "" unless the title already shows no_track, which
				// matches the Stopped handling above.
				String statusText = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.NOW_PLAYING_TEXT");
				if (statusText == null || statusText.length() == 0)
					statusText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (Audio338552.this.statusText != null && !Audio338552.this.statusText.equals(getString(R.string.no_track)))
						statusText = "";
				}
				setTrackTitle(statusText);
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
				// An error message, when present, takes the place of the track title.
				final String errorMessage = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService, which
	 * setAsSound starts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the broadcasts of Audio338552_PlaylistManager for load, expand, save and error
	 * results. The new playlist itself is not in the intent; it is read from the manager's static
	 * current-playlist slot.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This counts as "ours" both when the service has no playlist at all and when its
				// playlist is the same playlist (same id). In either case the new playlist is handed to
				// the service below.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// The modes are read before the playlist is replaced, because getShuffleMode and
				// getRepeatMode fall back to the playlist field, and they are put back on the new
				// list so loading keeps the user's choice.
				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
				// A null result leaves the old playlist and all UI untouched.
				Playlist newPlaylist = Audio338552_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					// syncPlaylist runs before refreshList so the current index copied from the
					// service is what the list shows.
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list, now carrying the local modes and the synced index, is
					// written back to the playlist file.
					savePlaylistToFile();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						// The service is told it plays for an audio player (type 0). The same
						// follows every setPlaylist call in this class.
						audioService.playerType = 0;
					}
					setupSeekBar();
					// After a reload, a paused service gets its blinking elapsed time back.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist is loaded, the tracks are expanded from the resources
				// instead.
				expandPlaylist();
			}
			else if ("com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED except the list is not saved here;
				// expandPlaylist already asked for SAVE_AFTER_EXPANDING.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio338552_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// Ends the refresh progress that expandPlaylist started, even when the manager
				// returned no playlist.
				hideRefreshAction();
			}
			else if ("com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus name; valueOf throws for an unknown one.
				// Only an expansion error stops the refresh progress.
				final String statusText = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Refreshes the cache state of every playlist item in the background.
	 */
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Activity whose playlist, cache service and audio service are read from the background
		 * thread; the task dereferences it at once, so it must be set before execute.
		 */
		Audio338552 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both network flags are read once per pass, so a change during the pass takes
				// effect on the next one.
				boolean cacheAvailable = NetworkState.isCacheAvailable();
				boolean playbackRequested = NetworkState.isDownloadAllowed();
				CacheItem.CacheState cacheState;

				// With a bound audio service, cache states are also matched to what the player is
				// doing; without one, only missing files are detected.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() stands in for the
					// current item, so isSameAs below is false for every row.
					AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// The size is read once. isCancelled is checked for every row, so cancel(true)
					// from onStop ends the loop at the next row.
					int count = activity.playlist.size();
					for (int j = 0; j < count; ++j) {
						// Don't waste CPU cycles if the cancel request came in
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(j);
						if (item != null) {
							String path = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(path)) {
								// Update cache status
								CacheItem cacheItem = activity.cacheService.getItem(path);
								boolean isFileAvailable = false;
								// The file on disk is checked only with storage mounted and only for a
								// non-empty path. In every other case isFileAvailable stays false,
								// so an entry marked downloaded is reset to not downloaded.
								if (cacheAvailable && activity.cacheService != null && path != null && path.length() > 0)
									isFileAvailable = new File(activity.cacheService.getFilePath(path)).exists();
								// Example: an entry marked downloaded whose file no longer exists,
								// or whose file cannot be checked, is reset to not downloaded and
								// the pass reports a change.
								if (cacheItem.downloaded && !isFileAvailable) {
									activity.cacheService.setDownloaded(path, false);
									updated = true;
								}
								cacheState = cacheItem.state;
								// Queued items start downloading only when downloads are allowed.
								// Live streams and items that cannot be downloaded are never
								// started.
								if (playbackRequested && cacheState == CacheItem.CacheState.QUEUED) {
									// Start the download of a queued item
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.startDownload(item.uri, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// If item state is playing or streaming but we aren't playing it, set to stopped.
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// Match the cache state to the player state of the current track
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else {
										activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without AudioService, only check which downloaded items are missing
					int count = activity.playlist.size();
					for (int j = 0; j < count; ++j) {
						// Don't waste CPU cycles if the cancel request came in
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(j);
						if (item != null) {
							boolean isFileAvailable;
							String path = item.uri;
							if (activity.cacheService.hasItem(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								isFileAvailable = false;
								if (cacheAvailable && activity.cacheService != null && path != null && path.length() > 0)
									isFileAvailable = new File(activity.cacheService.getFilePath(path)).exists();
								if (cacheItem.downloaded && !isFileAvailable) {
									activity.cacheService.setDownloaded(path, false);
									updated = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// AsyncTask is used untyped here, so the flag travels as a boxed Boolean and
			// onPostExecute casts it back.
			Boolean retval = new Boolean(updated);
			return retval;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			if (!isCancelled() && updated.booleanValue()) {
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
	 * Connection for AudioService. The binder must be a ServiceBinder, and its serviceRef is
	 * expected to yield the running service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The service field is set first because setupSeekBar and the reconciliation below
			// both read it.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// Be sure the seek bar and current track title are correctly reflecting the
			// playlist.
			setupSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// Reconciles the two playlists: an empty service gets the local list without autoplay;
			// a service holding the same playlist wins, and the adapter is pointed at its list so
			// rows show its current track and state; any other playlist is left playing and the
			// local list stays as it was.
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// The service has no playlist, so give it our local playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
					}
					else if (playlist.isSameAs(servicePlaylist)) {
						// Use the service's playlist, which holds the latest track state.
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
						}
					}
				}
				// A pending initial load starts the first track once the service is available.
				if (needsInitialLoad) {
					// If we haven't started playing, start from the beginning
					playTrackAt(0);
					needsInitialLoad = false;
				}
			}
			// The indicators are redrawn from the stored modes after the service is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Connection for AudioCacheService; on connect it asks the service to load its state from
	 * "Audio338552_cache.dat".
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.requestLoad("Audio338552_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time text between visible and invisible. It runs only while
	 * paused; every other path stops it and forces the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread; the track info results use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	// Updates the seek bar and elapsed time once a second while playing.
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// A position of -1 resets the text to 0:00. The runnable reschedules itself through
			// the seek bar only while the service is playing, so pausing or stopping ends the
			// loop.
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else {
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Given an AudioItem that corresponds to a track, finds all metadata available
	 * and generates a descriptive string for use with sharing tracks with other
	 * people.
	 * @param item The AudioItem that corresponds to the track to share
	 * @return A descriptive string
	 */
	private String describeItem(AudioItem item) {
		// Builds "title (album, artist, year)", leaving out any empty part and writing the
		// parentheses only when at least one part exists. Example: title "Howl", artist "Wolf", no
		// album or year gives "Howl (Wolf)". A remote item then gets " " and its URI appended. With no
		// title the text is the URI alone, or "".
		String trackDescription = "";
		if (item != null) {
			String trackTitle = item.title;
			String trackAlbum, trackArtist, trackYear;
			if (trackTitle != null && trackTitle.length() > 0) {
				trackAlbum = item.album;
				trackArtist = item.artist;
				trackYear = item.year;
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					// If any of album, artist or year are present, include them
					// in the extra details
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += trackAlbum;
						if (hasArtist)
							trackTitle += ", " + trackArtist;
						if (hasYear)
							trackTitle += ", " + trackYear;
					}
					else if (hasArtist) {
						trackTitle += trackArtist;
						if (hasYear)
							trackTitle += ", " + trackYear;
					}
					else if (hasYear) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}
				// If the track is remote (download or live stream), include the URL
				if (item.isRemote()) {
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += item.uri;
				}
				trackDescription = trackTitle;
			}
			else {
				// No title, so use the URL
				String url = item.uri;
				// Without a title the description is just the item URI, or "" when the URI is
				// empty.
				if (url != null && url.length() > 0)
					trackDescription = item.uri;
				else
					trackDescription = "";
			}
		}
		else
			trackDescription = "";

		// Even an empty description is wrapped in the listening_to format string before it is
		// returned.
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Called when the user selects a playlist track as ring-, notification-
	 * or alarm sound. Requests the write-external-storage permission if it
	 * has not been granted, otherwise sets the sound.
	 * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
	 */
	private void saveWithPermission(int requestCode, int trackIndex) {
		// The request is stored before any dialog so the asynchronous callbacks and
		// onRequestPermissionsResult can find the track and sound type later.
		pendingRequest = requestCode;
		pendingTrack =trackIndex;

		// Writing the sound file needs the external storage permission; without it the user is
		// either shown an explanation first or asked straight away.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Launch the request permission dialog.
								ActivityCompat.requestPermissions(Audio338552.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequest = -1;
								pendingTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingTrack = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showMessageDialog(message, onClickListener, onCancelListener);
			}
			else {
				// Launch the app-specific permission request dialog.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Have permission from user and system
			int soundType;
			// With the permission granted, the code is mapped to a RingtoneManager type and the
			// sound set at once. Codes other than 1 to 3 do nothing, and the pending request is
			// cleared in every case.
			switch (requestCode) {
				case 1:
					soundType = RingtoneManager.TYPE_RINGTONE;
					setAsSound(trackIndex, soundType);
					break;
				case 2:
					soundType = RingtoneManager.TYPE_NOTIFICATION;
					setAsSound(trackIndex, soundType);
					break;
				case 3:
					soundType = RingtoneManager.TYPE_ALARM;
					setAsSound(trackIndex, soundType);
					break;
			}
			pendingRequest = -1;
			pendingTrack = -1;
		}
	}
	private void loadPlaylistWithMaxAge(long maxAge) {
		// Asks the playlist manager service to load the playlist JSON file; maxAge goes in the
		// MAX_AGE_MILLISECS extra, and onCreate passes one day or 0.
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.action.LOAD", null, this, Audio338552_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338552_playlist.json");
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private boolean differsFromLastBad(final String html) {
		// Null HTML counts as not different. While lastBadHtml is null any non-null value differs,
		// so the first stream lookup always runs.
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Starting with Android 6, the write settings permission (needed to set
	 * ringtones, notification sounds and alarm tones) is granted by the user
	 * rather than at install time. This function asks the user to grant it
	 * in the system settings.
	 * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Used on Android 6 and later when the app may not write system settings. After the user
		// agrees, the system screen for this package opens with request code 50, and
		// onActivityResult resumes the pending request if the right was granted.
		pendingRequest = requestCode;
		pendingTrack = trackIndex;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Launch the system manage settings activity so user can grant permission.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI makes the settings screen open on this app's own entry
						// rather than a list of apps.
						intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequest = -1;
						pendingTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequest = -1;
				pendingTrack = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showMessageDialog(message, onClickListener, onCancelListener);
	}

	/***
	 * Given a playlist that was loaded or expanded, sync its current track and
	 * state with the AudioService's playlist and hand it to the service.
	 *
	 * @param remotePlaylist The playlist to sync.
	 */
	private void syncPlaylist(Playlist remotePlaylist) {
		// Does nothing without a service or a playlist to sync.
		if (audioService == null || remotePlaylist == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			// Called before a new list is applied; it does nothing.
			Playlist.prepare();

			// This block runs only when the service holds a playlist not equal to ours. If it is
			// not the same playlist (same id) as the new one, the method returns and the service keeps
			// its own playlist.
			if (!servicePlaylist.equals(playlist)) {
				if (!servicePlaylist.isSameAs(remotePlaylist)) return;
				// The service's index is trusted only if it still points at the service's current
				// item; otherwise the item is looked up in the new list, first by item and then by
				// URI. Example: the service plays item X at index 3, but in the new list X sits at
				// 5, so the new list's selection moves to 5.
				int index = servicePlaylist.getCurrentIndex();

				// If the index is invalid or doesn't point at the service's current
				// item, look that item up in the new playlist.
				if (index == -1 || !(AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = remotePlaylist.indexOf(currentItem);
						if (index == -1)
							index = remotePlaylist.indexOfUri(currentItem.uri);
					}
					else {
						index = -1;
					}
				}

				// Move the new playlist's selection to the current track.
				if (remotePlaylist.isValidIndex(index))
					remotePlaylist.setCurrentIndex(index);
			}

			// Take over the service's playback state.
			remotePlaylist.playbackState = audioService.getState();
		}

		// This point is reached when the service has no playlist or when the lists are the same. The new
		// playlist always replaces the service's playlist here.
		audioService.setPlaylist(remotePlaylist);
		audioService.playerType = 0;
	}

	/**
	 * Shows a short toast with the given text, reusing one Toast instance.
	 *
	 * @param text The text to show.
	 */
	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text == null || text.length() <= 0)
			return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/***
	 * Applies the given color theme to the UI.
	 * @param themeColor The color of the theme to apply, or -1 to use the toolbar theme's text color.
	 */
	private void applyThemeColors(int themeColor) {
		// -1 means take the text color of the toolbar theme; if that theme attribute cannot be
		// resolved, controlColor keeps its previous value. onCreate passes -1 and
		// onToolbarSwatchReady passes the swatch's title color.
		if (themeColor == -1) {
			int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
			}
		}
		else {
			controlColor = themeColor;
		}
		// The indicator color starts equal to the control color and is then dimmed into an
		// inactive shade when the toolbar theme resolves.
		indicatorColor = controlColor;

		// repeat/shuffle indicator colors are based on the toolbar text color
		int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), controlColor);
		}

		ImageView imageView;
		// Play, pause, previous and next icons and the time and title texts get the control color;
		// the shuffle and repeat indicators get the dimmer color until their mode turns them on.
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(controlColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(controlColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(controlColor);
	}

	private void savePosition() {
		// Writes the first fully visible row, or 0 when none is, to the activity's own preferences
		// along with the playback state and current track. This is a different preferences file
		// from getPrefs, which holds the modes.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// SHUFFLE keeps the current drawable and tints it with the control color; SEQUENTIAL
		// resets the drawable and dims it with the indicator color.
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SHUFFLE:
					imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(drawable);
					imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// Every mode starts from the plain repeat icon; ONE_TRACK swaps in the repeat-one
			// icon. The final SRC_IN filter uses the control color for ALL_TRACKS and ONE_TRACK
			// and the dim indicator color for OFF.
			Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
			imageView.setImageDrawable(drawable);
			int colorFilter;

			switch (mode) {
				case ALL_TRACKS:
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorFilter = controlColor;
					break;
				case ONE_TRACK:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					imageView.setImageDrawable(drawable);
					colorFilter = controlColor;
					break;
				case OFF:
				default:
					colorFilter = indicatorColor;
					break;
			}
			imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Stored preferences come first, defaulting to SEQUENTIAL when no mode was saved; a stored
		// name that is not a ShuffleMode makes valueOf throw. Only without preferences does it
		// fall back to the playlist, then the service, then SEQUENTIAL.
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode playlistMode = null;
		if (prefs != null) {
			String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
		}

		// If prefs are unavailable, fall back to the playlist, then the AudioService.
		if (playlistMode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();
			else
				return Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup as getShuffleMode with the REPEAT_MODE key and OFF as the default.
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		// If prefs are unavailable, fall back to the playlist, then the AudioService.
		if (repeatMode == null) {
			if (playlist != null)
				return playlist.repeatMode;
			else if (audioService != null)
				return audioService.getRepeatMode();
			else
				return Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to the local list, then to the service's list, then updates the icon,
	 * stores the mode under PLAYLIST_MODE and shows the optional message. A null or empty message
	 * shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist audioServicePlaylist;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		else
			audioServicePlaylist = null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled separately only when its order differs.
				// When it is the same list as the local one it has already been shuffled above,
				// and shuffling it again is avoided.
				boolean differentPlaylist = true;
				if (playlist != null) {
					differentPlaylist = !audioServicePlaylist.hasSameOrder(playlist);
				}
				if (differentPlaylist) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(newShuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", newShuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service gets the mode through setRepeatMode and the local list directly, so both agree
	 * before the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null)
			playlist.repeatMode = newRepeatMode;
		updateRepeatIcon(newRepeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", newRepeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Displays a dialog box with a message and two buttons.
	 * @param message The message to show
	 * @param onClickListener Called when either button is clicked
	 * @param onCancelListener Called when the dialog is cancelled
	 */
	private void showMessageDialog(final String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument;
		// cancelling the dialog goes to the separate cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.confirm_ok_button, onClickListener).setNegativeButton(R.string.confirm_cancel_button, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while playing and while the service holds this screen's
		// playlist; exactly one of the two buttons is visible after each call.
		boolean showPause = (isPlaying && isCurrentPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds the same playlist as this screen, whether it is playing,
		// paused or stopped.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Android 6 added the ability for users to disable the write settings permission
		// (needed for ringtones). Check to see if it's true or not.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasCellularRadio() {
		TelephonyManager tMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE is treated as
		// a device without one, which hides and blocks the ringtone option.
		return (tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private SharedPreferences getPrefs() {
		// Named preferences file that holds the shuffle and repeat modes.
		return getSharedPreferences("com.brametia.scaryringtonestodays.AudioActivity", Context.MODE_PRIVATE);
	}

	private void playTrackAt(int trackIndex) {
		// The local selection moves even when no service is bound yet; playback starts only once a
		// valid item and a service exist.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioItem item = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)((PlaylistAdapter)adapter).getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			// The service gets this playlist and is started with the play action and the track
			// index, so it can switch from whatever it was playing before.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio338552.this, audioService.getClass());
			intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes setupSeekBar write the new track's title.
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				setupSeekBar();
		}
	}

	private void setupSeekBar() {
		// Looked up again on every call because onStop sets the field to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service holds this playlist; otherwise it is
			// disabled so a drag cannot seek another playlist.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				// Have song in playlist, so give it a progress meter
				seekBar.setEnabled(true);
				// With no track playing or paused there is no duration, so the bar only resets to 0.
				if (audioService.hasTrack()) {
					// A track is loaded, playing or paused
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String s = TimeFormatter.format(seekPosition);
						setCurrentTime(s);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the once-a-second position updates; progressRunnable keeps
						// rescheduling itself while playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					// Player is stopped
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek the service; progress set from code also
						// lands here with fromUser false and is ignored.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else { // Not currently playing what's selected in playlist
				seekBar.setEnabled(false);
			}
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio338552_PlaylistManager.class);
		// A skeleton playlist with the folder, stored modes and this class name is placed in the
		// manager's static slot before the service starts, so the EXPAND action works on it. The
		// resource arrays are passed by id, and the list is saved once expanded.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio338552/playlist_711100_617121_338552";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		Playlist.RepeatMode repeatMode = getRepeatMode();
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = repeatMode;
		expander.className = getClass().getName();
		Audio338552_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio338552_track_files);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio338552_track_titles);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio338552_track_descriptions);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio338552_track_types);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338552_playlist.json");
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows refresh progress until the EXPANDED or ERROR broadcast hides it.
		showRefreshAction();
	}

	/***
	 * Shows the current playlist in the list, restores the saved list position
	 * and starts the first track if an initial load is pending.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		
		// Set up recycler view
		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as its item-click,
			// context-menu and view listener; later calls only swap the playlist into the existing
			// adapter.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio338552));
		}
		else {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				((PlaylistAdapter) adapter).setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Restores the row saved by savePosition, defaulting to the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (needsInitialLoad && playlist != null && audioService != null) {
			boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
			// Track 0 is started only if the service is stopped, or is paused on another playlist;
			// a service playing or paused on this list is left alone.
			if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
				// If we haven't started playing, start from the beginning
				playTrackAt(0);
			}
			needsInitialLoad = false;
		}
	}

	/**
	 * Shows the refresh progress on the refresh menu item, or remembers to
	 * show it once the menu item exists.
	 */
	private void showRefreshAction() {
		// Without the menu item, the request is remembered in progressPending and replayed by
		// onCreateOptionsMenu.
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else {
			pending = true;
		}
		progressPending = pending;
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	private void setTrackTitle(String newTrackTitle) {
		// The text is recorded even when the view cannot be found, so it can still be saved in the
		// instance state.
		statusText = newTrackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(newTrackTitle);
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
			timeTotalView.setText(time);
	}

	@Override
	public final void onItemClick(int itemPosition) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (itemPosition < 0)
			return;
		playTrackAt(itemPosition);
		logEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int strId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				strId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				strId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(strId);
	}

	private void setAsSound(int trackIndex, int soundType) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and for ringtones a cellular radio. The first failing check shows a toast and stops;
		// otherwise SetRingtoneService gets the item, folder and type. Example: a Wi-Fi-only
		// tablet can set a notification sound but not a ringtone.
		String diskState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(diskState))
		{
			// Cannot set sounds on external storage if that storage is missing.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;

		if (playlist == null) {
			// No playlist
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist.isValidIndex(trackIndex))
			item = playlist.getItem(trackIndex);
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLive()) {
			// Can't set stream as ringtone or other sound
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		else if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
			// User is trying to set a ringtone, but has a WiFi-only device.
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return; // No cellular radio
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	private static String logEvent() {
		// Returns "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio338552_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		// -1 means the swatch has no background color; then only the text color is applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(titleColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Becomes true when the saved state shows a track info lookup in progress, which forces an
		// immediate playlist reload below.
		boolean pauseOnStartup = false;

		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio338552_activity_title);

		ViewStub musicLayout = (ViewStub) findViewById(R.id.music_controls);
		if (musicLayout != null) {
			musicLayout.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id given in its own layout.
			musicLayout.setInflatedId(-1);
			View inflated = musicLayout.inflate();
			if (inflated == null)
				musicLayout.setVisibility(View.GONE);
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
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

		// Set up recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler view; it is used without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1)
			themeId = AppUtils.getAppIndex(this);
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			pauseOnStartup = (pendingItem != null);
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared here, so a screen creation alone does not start a track.
		needsInitialLoad = false;

		// While the manager is already loading or expanding, no new job is started; the pending
		// job's broadcast delivers the playlist.
		if (!Audio338552_PlaylistManager.isLoadingOrExpanding(this)) {
			// Not loading or expanding playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio338552_track_types, R.array.Audio338552_track_files);
			// Accept a saved playlist up to one day old, unless track info is being
			// restored, in which case reload it right away.
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 milliseconds is 24 hours, so a saved playlist up to one day old is
				// accepted.
				long maxAge = 86400000;
				if (showingTrackInfo || pauseOnStartup)
					maxAge = 0;
				loadPlaylistWithMaxAge(maxAge);
			}
			else {
				// Can't expand. Build the playlist from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio338552/playlist_711100_617121_338552";
				expander = expander.withResources(this, R.array.Audio338552_track_files, R.array.Audio338552_track_titles, R.array.Audio338552_track_descriptions, R.array.Audio338552_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();
				expander.shuffleMode = shuffleMode;
				expander.repeatMode = repeatMode;
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else { // Playlist is loading or expanding
			// On a fresh start the flags are computed here; after recreation they already came
			// from the saved state.
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio338552_track_types, R.array.Audio338552_track_files);
			// A running expansion shows its refresh progress again.
			if (Audio338552_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Apply the default theme colors to the controls.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any running track info lookup and drops the service reference; unbinding already
		// happened in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When coming back, refresh the expanded playlist or reload a saved one up to a day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus listStatus = Audio338552_PlaylistManager.getStatus(this);
			if (listStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (listStatus == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindPending stops a second bind while the first connection is still pending.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent service = new Intent("com.brametia.scaryringtonestodays.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
			bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Create and register local intent receiver for messages sent from AudioService,
		// so we can update the UI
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

		// Create and register local intent receiver for messages sent from
		// SetRingtoneService
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		// Create and register local intent receiver for messages sent from
		// PlaylistManager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		// Before the connection completes, the service is null, so this only disables the bar;
		// onServiceConnected sets it up again.
		setupSeekBar();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This handles the result of the user enabling permission to write settings (needed to set the ringtone)

		switch (requestCode) {
			// Request code 50 comes from requestWriteSettingsPermission. If the right was granted
			// and a request is still pending, it continues through saveWithPermission, which may
			// still ask for the storage permission.
			case 50:
				if (canWriteSettings()) {
					// Continue setting the sound that was requested before.
					if (pendingRequest != -1 && pendingTrack != -1) {
						saveWithPermission(pendingRequest, pendingTrack);
					}
				}
				else {
					// The permission was not granted, so drop the pending request.
					pendingRequest = -1;
					pendingTrack = -1;
				}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept for a configuration change; onPause clears the
		// mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here must match the ones onCreate reads, including the "LastBad7Html"
		// and "GettingTrackInfo" spellings.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is updated only while the info dialog shows; otherwise the last value
		// in infoScrollY is not written.
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshList can restore it on return.
		savePosition();
		retainingConfig = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skips saving while the manager is already saving or expanding.
		if (playlistExpandable && !Audio338552_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// The service is unbound and the receivers unregistered, so no broadcast reaches this
		// screen while it is stopped.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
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
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		// The cached views are dropped; setTrackTitle and setupSeekBar look them up again after a
		// restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 inflates the info layout into infoView, which onPrepareDialog fills and
			// onSaveInstanceState reads for the scroll offset. Both buttons and cancel clear
			// showingTrackInfo.
			case 2: { // Track info
				LayoutInflater factory = LayoutInflater.from(this);
				infoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
				dialog = trackInfoBuilder.setTitle(R.string.Audio338552_activity_title).setView(infoView).setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			// Dialog 3 is an indeterminate progress box. Cancelling it cancels the lookup and
			// removes the dialog, so the next showDialog(3) builds a fresh one.
			case 3: { // Progress while the track info is retrieved
				ProgressDialog trackInfoProgress = new ProgressDialog(this);
				trackInfoProgress.setMessage(getString(R.string.getting_track_info));
				trackInfoProgress.setIndeterminate(true);
				trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
				dialog = trackInfoProgress;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		final AudioItem item;
		switch (id) {
			case 2:
				// Track info box
				if (showingTrackInfo && infoView != null) {
					TextView title_text;
					title_text = (TextView)infoView.findViewById(R.id.title_text);
					if (title_text != null)
						title_text.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));

					// Show only the sections that have data.
					View artistHeadingView;
					View artistLineView;
					TextView artistTextView;
					artistHeadingView = infoView.findViewById(R.id.artist_heading);
					artistLineView = infoView.findViewById(R.id.artist_line);
					artistTextView = (TextView)infoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(infoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					View albumHeadingView;
					View albumLineView;
					TextView albumTextView;
					albumHeadingView = infoView.findViewById(R.id.album_heading);
					albumLineView = infoView.findViewById(R.id.album_line);
					albumTextView = (TextView)infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(infoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					View yearHeadingView;
					View yearLineView;
					TextView yearTextView;
					yearHeadingView = infoView.findViewById(R.id.year_heading);
					yearLineView = infoView.findViewById(R.id.year_line);
					yearTextView = (TextView)infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(infoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					View shoutcastHeadingView;
					View shoutcastLineView;
					TextView shoutcastTextView;
					shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
					shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
					shoutcastTextView = (TextView)infoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(infoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					// Description
					View descriptionHeadingView;
					View descriptionLineView;
					TextView descriptionTextView;
					descriptionHeadingView = infoView.findViewById(R.id.description_heading);
					descriptionLineView = infoView.findViewById(R.id.description_line);
					descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(infoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog is laid out,
								// when scrollTo can reach the saved offset.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			case 3: // Progress
				// Preparing the progress dialog starts the lookup. Live streams get a MetadataTask
				// unless their URI matches the cached bad one; other items use AssetInfoTask for
				// bundled assets and RemoteInfoTask otherwise.
				item = pendingItem;
				if (item != null) {
					if (item.type.isLive()) {
						if (differsFromLastBad(item.uri)) {
							pendingItem = item;
							TrackLookupListenerImpl lookupListener = new TrackLookupListenerImpl(this, item);
							MetadataTask metadataTask = new MetadataTask(lookupListener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						}
						else {
							// The error for this stream is cached. Show it.
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoCallbackImpl infoCallback = new TrackInfoCallbackImpl(this, item);
						boolean isFromAsset = item.isAsset();
						if (isFromAsset) {
							AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
							trackInfoTask = assetTask;
							try {
								String pathToAsset = item.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								// Prepend the audio folder if it's not blank.
								if (audioFolder != null && !"".equals(audioFolder)) {
									pathToAsset = audioFolder + "/" + pathToAsset;
								}
								AssetFileDescriptor afd = getAssets().openFd(pathToAsset);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException ioe) {
								// If the asset cannot be opened, the info box is still shown,
								// filled from the item's own fields.
								ioe.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new TrackInfoUpdateRunnable(this, item));
								}
							}
						}
						else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// Cannot find pendingItem
					if (handler != null) {
						// Without a pending item there is nothing to look up, so the progress
						// dialog is removed and an error toast shown.
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retVal = true;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAction) {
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

		// The refresh entry is kept only when needRefreshAction is set, and any progress requested
		// before the menu existed is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class gets the inflater and menu with an extra flag to add its own entries.
		retVal = super.onCreateOptionsMenu(inflater, menu, false);
		return retVal;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Item id -1 goes straight to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		Intent serviceIntent;
		// The group id picks the action and the item id is the track index, as set in
		// onCreateItemContextMenu. Groups 1 to 3 set the ringtone, notification and alarm sound, 4
		// shares and 6 shows info.
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled == false) break;
				if (canWriteSettings())
					saveWithPermission(1, itemId);
				else
					requestWriteSettingsPermission(1, itemId);
				break;
			case 2:
				if (notificationMenuEnabled == false) break;
				if (canWriteSettings())
					saveWithPermission(2, itemId);
				else
					requestWriteSettingsPermission(2, itemId);
				break;
			case 3:
				if (alarmMenuEnabled == false) break;
				if (canWriteSettings())
					saveWithPermission(3, itemId);
				else
					requestWriteSettingsPermission(3, itemId);
				break;
			case 4:
				if (shareMenuEnabled == false) break;
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(itemId);
					if (currentItem != null) {
						String text = describeItem(currentItem);
						// An empty description falls back to naming the app.
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
						}
						Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						intent = shareIntent;
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null) {
					startActivity(intent);
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						item2.type.isLive();
						pendingItem = item2;
						showDialog(3);
					}
				}
				break;
			// Stream menu items
			case 14:
			case 15:
				playTrackAt(itemId);
				logEvent();
				getActivityTitleForAnalytics();
				break;
			// Play/stop menu items - pause, stop, clear
			case 16:
				// Pause (16) and stop (17) act only when the service holds this playlist and the
				// chosen row is its current track.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							serviceIntent = new Intent(audioService.getPauseAction(), null, Audio338552.this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							serviceIntent = new Intent(audioService.getStopAction(), null, Audio338552.this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
			case 18:
				// Group 18 rewinds the current track to 0 and, with a cache service, sets the
				// cached size of the chosen track to 0; for other tracks only the size is reset.
				// The list is redrawn only when something changed.
				boolean needsRefresh = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setSize(playlist.getUri(itemId), 0);
							needsRefresh = true;
						}
						else if (cacheService != null) {
							cacheService.setSize(playlist.getUri(itemId), 0);
							needsRefresh = true;
						}
					} else {
						if (cacheService != null) {
							cacheService.setSize(playlist.getUri(itemId), 0);
							needsRefresh = true;
						}
					}
					if (needsRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Download and delete track menu items
			case 11: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
						if (cacheService != null) {
							cacheService.startDownload(item2.uri, false, true);
						}
						else {
							Intent dlIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							dlIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
							dlIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
							startService(dlIntent);
						}
						logEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
						if (cacheService != null) {
							cacheService.startDownload(item2.uri, false, false);
						}
						else {
							Intent dlIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							dlIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
							dlIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
							startService(dlIntent);
						}
					}
				}
				break;
			}
			// Group 13 cancels a download and needs the bound cache service; group 19 deletes the
			// cached file, falling back to an intent when unbound.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item2.uri);
						}
						else {
							Intent delIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);
							startService(delIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean didHandle = true;
		switch (item.getItemId()) {
			// Share text comes from the service's current track when it has one, adding the URI
			// for remote items; otherwise from the playlist's current item; when both are empty it
			// names the app.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, title);

					// If we're playing a remote track or live stream, include its URI
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (shareText.length() > 0)
							shareText += " ";
						shareText += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// Saves the list position first so the re-expanded list reopens at the same row.
				savePosition();
				expandPlaylist();
				logEvent();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// The shuffle entries apply the mode and still return false, so the base class
				// also gets the selection.
				didHandle = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				didHandle = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat entries need a playlist; without one the base class gets the selection.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					didHandle = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					didHandle = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					didHandle = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio338552.this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				didHandle = false;
				break;
		}
		if (!didHandle)
			didHandle = super.onOptionsItemSelected(item);
		return didHandle;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean retVal = true;

		// Checks the submenu entries that match the stored shuffle and repeat modes before the
		// menu opens.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu sub = shuffle.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}
				MenuItem item = sub.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu sub = repeat.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = sub.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		retVal = super.onPrepareOptionsMenu(menu);
		return retVal;
	}

	@Override
	public void onClick(View v) {
		Intent intent;

		if (v == null)
			return;
		final int id = v.getId();
		// Play hands the local playlist to the service and starts it at the current index, or 0
		// with no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				intent = new Intent(audioService.getPlayAction(), null, Audio338552.this, audioService.getClass());
				intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
				startService(intent);
				logEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, Audio338552.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, Audio338552.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service holds this playlist, previous and next go to the service; otherwise
			// only the local selection moves and the list is redrawn, with no playback started.
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getPrevAction(), null, Audio338552.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getNextAction(), null, Audio338552.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for
			// the new mode.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
		// The item id of each entry is the row position and the group id the action, which is how
		// onContextItemSelected finds the track. Invalid positions get no menu; the ringtone entry
		// also needs a cellular radio.
		if (playlist != null) {
			if (playlist.isValidIndex(itemPosition)) {
				AudioItem item = playlist.getItem(itemPosition);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && hasCellularRadio())
					menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
				if (notificationMenuEnabled)
					menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
				if (alarmMenuEnabled)
					menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
				if (shareMenuEnabled)
					menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Show the track info box on the UI thread.
		this.pendingItem = null;
		trackInfoTask = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					applyTrackInfo(item, metadata);

					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
		String infoShoutcast = "";

		// TrackMetadata.empty() is compared by reference, so only that shared value or null means
		// no metadata. Example: a song title "Z" gives the item title, two line breaks, then "Z".
		if (metadata == null || metadata == TrackMetadata.empty()) {
			infoTitle = item.title;
		}
		else {
			String newline = System.getProperty("line.separator");
			infoTitle = (metadata.getSongTitle().length() > 0) ? item.title + newline + newline + metadata.getSongTitle() : item.title;
			// The stream section lists status, current and unique listeners, peak, maximum and
			// bitrate, one per line.
			infoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
			infoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
			infoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
			infoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
			infoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		this.infoShoutcast = infoShoutcast;
		// Artist, album and year are cleared on every call; the description comes from the item.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * A class that shows the track information dialog box.
	 */
	final class TrackInfoUpdateRunnable implements Runnable {
		private Audio338552 activity;
		private AudioItem item;

		TrackInfoUpdateRunnable(Audio338552 activity, AudioItem item) {
			super();
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// Shows the info box built from the item alone. It runs when an asset cannot be
			// opened, and clears lastBadHtml when the item's URI differs from it.
			activity.removeDialog(3);
			activity.applyTrackInfo(item, TrackMetadata.empty());
			activity.pendingItem = null;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			if (activity.differsFromLastBad(item.uri))
				activity.lastBadHtml = null;
		}
	}

	final class TrackInfoErrorRunnable implements Runnable {
		private Audio338552 activity;

		TrackInfoErrorRunnable(Audio338552 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void run() {
			// Removes the progress box, reports the failure and clears the lookup state so a new
			// request can start.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.metadata_can_not_get_track_info, Toast.LENGTH_LONG).show();
			activity.trackInfoTask = null;
			activity.pendingItem = null;
		}
	}

	/**
	 * Asks the playlist manager to save the current playlist to its file.
	 */
	private void savePlaylistToFile() {
		// The playlist is put into the manager's static slot before the SAVE action starts, so the
		// manager saves this list to the JSON file.
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio338552.PlaylistManager.action.SAVE", null, this, Audio338552_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338552_playlist.json");
		Audio338552_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Called when the user allows or denies the write external storage
		// permission. Only requests 1-3 are ours.
		switch (requestCode) {
			// Codes 1 to 3 come from saveWithPermission. A grant sets the pending track as the
			// matching sound; a denial does nothing. The pending request is cleared for every
			// code, including ones passed to the base class.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, save current track as ringtone
					setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, save current track as notification sound
					setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, save current track as alarm sound
					setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequest = -1;
		pendingTrack = -1;
	}
}

/*
 * Shows a playlist of audio tracks with a bottom bar of transport controls, and drives playback
 * through a bound AudioService. The playlist is either built directly from resource arrays in
 * onCreate or delivered by Audio229139_PlaylistManager through load, expand and save broadcasts;
 * each new list is handed to the playback service through syncServicePlaylist or setPlaylist.
 * Playback feedback arrives through AudioServiceReceiver broadcasts and a self-reposting progress
 * runnable, which update the seek bar, time labels and play/pause buttons, and make the time label
 * blink while paused. Context menu entries set a track as ringtone, notification or alarm sound
 * after a write-settings step and a storage-permission step, share a track, or fetch track info
 * shown in dialog 3 (progress) and then dialog 2 (details). Shuffle and repeat modes persist in
 * shared preferences, and the playback service and three receivers are attached in onStart and
 * released in onStop.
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
 * The activity is the click listener for the bottom-bar buttons and is passed as context and
 * listeners to PlaylistAdapter in refreshList, so row taps arrive in onItemClick and row
 * long-presses in onCreateItemContextMenu.
 */
public class Audio229139 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;

	/**
	 * A single checker shared by every instance of this activity; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Group ids for context menu entries; the entry's item id carries the track position. The
	 * three set-as values also serve as permission request codes, which is how
	 * onRequestPermissionsResult maps a grant back to a ringtone type.
	 */
	private class ContextMenuConstants {
		public static final int GROUP_SET_RINGTONE = 1;
		public static final int GROUP_SET_NOTIFICATION_SOUND = 2;
		public static final int GROUP_SET_ALARM_SOUND = 3;
		public static final int GROUP_SHARE = 4;
		public static final int GROUP_TRACK_INFO = 6;
		public static final int GROUP_DOWNLOAD_TO_PLAY = 11;
		public static final int GROUP_DOWNLOAD = 12;
		public static final int GROUP_DELETE_DOWNLOAD = 13;
		public static final int GROUP_LISTEN = 14;
		public static final int GROUP_PLAY = 15;
		public static final int GROUP_RESTART_TRACK = 16;
		public static final int GROUP_STOP_TRACK = 17;
		public static final int GROUP_RESET_STREAM_URLS = 18;
		public static final int GROUP_DELETE_CACHE_ITEM = 19;
	}

	private int toolbarColor;
	/**
	 * Last text written to the title label by setTrackTitle; saved in instance state and compared
	 * against the no_track string to decide whether the title may be cleared.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Null until cacheServiceConnection connects; download and delete actions fall back to
	 * startService intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	/**
	 * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the live view,
	 * onPrepareDialog restores it with a posted scrollTo, and each newly fetched info resets it to
	 * 0.
	 */
	int trackInfoScrollY;

	/**
	 * Text for dialog 2; onPrepareDialog hides the heading, line and text of any row whose value
	 * is null or empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;

	/**
	 * Item whose info is being fetched. Set before showDialog(3), read by onPrepareDialog to start
	 * the fetch, cleared when the fetch ends or is cancelled, and saved as a parcelable so a
	 * recreated activity fetches again.
	 */
	AudioItem gettingTrackInfoItem;

	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Stream uri compared by isNewHtml to skip metadata fetching; volatile so a write from another
	 * thread is seen by readers on the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expanding; this gates
	 * manager loading, the reload in onRestart, the save in onStop and the refresh action.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh creation with no saved state. Whichever of refreshList and
	 * onServiceConnected first sees both a playlist and the service may start track 0, then clears
	 * it.
	 */
	private boolean needsRefresh;
	private boolean retainingInstance;

	protected RecyclerView playlistView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh entry of the options menu, kept only while refreshActionNeeded is true; null
	 * otherwise, which makes collapseRefreshAction defer its work.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress should show but no menu item exists yet; onCreateOptionsMenu
	 * replays it, and it survives recreation under StartProgressWhenActionReady.
	 */
	private boolean progressPending;
	private boolean refreshActionNeeded;

	/**
	 * True while dialog 2 is showing; cleared by its Done button or cancel, and used in onCreate
	 * to force a zero max age when reloading.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private PlaylistLoader cacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView,
		totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * -1 until onCreate fills it from AppUtils.getAppIndex; passed to AppUtils.getAppName for the
	 * fallback share text.
	 */
	int fallbackTitleId = -1;

	/**
	 * Remembers a set-as request across the permission dialog, the system settings screen and the
	 * permission result; -1 in both means nothing pending, and each exit path resets both.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType streamType = PlayerType.STREAM;

	private Toast toast = null;

	private int primaryColor = 0xDFFFFFFF;

	private int indicatorColor = 0xDFFFFFFF;

	/**
	 * serviceStarted stops onStart from binding a second time before the connection callback sets
	 * serviceBound; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false, serviceStarted = false;

	/**
	 * These flags decide which context entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; share starts off, and with shareActionVisible false the
	 * toolbar share item is removed.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = false;
	private boolean shareActionVisible = false;

	/**
	 * Flipped on every blink tick; the tick shows the label when it was true and hides it when
	 * false, so the first tick after start hides it.
	 */
	private boolean blinkOn = false;

	/**
	 * A Handler created with no Looper argument binds to the constructing thread, the main thread
	 * for an activity, so runnables posted from background callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// The binder carries the service through serviceRef. Once bound, the UI is brought up to
		// date and the activity's playlist is reconciled with the one the service already holds.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder baBinder) {
			audioService = (AudioService) ((ServiceBinder) baBinder).serviceRef.get();
			serviceBound = true;
			// Show which track is playing, whether it's playing or paused, and its current position.
			refreshSeekBar();
			// A paused track blinks the time label. Playing, preparing and stopped states keep it
			// steady.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds a non-empty list that isSameAs ours, the activity
			// adopts the service's instance so both share order and current index; if the service
			// holds nothing, ours is handed over. A different non-empty list is left playing
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					boolean synced = playlist.isSameAs(svcPlaylist);
					if (synced) {
						playlist = svcPlaylist;
						audioService.playerType = 0;
						// Auto-play off: handing the service a playlist does not start a track by itself.
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}
				// On a fresh start, track 0 starts only if the service is stopped, or paused on a
				// different list. Example: service paused on this same playlist, matches is true,
				// so nothing is started and the user can resume.
				if (needsRefresh) {
					boolean matches = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && (!matches))) {
						playTrackAt(0);
					}
					needsRefresh = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is asked to load this activity's cache data file; on disconnect
	 * the reference stays but the bound flag and cacheTask are cleared.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.requestLoad("Audio229139_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Each tick toggles the current time label between visible and invisible; stopBlinking and
	 * onStop force it visible after stopping so it is never left hidden.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates bar and label from the service position, then reposts itself after 1000 ms only
	 * while the service is playing, so the loop ends by itself on pause or stop; refreshSeekBar
	 * starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// getPosition returns -1 when there is no position. The bar still gets -1, but
					// the label shows "0:00" in place of a formatted negative time.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the "listening to" share text. Example: title "Howl", artist "Wolf" and year "1999"
	 * with no album give "Howl (Wolf, 1999)". A remote item then gets " " plus its uri. With no
	 * title the uri alone is used, and a null item gives an empty argument.
	 */
	private String buildListeningText(AudioItem item) {
		// info stays empty for a null item, or an item with neither title nor uri, so the
		// formatted result then carries an empty argument.
		String info = "";
		if (item != null) {
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0,
						hasAlbum = album != null && album.length() > 0,
						hasYear = year != null && year.length() > 0;
				// The parenthesised group appears only when at least one of artist, album and year
				// is non-empty, joined by ", " in that fixed order. Example: no artist, album
				// "Night", year "2001" gives "Howl (Night, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					String text = trackName + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					trackName = text + ")";
				}
				// Remote items get their uri appended after a space, so the shared text points at
				// the stream. Example: "Howl (Wolf) " followed by the uri.
				if (item.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
				info = trackName;
			} else if (item.uri != null && item.uri.length() > 0) {
				info = item.uri;
			}
		}
		String nowPlayingText = getString(R.string.listening_to, info);
		return nowPlayingText;
	}

	/**
	 * Completes a set-as request once WRITE_EXTERNAL_STORAGE is held. The type is stored as
	 * pending and also used as the permission request code so the result can be mapped back. With
	 * a rationale due, a dialog asks first; OK requests the permission, while Cancel or back
	 * clears the pending request.
	 */
	private void ensureStorageThenSet(int type, int index) {
		pendingType = type;
		pendingTrackIndex = index;
		int hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why the permission is needed.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingType is the request code, so onRequestPermissionsResult
								// can tell ringtone, notification and alarm requests apart.
								ActivityCompat.requestPermissions(Audio229139.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							}
							default: {
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission has already been granted.
			switch (type) {
				case ContextMenuConstants.GROUP_SET_RINGTONE: {
					setItemAs(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case ContextMenuConstants.GROUP_SET_NOTIFICATION_SOUND: {
					setItemAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ContextMenuConstants.GROUP_SET_ALARM_SOUND: {
					setItemAs(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file, with the age limit in
	 * milliseconds. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver; the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.action.LOAD",
				null,
				this,
				Audio229139_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
				"Audio229139_playlist.json");
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog 2 fields for a live stream. Artist, album and year are always blanked, so
	 * only title, status and description rows can show.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String status;
		// Empty metadata is recognised by reference against TrackMetadata.empty(); then only the
		// item title and a blank status are used.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A current song title is placed after two line separators. Example: item "Radio X"
			// with song "Track" gives "Radio X", a blank line, then "Track".
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title +
						lineSeparator +
						lineSeparator +
						metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			int stringId = R.string.metadata_status_offline;
			// Any non-zero status picks the online label; the status block then lists current and
			// unique listeners, peak, maximum and bitrate, one per line.
			if (metadata.status != 0) {
				stringId = R.string.metadata_status_online;
			}
			status = getString(stringId) +
					lineSeparator +
					getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners) +
					lineSeparator +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
					lineSeparator +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) +
					lineSeparator +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			status = "";
		}
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state, then posts the dialog work to uiHandler so it runs on the main
	 * thread whichever thread calls this; the progress dialog is removed before the info dialog is
	 * shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sequential mode shows the shuffle drawable in the dimmer indicator color, shuffle mode tints
	 * it with the primary color, and any other value gets the inactive look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int colorValue;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorValue = indicatorColor;
					break;
				}
				case SHUFFLE: {
					colorValue = primaryColor;
					break;
				}
				default: {
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, persists it under
	 * PLAYLIST_MODE, and toasts only for non-empty text, so the options menu passes null for a
	 * silent change.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service list is the same object as ours, or already in the order just
				// produced, it is not shuffled again; otherwise it gets its own shuffle. With no
				// local list it is always shuffled.
				boolean shuffle;
				if (playlist != null) {
					shuffle = !svcPlaylist.hasSameOrder(playlist);
				} else {
					shuffle = true;
				}
				if (shuffle) {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// away.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Off shows the repeat drawable in the indicator color; one-track switches to the repeat-one
	 * drawable and all-tracks keeps the repeat drawable, both tinted with the primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int colorValue;
			switch (repeatMode) {
				case OFF: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorValue = indicatorColor;
					break;
				}
				case ONE_TRACK: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorValue = primaryColor;
					break;
				}
				case ALL_TRACKS: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorValue = primaryColor;
					break;
				}
				default: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first, then the local list, the icon and the REPEAT_MODE preference;
	 * getRepeatMode later reads that preference as the source of truth.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or outside
	 * touch goes to cancelListener, which lets callers clear pending state.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.confirm_ok_button, listener)
				.setNegativeButton(R.string.confirm_cancel_button, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when playing and the service is playing this activity's list; in
	 * every other case the play button shows. Buttons are looked up lazily because onCreate may
	 * not have found them.
	 */
	private void updatePlayControls(boolean playing) {
		// For pause and stop, show the play button.
		// For any playing state, show the pause button.
		boolean showPause = false;
		if (playing && hasActivePlaylistTrack()) {
			showPause = true;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * False with no bound cache service or a null or empty path; otherwise checks that the file at
	 * the cache service's path for that uri exists.
	 */
	private boolean isCached(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * A stream uri matching the last recorded bad uri returns false, so metadata is not fetched
	 * again for it. Null is never new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Records the request, then explains why system write-settings access is needed. OK opens the
	 * system screen for this package with request code 50, and onActivityResult resumes from
	 * there; Cancel or back drops the request.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingType = type;
		pendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						// Let the user grant the permission in the system settings.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Hands list to the service. When the service holds an unequal copy of the same playlist, the
	 * service's current track is carried over into list, first by item and then by uri. A
	 * different playlist leaves the service untouched.
	 */
	private void syncServicePlaylist(Playlist list) {
		if (audioService != null && list != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// equals compares against the field `playlist`, not the parameter.
				if (!svcPlaylist.equals(playlist)) {
					if (!svcPlaylist.isSameAs(list)) {
						return;
					}
					// The service's current index is kept if it still points at the service's
					// current item; otherwise that item is found in the new list first by item and
					// then by uri. Example: current item found only by uri at index 2 makes 2 the
					// new current index.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = list.indexOf(current);
							if (index == -1) {
								index = list.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so rows can reflect whether it
				// is playing.
				list.playbackState = audioService.getState();
			}
			// The list is handed to the service even when the service had no list before.
			audioService.setPlaylist(list);
			audioService.playerType = 0;
		}
	}

	/**
	 * One Toast is reused so rapid mode changes replace the text instead of stacking messages;
	 * empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * An argument of -1 means take the toolbar theme's text color; with no toolbar theme
	 * primaryColor keeps its previous value. The indicator color is an inactive variant of the
	 * primary color from the toolbar theme, or equals the primary color without a theme. Controls
	 * and labels are then tinted.
	 */
	private void applyThemeColors(int newPrimaryColor) {
		if (newPrimaryColor == -1) {
			// Use the primary color from the toolbar theme.
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				newPrimaryColor = primaryColor;
			}
		} else {
			primaryColor = newPrimaryColor;
		}
		indicatorColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a valid position holding an item, not a live
	 * stream, and a ringtone only on a phone device. Each failure shows a long toast naming the
	 * sound type; success starts SetRingtoneService with the item, folder and type.
	 */
	private void setItemAs(int position, int type) {
		String shareDir = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(shareDir)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (item.type.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				} else if ((!isPhoneDevice()) && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Sets the local current index, then reads the item through the adapter and returns quietly if
	 * there is none. The service gets the list and a play intent with the index; the title view is
	 * dropped so refreshSeekBar reloads the now-playing text, and an unbound service is bound.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = (AudioItem) adapter.getItem(index);
		}
		if (selectedItem == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				// Create the service if necessary.
				serviceStarted = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		String type = "Audio".toLowerCase();
		String result = type + "_event";
		return result;
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
	 * callers must pass one of the three sound types.
	 */
	private String getSetTypeLabel(int type) {
		int labelId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				labelId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				labelId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				labelId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(labelId);
	}

	/**
	 * Stores the text in statusText as well, so it is saved in instance state and can be compared
	 * against no_track later.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Publishes a playlist descriptor with folder, modes and class name as the manager's current
	 * list, then asks the manager to build tracks from the four resource arrays passed as extras
	 * and save the result. The answer arrives as PLAYLIST_EXPANDED; meanwhile the refresh item
	 * shows progress.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio229139_PlaylistManager.class);
		Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
		exp.folder = "Audio229139/playlist_711100_617121_229139";
		exp.source = Playlist.PlaylistSource.AUTOMATIC;
		exp.shuffleMode = getShuffleMode();
		exp.repeatMode = getRepeatMode();
		exp.className = getClass().getName();
		Audio229139_PlaylistManager.setCurrentPlaylist(exp.build());
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio229139_track_files);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio229139_track_titles);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio229139_track_descriptions);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio229139_track_types);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
				"Audio229139_playlist.json");
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		collapseRefreshAction();
	}

	/**
	 * The adapter is created on first use with the activity as context and listeners, and later
	 * calls only swap its playlist. The scroll position saved by savePosition is restored, with 0
	 * when none was saved.
	 */
	private void refreshList() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			int itemLayout = R.layout.audio_list_row_audio229139;
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, itemLayout);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the list position saved in onPause().
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
		// Same start-up rule as onServiceConnected: a fresh start plays track 0 only when the
		// service is stopped, or paused on another list, and the flag is then cleared so it
		// happens at most once.
		if (needsRefresh && playlist != null && audioService != null) {
			boolean matches = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && (!matches))) {
				playTrackAt(0);
			}
			needsRefresh = false;
		}
	}

	/**
	 * A fixed preferences file name, not tied to this playlist, holding the shuffle and repeat
	 * preferences.
	 */
	private SharedPreferences getPlaylistPrefs() {
		return getSharedPreferences("com.brametia.scaryringtonestodays.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF. Enum.valueOf throws for an unknown name and never returns
	 * null, so the playlist, service and OFF fallbacks apply only when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPlaylistPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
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

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPlaylistPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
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

	/**
	 * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
	 * playback state and current index, in this activity's own preferences; nothing is saved
	 * without a layout manager.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(0);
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

	/**
	 * True only when the service is playing from a list isSameAs ours; it gates the controls, user
	 * seeking and every AudioServiceReceiver broadcast.
	 */
	private boolean hasActivePlaylistTrack() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before Android M there is no runtime write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE excludes the ringtone
	 * option.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Puts the refresh item into its expanded action view to show progress; without the item,
	 * progressPending stays true so onCreateOptionsMenu can apply it once the menu exists.
	 */
	private void collapseRefreshAction() {
		boolean doRestart;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			doRestart = false;
		} else {
			doRestart = true;
		}
		progressPending = doRestart;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Collapses the refresh item's action view and clears progressPending so a later menu rebuild
	 * does not show progress again.
	 */
	private void expandRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Always looks the seek bar up again, since onStop drops the reference. The bar is enabled
	 * only for an active track; a position of -1 shows 0 and "0:00", and a duration of -1 shows a
	 * total of "0:00".
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && hasActivePlaylistTrack()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is read from the service only when the view was dropped, which
					// playTrackAt and onStop force, so a broadcast-set title is not overwritten.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					String currentTime;
					if (progress != -1) {
						seekBar.setProgress(progress);
						currentTime = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTime(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it plays our list, but the label always
				// follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Seek to the position chosen by the user.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (hasActivePlaylistTrack()) {
								audioService.seekTo(progress);
							}
							String timeText = TimeFormatter.format(progress);
							setCurrentTime(timeText);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the local list as the manager's current playlist and asks the manager to write it
	 * to the JSON file; the PLAYLIST_SAVED reply needs no action here.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.action.SAVE",
				null, this, Audio229139_PlaylistManager.class);
		saveIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
				"Audio229139_playlist.json");
		Audio229139_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * A negative index, for a row with no position, is ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The item id of every entry is the row position, which onContextItemSelected uses to find the
	 * track, and the group id selects the action. Track info is offered only when the position
	 * holds an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist == null || (!this.playlist.isValidIndex(position))) {
			return;
		}
		AudioItem item = this.playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(ContextMenuConstants.GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone entries appear only on phone devices, matching the check setItemAs makes.
		if (ringtoneMenuEnabled && isPhoneDevice()) {
			menu.add(ContextMenuConstants.GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(ContextMenuConstants.GROUP_SET_NOTIFICATION_SOUND, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(ContextMenuConstants.GROUP_SET_ALARM_SOUND, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(ContextMenuConstants.GROUP_SHARE, position, 0,
				R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Audio229139_activity_title);
		return title;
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
		return getResources().getStringArray(R.array.activity_000_classes);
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

	/**
	 * Request code 50 is the return from the write-settings screen opened in requestWriteSettings.
	 * If access is now granted and a request is pending, it continues to the storage step;
	 * otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					// A pending item is stored in the pending... variables.
					if (pendingType != -1 && pendingTrackIndex != -1) {
						ensureStorageThenSet(pendingType, pendingTrackIndex);
					}
				} else {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the local list to the service and starts at its current index, or 0 with no list.
	 * Pause and stop just send the service action intents.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int startIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", startIndex);
				playIntent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
		} else if (id == R.id.prev) {
			// While the service plays our list it moves tracks itself; otherwise only the local
			// current index moves and the rows redraw, without starting playback.
			if (hasActivePlaylistTrack()) {
				Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(playIntent);
			} else if (playlist != null) {
				// Move to the previous item, and notify the RecyclerView.
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (hasActivePlaylistTrack()) {
				Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The button toggles between sequential and shuffle with a confirming toast.
			Playlist.ShuffleMode currentMode = getShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode currentMode = getRepeatMode();
			// Repeat cycles off, one track, all tracks, then off again, with a toast for each
			// step.
			switch (currentMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * An item id of -1 carries no track position, so the entry is passed to the superclass. Groups
	 * whose flag is off break out of the switch and still report the entry as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Only the item is recorded here; showDialog(3) leads to onPrepareDialog, which starts the
		// fetch for it.
		if (groupId == ContextMenuConstants.GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					selectedItem.type.isLive();
					gettingTrackInfoItem = selectedItem;
					// The track info is retrieved when the progress dialog is prepared.
					showDialog(3);
				}
			}
			return true;
		}
		// The three set-as groups first need write-settings access, then the storage permission
		// step.
		switch (groupId) {
			case ContextMenuConstants.GROUP_SET_RINGTONE: {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						ensureStorageThenSet(ContextMenuConstants.GROUP_SET_RINGTONE, itemId);
					} else {
						requestWriteSettings(ContextMenuConstants.GROUP_SET_RINGTONE, itemId);
					}
					return true;
				}
				break;
			}
			case ContextMenuConstants.GROUP_SET_NOTIFICATION_SOUND: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStorageThenSet(ContextMenuConstants.GROUP_SET_NOTIFICATION_SOUND, itemId);
					} else {
						requestWriteSettings(ContextMenuConstants.GROUP_SET_NOTIFICATION_SOUND, itemId);
					}
					return true;
				}
				break;
			}
			case ContextMenuConstants.GROUP_SET_ALARM_SOUND: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStorageThenSet(ContextMenuConstants.GROUP_SET_ALARM_SOUND, itemId);
					} else {
						requestWriteSettings(ContextMenuConstants.GROUP_SET_ALARM_SOUND, itemId);
					}
					return true;
				}
				break;
			}
			case ContextMenuConstants.GROUP_SHARE: {
				if (shareMenuEnabled) {
					int titleId = R.string.error_could_not_get_selected_item;
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							String nowPlayingText = buildListeningText(selectedItem);

							// An empty text falls back to naming the app in the listening-to
							// string.
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										AppUtils.getAppName(this, fallbackTitleId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
					} else {
						titleId = R.string.error_no_playlist;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					} else {
						Toast.makeText(this, titleId, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case ContextMenuConstants.GROUP_DOWNLOAD_TO_PLAY: {
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(itemId);
					// Download-to-play asks for autoplay; it uses the bound cache service when
					// present and otherwise starts the service with a download intent carrying the
					// uri.
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(downloadItem.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", downloadItem.uri);
							downloadIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case ContextMenuConstants.GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(itemId);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(downloadItem.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", downloadItem.uri);
							downloadIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case ContextMenuConstants.GROUP_DELETE_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					AudioItem downloadItem = playlist.getItem(itemId);
					if (downloadItem != null) {
						audioCacheService.cancelDownload(downloadItem.uri);
					}
				}
				break;
			}
			case ContextMenuConstants.GROUP_LISTEN:
			case ContextMenuConstants.GROUP_PLAY: {
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case ContextMenuConstants.GROUP_RESTART_TRACK: {
				// Acts only when the chosen row is the current track of the list the service is
				// playing, and then sends the service its pause action.
				if (audioService != null && playlist != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					boolean sameList = playlist.isSameAs(svcPlaylist);
					sameList = sameList && playlist.isCurrentIndex(itemId);
					if (sameList) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case ContextMenuConstants.GROUP_STOP_TRACK: {
				if (audioService != null && playlist != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					boolean sameList = playlist.isSameAs(svcPlaylist);
					sameList = sameList && playlist.isCurrentIndex(itemId);
					if (sameList) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			case ContextMenuConstants.GROUP_RESET_STREAM_URLS: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					Playlist svcPlaylist = audioService.getPlaylist();
					boolean isCurrent = playlist.isSameAs(svcPlaylist);
					isCurrent = isCurrent && playlist.isCurrentIndex(itemId);
					// For the current track the service seeks to 0; either way the cached size for
					// the uri is set to 0 when the cache service is bound, and the rows redraw
					// only if something changed.
					if (isCurrent) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String path = playlist.getUri(itemId);
							audioCacheService.setSize(path, 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						String path = playlist.getUri(itemId);
						audioCacheService.setSize(path, 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case ContextMenuConstants.GROUP_DELETE_CACHE_ITEM: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selectedItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the control bar from its stub, wires the buttons and list, restores saved
		// fields, then obtains the playlist by loading, building directly, or waiting for a load
		// already in progress.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio229139_activity_title);

		ViewStub bottomBar = (ViewStub) findViewById(R.id.music_controls);
		if (bottomBar != null) {
			bottomBar.setLayoutResource(R.layout.music_controls);
			bottomBar.setInflatedId(View.NO_ID);
			View inflated = bottomBar.inflate();
			if (inflated == null) {
				bottomBar.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageView = (ImageButton)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Resolved once; a recreated activity resolves it again because the field starts at -1.
		if (fallbackTitleId == -1) {
			fallbackTitleId = AppUtils.getAppIndex(this);
		}

		boolean trackInfoPending = false;
		// Any saved showing state or saved in-progress item marks track info as pending, which
		// forces a zero age limit when loading below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				trackInfoPending = true;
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
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh creation asks for the automatic start of track 0.
		boolean needsLoadList = savedInstanceState == null;
		needsRefresh = needsLoadList;
		// With no manager load running, an expandable playlist is loaded through the manager, and
		// any other playlist is built at once from the resource arrays and shown.
		if (!Audio229139_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio229139_track_types, R.array.Audio229139_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// Ignore the playlist's age while track info is shown or pending.
				long maxAge = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
				exp.folder = "Audio229139/playlist_711100_617121_229139";
				exp = exp.withResources(this, R.array.Audio229139_track_files,
					R.array.Audio229139_track_titles, R.array.Audio229139_track_descriptions,
					R.array.Audio229139_track_types);
				exp.source = Playlist.PlaylistSource.AUTOMATIC;
				exp.shuffleMode = getShuffleMode();
				exp.repeatMode = getRepeatMode();
				exp.className = getClass().getName();
				playlist = exp.build();
				refreshList();
			}
		} else {
			// A load already running will deliver its result by broadcast, so only the refresh
			// action and any expansion progress are set up here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio229139_track_types,
					R.array.Audio229139_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			if (Audio229139_PlaylistManager.isExpanding(this)) {
				collapseRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the toolbar theme colors until onToolbarSwatchReady
		// supplies a real color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info; its inflated view is kept in trackInfoView so onPrepareDialog
		// and onSaveInstanceState can reach it, and Done or cancel clears showingTrackInfo.
		if (id == 2) {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.Audio229139_activity_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {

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
		} else if (id == 3) {
			// Dialog 3 is an indeterminate progress dialog; cancelling it with a fetch running
			// cancels that fetch and removes the dialog so the next showDialog(3) builds and
			// prepares a fresh one.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface which) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is kept only when shareActionVisible is set, and the refresh item only
		// while refreshActionNeeded; a pending refresh progress is replayed once the item exists.
		if (shareActionVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				collapseRefreshAction();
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

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	/**
	 * Cancels any running info fetch and drops the service reference; unbinding already happened
	 * in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Entries that set stop are reported as handled; the rest, including the shuffle entries, are
	 * also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean stop = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				stop = true;
				break;
			}
			case R.id.refresh: {
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				stop = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					stop = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					stop = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					stop = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.share: {
				stop = true;
				String nowPlayingText = "";
				// With a loaded track, the service's now-playing text is used unless it equals the
				// no_track string, and a remote item's uri is appended; without one, the local
				// current item is described instead.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildListeningText(playlist.getCurrentItem());
				}
				// Empty text falls back to naming the app, so the share intent always carries some
				// text.
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							AppUtils.getAppName(this, fallbackTitleId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				stop = true;
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			default: {
				break;
			}
		}
		boolean handled = stop;
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			} else {
				handled = false;
			}
		}
		return handled;
	}

	/**
	 * Saves the list position so refreshList can scroll back to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is refilled from the track info fields each time it is shown; dialog 3 starts the
	 * fetch for gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {

				// A null or empty title shows the track_has_no_title string.
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = trackInfoTitle;
					if (text == null || text.length() == 0) {
						text = getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}
				View trackTitleLine = trackInfoView.findViewById(R.id.artist_heading);
				View trackTitleSepView = trackInfoView.findViewById(R.id.artist_line);
				TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional row follows the same rule: heading, separator and text are shown
				// together when the value is non-empty and hidden together otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackTitleLine != null) {
						trackTitleLine.setVisibility(View.VISIBLE);
					}
					if (trackTitleSepView != null) {
						trackTitleSepView.setVisibility(View.VISIBLE);
					}
					if (trackTitleView != null) {
						trackTitleView.setText(trackInfoArtist);
						trackTitleView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTitleLine != null) {
						trackTitleLine.setVisibility(View.GONE);
					}
					if (trackTitleSepView != null) {
						trackTitleSepView.setVisibility(View.GONE);
					}
					if (trackTitleView != null) {
						trackTitleView.setVisibility(View.GONE);
					}
				}
				View titleHeading = trackInfoView.findViewById(R.id.album_heading);
				View titleLineView = trackInfoView.findViewById(R.id.album_line);
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.VISIBLE);
					}
					if (titleLineView != null) {
						titleLineView.setVisibility(View.VISIBLE);
					}
					if (titleTextView != null) {
						titleTextView.setText(trackInfoAlbum);
						titleTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleHeading != null) {
						titleHeading.setVisibility(View.GONE);
					}
					if (titleLineView != null) {
						titleLineView.setVisibility(View.GONE);
					}
					if (titleTextView != null) {
						titleTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Restore the saved scroll position.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// The scroll position is restored only when the description row is shown,
						// since the other rows are short.
						return;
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
		} else if (id == 3) {
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// Live streams fetch stream metadata only for a uri not recorded as bad; for a bad
				// one, empty metadata is shown at once.
				if (item.type.isLive()) {
					// A stream fetches metadata only for a URI not recorded as bad. Otherwise it
					// shows empty metadata at once.
					if (isNewHtml(item.uri)) {
						// Retrieve the stream metadata, then show the track info.
						gettingTrackInfoItem = item;
						// The callback receives the item so the result can be shown for the right
						// track.
						MetadataTask.MetadataCallback callback = new Audio229139$16(this, item);
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				gettingTrackInfoItem = item;
				TrackInfoCallback callback = new TrackInfoCallback() {

					@Override
					public void onTrackInfo(TrackInfo info) {
						// An unreadable file gives no tags.
						final String title = info != null ? info.title : null;
						final String artist = info != null ? info.artist : null;
						final String album = info != null ? info.album : null;
						final String year = info != null ? info.year : null;
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {

								@Override
								public void run() {
									removeDialog(3);
									if (title != null && title.length() > 0) {
										trackInfoTitle = title;
									} else {
										trackInfoTitle = item.title;
									}
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				// Assets are read through an asset file descriptor under the playlist folder.
				// Example: folder "Audio229139/playlist_711100_617121_229139" and uri "a.mp3" open
				// "Audio229139/playlist_711100_617121_229139/a.mp3"; a null or empty folder uses
				// the uri alone.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String path = item.uri;
						String container = playlist != null ? playlist.folder : null;
						String assetPath = container != null && !("".equals(container)) ? container + "/" + path : path;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					} catch (IOException e1) {
						// If the asset cannot be opened, the known item fields are shown instead
						// of leaving the progress dialog up.
						e1.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (uiHandler != null) {
							// Show what is known about the item.
							uiHandler.post(new Runnable() {

								@Override
								public void run() {
									removeDialog(3);
									fillTrackInfo(item, TrackMetadata.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Non-asset, non-live items are read from their uri.
				RemoteInfoTask task = new RemoteInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[] {item.uri});
				return;
			}
			// With no item to fetch, the progress dialog is dismissed and the user told.
			if (uiHandler != null) {
				uiHandler.post(new Audio229139$19(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes; any repeat mode
	 * other than one-track or all-tracks checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					resId = R.id.shuffle_mode_off;
				} else {
					resId = R.id.shuffle_mode_on;
				}
				MenuItem subItem = shuffleModeMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						resId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						resId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				MenuItem subItem = repeatModeMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the set-as group ids from ensureStorageThenSet; a grant sets the pending
	 * track, a denial does nothing, and pending state is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case ContextMenuConstants.GROUP_SET_RINGTONE: {
				if (grantResults.length  > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case ContextMenuConstants.GROUP_SET_NOTIFICATION_SOUND: {
				if (grantResults.length  > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ContextMenuConstants.GROUP_SET_ALARM_SOUND: {
				if (grantResults.length  > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAs(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Called after your activity has been stopped, prior to it being started again.
	 * Always followed by onStart().
	 */
	@Override
	protected void onRestart() {
		// Only expandable playlists refresh here: an EXPANDED status expands again, while a SAVED
		// status reloads the file if it is at most one day old (86,400,000 ms).
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio229139_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Load the playlist with maximum age of one day.
				long maxAge = 24 * 60 * 60 * 1000;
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match those read in onCreate, "LastBad7Html" included. The scroll offset is
	 * read from the live dialog view only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Called when the activity is about to become visible. Always preceded by
	 * onCreate() or onRestart().
	 */
	@Override
	protected void onStart() {
		// Binds to the playback service once, guarded by both flags, and registers each receiver
		// only if it is not already registered, mirroring the unregistering in onStop.
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!(serviceBound || serviceStarted)) {
			serviceStarted = true;
			// Create the service if necessary.
			Intent serviceIntent = new Intent("com.brametia.scaryringtonestodays.audio.action.START",
				null,
				this,
				AudioService.class);
			serviceIntent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the seek bar up to date at once, in case the service is already bound from an
		// earlier start.
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving it.
		if (playlistExpandable && !Audio229139_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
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
		if (blinkController != null) {
			blinkController.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		// Dropping these view references makes setTrackTitle and refreshSeekBar look them up again
		// after the next start.
		trackTitleView = null;
		seekBar = null;
		expandRefreshAction();
	}

	/**
	 * A resolved color of -1 leaves the control bar background unchanged; the complement still
	 * goes to applyThemeColors, where -1 means use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int resolvedColor, int complement) {
		if (resolvedColor != -1) {
			toolbarColor = resolvedColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(complement);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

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
	 * Handles the playlist manager's replies for this activity's playlist: loaded, not loaded,
	 * expanded, saved and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean syncPlaylist = true;
				// Decided against the old local list before it is replaced: true when the service
				// exists and holds either no list or one that isSameAs ours.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					syncPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio229139_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The new list takes the stored modes, is reconciled with the service, shown
					// and saved again; blinking restarts if the service is paused on it.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					savePlaylist();
					if (syncPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshSeekBar();
					if (audioService != null && hasActivePlaylistTrack()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If not loaded, expand the source playlists.
				expandPlaylist();
			} else if ("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncPlaylist = true;
				// The expanded list follows the same steps as a loaded one, except that it is not
				// saved here, and the refresh progress is then ended.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					syncPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio229139_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (syncPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				expandRefreshAction();
			} else if ("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brametia.scaryringtonestodays.Audio229139.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error needs action: it ends the refresh progress that
				// expandPlaylist started.
				String statusName = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							expandRefreshAction();
							break;
						default:
							break;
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
	 * Applies the service's playback broadcasts to the controls; all of them are ignored unless
	 * the service is playing this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!hasActivePlaylistTrack()) {
				return;
			}

			if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
				intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
				// Preparing shows the pause button and zero time; stopped resets the bar and
				// clears the title unless it already shows no_track; playing restarts the progress
				// loop; paused shows play and starts blinking.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayControls(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						refreshSeekBar();
						updatePlayControls(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayControls(false);
						startBlinking();
						break;
					}
					default: {
						break;
					}
				}
				// Rows redraw after each state change so they reflect the new playback state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int progress = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String currentTime = TimeFormatter.format(progress);
					setCurrentTime(currentTime);
				}
			} else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; non-empty text is suppressed while the
				// service is stopped, unless the title already reads no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
				String err = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
				if (err != null) {
					setTrackTitle(err);
				}
			}
		}
	}

	/**
	 * Brings the cache records of the owner's playlist in line with the files on disk and the
	 * player state, off the UI thread; the loops check isCancelled so cancelling in onStop ends
	 * them early.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio229139 owner;

		@Override
		protected final Boolean doInBackground(Void... params) {
			// Bring the cache states in line with the playlist and the player.
			boolean updated = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean cacheAvailable = NetworkState.isCacheAvailable();
				boolean allowDownload = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean playlistMatches = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in as current; the
					// playlistMatches check below also keeps any item from being treated as
					// current then.
					AudioItem current = playlistMatches ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean match = item.isSameAs(current);
							if (owner.audioCacheService.hasItem(path)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(path);
								// A downloaded flag is cleared when the cache is unavailable or
								// the file is missing.
								if (cacheItem.downloaded && !(cacheAvailable && owner.isCached(path))) {
									owner.audioCacheService.setDownloaded(path, false);
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (allowDownload && state == CacheItem.CacheState.QUEUED) {
									// Start downloading only the queued items.
									if (item.isDownloadable() && !item.type.isLive()) {
										owner.audioCacheService.startDownload(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playlistMatches || !match)) {
									// Reset the status only if the item is not the current item.
									owner.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							if (playlistMatches && match) {
								CacheItem.CacheState state;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										// A stopped current item keeps its cache state; only
										// playing, streaming and paused are written.
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								owner.audioCacheService.setStatus(path, state);
								updated = true;
							}
						}
					}
				} else {
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (owner.audioCacheService.hasItem(path)
									&& owner.audioCacheService.getItem(path).downloaded
									&& !(cacheAvailable && owner.isCached(path))) {
								owner.audioCacheService.setDownloaded(path, false);
								updated = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			// The result tells onPostExecute whether any record changed, so the rows redraw only
			// then and only if the task was not cancelled.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result.booleanValue() && owner.playlistView != null) {
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

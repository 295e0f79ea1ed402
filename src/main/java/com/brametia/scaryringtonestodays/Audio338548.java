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
import android.graphics.Color;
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

public class Audio338548 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it and, if
	 * writing is now allowed, carries on with the parked ringtone request.
	 */
	private static final int    WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Preparing the
	 * progress dialog (3) is what starts a metadata fetch. When the fetch ends, that dialog is
	 * removed and the info dialog (2) is shown with the fetched text.
	 */
	private static final int    DIALOG_TRACK_INFO = 2;
	private static final int    DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The same file name goes with the manager's LOAD, SAVE and EXPAND requests, so loading reads
	 * back what saving and expanding wrote.
	 */
	private static final String PLAYLIST_FILENAME = "Audio338548_playlist.json";

	/**
	 * Delay between seek bar refreshes. progressRunnable and setupSeekBar post with it only while
	 * the service reports playing.
	 */
	private static final int PROGRESS_TICK_MILLISECS = 1000;

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the name "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/** Apply action bar color to music controls toolbar. */
	private int  toolbarColor;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. The Stopped and
	 * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string, and it is saved and
	 * restored with instance state.
	 */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
	 * the binding; callers null-check it before use.
	 */
	private AudioService              audioService;
	/**
	 * The three receivers are non-null only between their registration in onStart and their
	 * unregistration in onStop. The null checks in onStart keep each one from being registered
	 * twice.
	 */
	private AudioServiceReceiver      audioReceiver;
	private boolean                   cacheBound;
	private AudioCacheService         cacheService;
	private SetRingtoneReceiver       setRingtoneReceiver;
	private PlaylistManagerReceiver   playlistReceiver;
	/**
	 * Background cache pass; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask             cacheSyncTask;

	/**
	 * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Text for the info dialog sections. Each is filled by showTrackInfo or the TrackInfoCallback,
	 * saved in onSaveInstanceState and restored in onCreate. A null or empty value hides that
	 * section together with its heading and divider.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is set while the progress dialog works, and
	 * finishing or cancelling the fetch clears it. Saving it lets a recreated activity treat the
	 * fetch as pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile. isNewBadHtml compares a stream uri with it, and a match makes the info
	 * dialog skip the metadata fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * Set from Playlist.isExpandable in onCreate or restored from instance state. It decides
	 * whether onRestart goes back to the manager and whether onStop saves the list.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection that finds both a playlist and the
	 * service plays track 0 and clears it. onCreate sets it false.
	 */
	private boolean pendingRefresh;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;

	/** RecyclerView for the list of tracks. */
	protected RecyclerView recyclerView;

	/** Linear Layout Manager for the RecyclerView. */
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item, null until onCreateOptionsMenu runs or when the refresh action is
	 * removed. updateRefreshAction expands it. If the item does not exist yet,
	 * startProgressWhenReady is set instead, so onCreateOptionsMenu expands it later.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable lists and kept
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
	 * only when it is set, and the dialog's done and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows. The service's own copy replaces it when both are the same list,
	 * and lists loaded or expanded by the manager replace it too.
	 */
	private Playlist playlist;
	private PlaylistLoader cacheObserver;

	/**
	 * Control views are looked up lazily and cached. onStop clears seekBar and trackTitleView so
	 * they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means the app name index has not been looked up yet. onCreate fills it once, and the
	 * share fallbacks pass it to AppUtils.getAppName.
	 */
	int                         appNameId = -1;
	/**
	 * Parked ringtone request while permissions are asked for; -1 means none. The type codes 1, 2
	 * and 3 (ringtone, notification, alarm) match the context menu group ids and are reused as
	 * permission request codes.
	 */
	private int                 pendingRingtoneType = -1;
	private int                 pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One toast is created and reused, so a new message replaces the one shown instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/** Color of active icons. */
	private int  activeColor = -536870913;

	/** Color of inactive icons. */
	private int  inactiveColor = -536870913;

	private boolean                   serviceBound = false;
	private boolean                   serviceStarting = false;

	/** True if long-clicking a list item should show a "Set Ringtone" context menu item. */
	private boolean ringtoneEnabled = true;

	/** True if long-clicking a list item should show a "Set Notification Sound" context menu item. */
	private boolean notificationEnabled = true;

	/** True if long-clicking a list item should show a "Set Alarm Sound" context menu item. */
	private boolean alarmEnabled = true;

	/** True if long-clicking a list item should show a "Share" context menu item. */
	private boolean shareEnabled = true;

	/** If false, the share icon will not appear in the action bar. */
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped by the blink timer on each tick to toggle the current time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it from info task callbacks touch views on
	 * the activity's thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation captured in onCreate; -1 until then.
	 */
	private int                       displayRotation = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// Unwraps the service from the binder's serviceRef; a binder of any other type makes
			// the cast throw ClassCastException.
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
			serviceBound = true;

			setupSeekBar();
			startProgressUpdates();
			// A service that is already paused when the screen binds makes the current time blink,
			// as the Paused broadcast does.
			if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
				startBlinking();
			}

			if ( (playlist != null) && (audioService != null) ) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// Three cases. If the service holds this same list, this screen adopts the
				// service's copy and its current index. If it holds some other nonempty list, that
				// list is left alone. If it holds none, this list is handed over.
				if ( (servicePlaylist != null) && ( servicePlaylist.size() != 0 ) ) {
					if ( playlist.isSameAs(servicePlaylist) ) {
						// The service is playing this playlist; use its copy.
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(refreshCacheState());
						refreshCacheState();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist(servicePlaylist);
					}

				} else {
					// The service has no playlist yet.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(refreshCacheState());
				}

				refreshCacheState();
				// A refresh requested before the service was bound is served here by starting the
				// first track; the flag is then cleared.
				if ( pendingRefresh ) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Modes are read from preferences, so the icons are right even when the service holds
			// another list.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// Same binder unwrapping as in the player connection.
			cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
			cacheBound = true;
			// The cache file name is fixed per screen. Every bind of this activity asks for the same
			// cache file.
			cacheService.requestLoad("Audio338548_cache.dat");
			refreshCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheObserver = null;
			refreshCacheState();
		}
	};

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the current time view between visible and invisible. The first tick
			// hides it, because blinkVisible starts false. Nothing happens until the view has been
			// looked up.
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Updates the seek bar and the current time while a track is playing. */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					// getPosition returns -1 when there is no position. The bar then gets -1 and
					// the label reads 0:00.
					int position = audioService.getPosition();
					if ( position != -1 ) {
						seekBar.setProgress(position);
						setCurrentTime( formatTime(position) );
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Reposts only while playing, so the loop ends by itself on pause or stop;
					// setupSeekBar starts it again.
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressRunnable, PROGRESS_TICK_MILLISECS);
					}
					return;
				}
				startProgressUpdates();
			}
		}
	};

	/**
	 * @return A user-readable description of a track.
	 */
	private String describeTrack(final AudioItem item) {
		// Builds the share text. It is the title, then whichever of artist, album and year are
		// nonempty, in parentheses and joined by ", ", then for a remote item a space and its uri.
		// Example: title "Howl", artist "A", no album and year "1999" give "Howl (A, 1999)". With
		// no title, the uri alone is used. The result always goes through the listening_to format,
		// even when the description is empty.
		String trackDesc = "";
		if (item != null) {
			if ( (item.title != null) && ( item.title.length() > 0 ) ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
				boolean hasAlbum = ( (album != null) && (album.length() > 0) );
				boolean hasYear = ( (year != null) && (year.length() > 0) );

				trackDesc = item.title;
				if ( hasArtist || hasAlbum || hasYear ) {
					trackDesc += " (";
					if ( hasArtist ) {
						trackDesc += artist;
						if ( hasAlbum ) {
							trackDesc += ", " + album;
						}
						if ( hasYear ) {
							trackDesc += ", " + year;
						}
					} else if ( hasAlbum ) {
						trackDesc += album;
						if ( hasYear ) {
							trackDesc += ", " + year;
						}
					} else if ( hasYear ) {
						trackDesc += year;
					}
					trackDesc += ")";
				}

				// A remote item's uri is appended after a single space, so the share text carries a
				// link.
				if ( item.isRemote() ) {
					if ( trackDesc.length() > 0 ) {
						trackDesc += " ";
					}
					trackDesc += item.uri;
				}

			} else if ( (item.uri != null) && ( item.uri.length() > 0 ) ) {
				trackDesc = item.uri;
			}
		}

		return getString(R.string.listening_to, trackDesc);
	}

	private void requestStoragePermissionThenSet(final int ringtoneType, final int menuIndex) {
		// The request is parked first because the dialog and permission callbacks run later and
		// read these fields, not the arguments.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = menuIndex;

		// Check if we have permission to write to external storage.
		if ( ContextCompat.checkSelfPermission( this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {

			// Explain why the permission is needed before asking for it again.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

				// Rationale case. The confirm dialog's OK button asks for the permission again.
				// Cancel, any other button or dismissing the dialog drops the parked request.
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch ( which ) {

						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							return;
						}

						// The request code is the parked type (1, 2 or 3), which
						// onRequestPermissionsResult maps back to a RingtoneManager type.
						case DialogInterface.BUTTON_POSITIVE: {
							// The user chose to grant permission, so ask for it now.
							ActivityCompat.requestPermissions( Audio338548.this, 
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType );
							return;
						}

						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				} );
				return;
			}

			// No rationale needed, so the permission is asked for at once, again with the type as
			// request code.
			ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType );
			return;
		}

		// Permission is already held, so the code is mapped to a RingtoneManager type and the
		// sound is set now; any other code does nothing. The parked request is cleared either way.
		switch ( ringtoneType ) {
		case 1:
			setAsSound(menuIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAsSound(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAsSound(menuIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private void loadPlaylist(final long maxAge) {
		// Asks the playlist manager service to read the saved list. The answer comes back to
		// PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge is
		// passed through to the manager.
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.action.LOAD", null, this, Audio338548_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Assumes dialog layout has already been finalized.
	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		// Fills the info dialog fields for an item. info is compared with TrackMetadata.empty() by
		// reference, so only that shared instance counts as no metadata. Artist, album and year
		// are always cleared here; only the file tag path in onPrepareDialog fills them.
		String shoutcast;
		if ( ( info != null ) && ( info != TrackMetadata.empty() ) ) {
			// Example: a nonzero status, 3 current and 2 unique listeners, a peak of 5, a max of
			// 10 and bitrate 128 give five lines in that order, the first saying online.
			String eol = System.getProperty("line.separator");
			// When the stream reports a song, the title holds the item title, a blank line, then the
			// song title.
			trackInfoTitle = ( info.getSongTitle().length() > 0 ) ? 
					item.title + eol + eol + info.getSongTitle() : item.title;

			// Builds the stream block line by line with the platform line separator. A nonzero
			// status means online.
			shoutcast = getString(( info.status != 0 ) ? 
					R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
			shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + eol;
			shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + eol;
			shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + eol;
			shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Assumes dialog layout has already been finalized.
	void describeTrack(final AudioItem item, final TrackMetadata info) {

		// Clearing the task and item first means a later onSaveInstanceState records no fetch in
		// progress. The dialog work is posted to the handler, so it runs on the activity's thread
		// whatever thread calls this method. That work removes the progress dialog, resets the
		// scroll and shows the info dialog.
		trackInfoTask = null;
		trackInfoItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/** Called when the user is leaving the activity. Typically because home is hit. */
	@Override
	protected void onUserLeaveHint() {
	}

	/** Displays a question prompt to the user. */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share clickListener, which tells them apart by its which argument.
		// cancelListener covers the back key or a tap outside the dialog.
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(R.string.confirm_ok_button, clickListener)
		.setNegativeButton(R.string.confirm_cancel_button, clickListener)
		.setOnCancelListener(cancelListener)
		.create();
		dialog.show();
	}

	private void updatePlayButtons(final boolean started) {
		// Exactly one of play and pause is visible: pause shows only when started is true and the
		// service holds this playlist. Example: started true while the service plays another
		// screen's list still shows play.
		final boolean playing = started && isPlayingPlaylist();

		if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
		}
	}

	private static boolean isCachedFile(final Audio338548 activity, final String url) {
		// Static and given the activity, so CacheSyncTask can call it from its background thread.
		// It returns true only when the cache service is connected, the url is nonempty and a file
		// exists at the cache path.
		return ( activity.cacheService != null && url != null && url.length() > 0
				&& new File(activity.cacheService.getFilePath(url)).exists() );
	}

	private boolean isNewBadHtml(final String url) {
		// A null url counts as not new, so no fetch starts for it.
		return ( url != null && !url.equals(lastBadHtml) );
	}

	private static String formatTime(final int position) {
		return TimeFormatter.format(position);
	}

	// Prompts the user to grant WRITE_SETTINGS in the system settings screen.
	private void requestWriteSettingsThenSet(final int ringtoneType, final int menuIndex) {

		// Parks the request, then asks the user to open the system write-settings page for this
		// package. Coming back from that page lands in onActivityResult with WRITE_SETTINGS, which
		// continues with the storage step using the parked values. Declining here clears them.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = menuIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch ( which ) {

				case DialogInterface.BUTTON_NEGATIVE: {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					return;
				}

				case DialogInterface.BUTTON_POSITIVE: {
					// Let the user go to system option screen to grant permission.
					Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
					intent.setData( Uri.parse("package:com.brametia.scaryringtonestodays") );
					startActivityForResult( intent, WRITE_SETTINGS );
					return;
				}

				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		} );
	}

	/** Hands a newly loaded playlist to the audio service, keeping the current track selected. */
	private void applyLoadedPlaylist(final Playlist loadedPlaylist) {
		// Nothing happens without both a service and a loaded list. If the service holds a list
		// that is neither equal to playlist nor isSameAs the loaded one, the method returns and
		// the service keeps its own list.
		if ( (audioService != null) && (loadedPlaylist != null) ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.prepare();
				// When the service's playlist equals this screen's playlist, its index is kept
				// as is and only the playback state is copied.
				if ( !servicePlaylist.equals((Object) playlist) ) {
					if ( !servicePlaylist.isSameAs(loadedPlaylist) ) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// reports as current. Otherwise that item is looked up in the loaded list,
					// first with indexOf and then by uri. Example: an item that indexOf does not
					// find in the reloaded list can still match by its uri.
					if ( (index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							index = loadedPlaylist.indexOf(currentItem);
							if ( index == -1 ) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded list's own index untouched.
					if ( loadedPlaylist.isValidIndex(index) ) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list inherits the playback state, so savePlaybackState records the real
				// state.
				loadedPlaylist.playbackState = audioService.getState();
			}
			// This is also reached when the service had no list, so a first load is handed over
			// directly.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 0;
		}
	}

	private void showToast(final String message) {
		// Null or empty messages are ignored.
		if ( (message != null) && (message.length() > 0) ) {
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Currently performs no work.
	private static boolean startProgressUpdates() {
		return false;
	}

	// Currently performs no work.
	private static boolean restartProgressUpdates() {
		return true;
	}

	// Currently performs no work.
	private static boolean updateNowPlaying() {
		return true;
	}

	// Currently performs no work.
	private static boolean refreshCacheState() {
		return false;
	}

	private void applyThemeColors(final int color) {

		// White is treated as no swatch. onCreate passes it before the toolbar swatch is known,
		// and the toolbar theme's text color is then used for active icons if that theme resolves.
		if ( color == Color.WHITE ) {
			// No swatch found; use the toolbar theme to guess the color.
			int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if ( themeId != 0 ) {
				activeColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeId ) );
			}

		} else {
			// Use swatch color for active icon colors.
			activeColor = color;
		}

		// Default color for inactive buttons is the same as the active color.
		inactiveColor = activeColor;

		// Style inactive buttons based on toolbar theme.
		int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if ( themeId != 0 ) {
			// The inactive color is derived from the active one through the toolbar theme. The
			// shuffle and repeat indicators get it here; updateShuffleIcon and updateRepeatIcon
			// later recolor them by mode.
			inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, themeId ), activeColor );
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if ( playIcon != null ) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if ( pauseIcon != null ) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView nowPlaying = (TextView)findViewById(R.id.track_title);
		if ( nowPlaying != null ) {
			nowPlaying.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if ( currentTime != null ) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if ( prevIcon != null ) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if ( nextIcon != null ) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if ( shuffleIcon != null ) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if ( repeatIcon != null ) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if ( totalTime != null ) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private void setAsSound(final int trackIndex, final int ringtoneType) {
		// Checks run in order, and each failure shows a long toast and stops. The checks are:
		// external storage is mounted, a playlist exists, the index gives an item, the item is not
		// a live stream, and, for a ringtone, isWifiOnlyDevice() returns true. Passing all of them
		// starts SetRingtoneService with the item, the playlist folder and the type.
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			if ( playlist != null ) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if ( item != null ) {
					if ( item.type.isLive() ) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if ( !isWifiOnlyDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/** Returns the preferences shared by the audio activities. */
	private SharedPreferences getPrefs() {
		// A fixed-name preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It differs from
		// getPreferences in savePlaybackState, which is keyed to this activity class.
		return getSharedPreferences("com.brametia.scaryringtonestodays.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored mode wins, and SEQUENTIAL is the default when none is stored. valueOf throws
		// IllegalArgumentException if the stored text names no constant. The playlist and service
		// fallbacks apply only when prefs is null.
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();

		if ( prefs != null ) {
			// Restore the current shuffle mode, or default to sequential.
			playlistMode = Playlist.ShuffleMode.valueOf( prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()) );
		}

		if ( playlistMode == null ) {
			// Use the mode specified by the current playlist if possible.
			if ( playlist != null ) {
				playlistMode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				playlistMode = audioService.getShuffleMode();
			} else {
				// Otherwise default to sequential mode.
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup as getShuffleMode, for REPEAT_MODE with OFF as the default.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if ( prefs != null ) {
			// Restore the current repeat mode, or default to RepeatMode.OFF.
			repeatMode = Playlist.RepeatMode.valueOf( prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()) );
		}

		if ( repeatMode == null ) {
			// Use the mode specified by the current playlist if possible.
			if ( playlist != null ) {
				repeatMode = playlist.repeatMode;
			} else if ( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
			} else {
				// Otherwise default to "no repeat" mode.
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/** Saves the list position and the playback state of the playlist. */
	private void savePlaybackState() {
		// Stores the first fully visible row for refreshList to scroll back to, using 0 when no
		// row is fully visible, as with an empty list. With a playlist it also stores the state
		// name and the current index. commit writes synchronously. Nothing is saved before
		// layoutManager exists.
		if ( layoutManager != null ) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 ) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", listIndex);
					if ( playlist != null ) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Background pass that brings cache entries in line with the list. The activity field must be
	 * set before execute, because doInBackground reads activity state from the worker thread. It
	 * returns whether any entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio338548 activity;

		@Override
		protected final Object doInBackground (final Object[] arg) {
			Playlist activityPlaylist = activity.playlist;
			boolean changedCacheState = false;

			if ( (activityPlaylist != null) && (activity.cacheService != null) ) {

				// When cleanCache is false, every downloaded flag found is cleared. resume decides
				// whether queued downloads restart.
				boolean cleanCache = NetworkState.isCacheAvailable();
				boolean resume = NetworkState.isDownloadAllowed();

				if ( activity.audioService != null ) {

					// If the service holds another list, selectedTrack is AudioItem.empty() and
					// the per-item state marking below is skipped for every item.
					boolean currentPlaylistMismatch = !activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem selectedTrack = ( !currentPlaylistMismatch ? activity.audioService.getCurrentItem() : AudioItem.empty());

					for (int i = 0, c = activity.playlist.size() ; i < c && !isCancelled() ; ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if ( item != null ) {
							String uri = item.uri;
							boolean selectedLTE = item.isSameAs(selectedTrack);

							if ( activity.cacheService.hasItem(uri) ) {
								// Delete any cached file that is no longer kept.
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if ( cacheItem.downloaded ) {
									// A downloaded mark stays only when the cache is available and
									// its file still exists.
									if ( !cleanCache || !Audio338548.isCachedFile(activity, uri) ) {
										activity.cacheService.setDownloaded(uri, false);
										changedCacheState = true;
									}
								}

								// Restart the download on any previously queued item, if resumption is enabled.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items restart as background downloads only when they are
								// downloadable and not live.
								if ( resume && (state == CacheItem.CacheState.QUEUED) ) {
									if ( item.isDownloadable() && !item.type.isLive() ) {
										activity.cacheService.startDownload(item.uri, false, false);
									}

								} else if ( ( (state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING) )
										&& ( (currentPlaylistMismatch || !selectedLTE) ) ) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changedCacheState = true;
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the service. When the service is neither playing nor paused, the
							// item is left as it is.
							if ( !currentPlaylistMismatch && selectedLTE ) {
								CacheItem.CacheState newState;
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if ( activity.audioService.isPaused() ) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}

								activity.cacheService.setStatus(uri, newState);
								changedCacheState = true;
							}
						}
					}

				} else { // audioService == null
					// Without a service, only the downloaded flags are checked.
					for (int i = 0, c = activity.playlist.size() ; i < c && !isCancelled() ; ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if ( item != null ) {
							String uri = item.uri;
							if ( activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
									&& ( !cleanCache || !Audio338548.isCachedFile(activity, uri) ) ) {
								activity.cacheService.setDownloaded(uri, false);
								changedCacheState = true;
							}
						}
					}
				}

			} else if ( activity.playlist != null ) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return new Boolean(changedCacheState);
		}

		@Override
		protected final void onPostExecute( final Object result ) {

			Boolean changedCacheState = (Boolean) result;
			// Nothing is redrawn when the task was cancelled, nothing changed, or the list view is
			// gone.
			if ( (isCancelled()) || (!changedCacheState) || (activity.recyclerView == null) ) {
				return;
			}

			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
		}       

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Each broadcast it receives just triggers refreshCacheState.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshCacheState();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				// no-op
			} else if ( "com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action) ) {
				// no-op
			}
		}
	}

	/**
	 * Handles the manager's answers to loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Computed before playlist is replaced, since afterwards isSameAs would compare
				// against the new list. A service with no list counts as playing this one.
				boolean wasPlayingPlaylist = ( (audioService != null) && ( (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)) ) );
				// Modes are read from preferences and overwrite the ones stored in the loaded
				// list, so the user's current choices win.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio338548_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshList();
					updateModeIcons();
					// The loaded list, now carrying the current modes and index, is written back
					// to the file.
					savePlaylist();

					// If the service was on this list or on none, it is moved to the new object so
					// both share it.
					if ( wasPlayingPlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					restartProgressUpdates();
					setupSeekBar();
					startProgressUpdates();

					if ( (audioService != null) && (isPlayingPlaylist()) && ( audioService.getState() == AudioService.PlaybackState.Paused ) ) {
						startBlinking();
					}
					refreshCacheState();
				}

			} else if ( "com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No saved file, so the list is rebuilt from resources; the expansion request asks
				// the manager to save afterwards.
				expandPlaylist();

			} else if ( "com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean wasPlayingPlaylist = ( (audioService != null) && ( (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)) ) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio338548_PlaylistManager.getCurrentPlaylist();
				if ( expandedPlaylist != null ) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshList();
					updateModeIcons();

					if ( wasPlayingPlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshCacheState();
				}

				// The refresh spinner stops after an expansion result, whether or not a list
				// arrived.
				hideRefreshAction();

			} else if ( "com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
				// no-action

			} else if ( "com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String statusValue = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
				if ( statusValue != null ) {
					// valueOf throws IllegalArgumentException for an unknown status name. Only
					// ERROR_EXPANDING changes the screen, by stopping the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch ( status ) {
					case ERROR_SAVING:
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every action is dropped while the service holds a different list, so another
			// screen's playback does not touch these controls.
			if ( !isPlayingPlaylist() ) {
				// Client is displaying a different playlist.
				return;
			}

			if ( "com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action) ) {
				String stateValue = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
				intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant. A missing extra makes valueOf
				// throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

				switch ( state ) {
				// Preparing shows the service's now-playing text and the pause button, and zeroes
				// the bar and the time label for the new track.
				case Preparing: {
					if ( audioService != null ) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlinking();
					if ( seekBar != null ) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				}

				case Stopped: {
					// Stopped zeroes the bar, shows the play button and ends any blink.
					resetSeekBar();
					updatePlayButtons(false);
					stopBlinking();

					// Do not clear the text when the current status already says "No track".
					boolean didntFinishCurrentPlaylist = statusText != null && !statusText.equals(getString(R.string.no_track));
					if ( didntFinishCurrentPlaylist ) {
						setTrackTitle("");
					}
					break;
				}

				case Playing: {
					// Playing reads duration and position again, and setupSeekBar restarts the
					// progress loop.
					restartProgressUpdates();
					setupSeekBar();
					updatePlayButtons(true);
					stopBlinking();
					break;
				}

				case Paused: {
					updatePlayButtons(false);
					startBlinking();
					break;
				}

				default:
					break;
				}

				// The rows are redrawn after every state change so each can show the new state.
				// recyclerView is set in onCreate and used here without a check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ( "com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action) ) {
				if ( seekBar != null ) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime( formatTime(position) );
					return;
				}
				startProgressUpdates();
				return;
			}

			if ( "com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				updateNowPlaying();
				String nowPlaying = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string. Nonempty text is blanked when the service
				// is stopped and the current status is something other than no_track. Example:
				// stopped after a track whose status is "Song", an incoming "Song" leaves the
				// title empty.
				if ( (nowPlaying == null) || (nowPlaying.length() == 0) ) {
					nowPlaying = getString(R.string.no_track);
				} else if ( (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && !statusText.equals( getString(R.string.no_track) ) ) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
				return;
			}

			if ( "com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action) ) {
				return;
			}

			if ( "com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action) ) {
				// Error text replaces the title; a missing message leaves the title as it is.
				String message = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
				if ( message != null ) {
					setTrackTitle(message);
				}
			}
		}
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Maps a RingtoneManager type to its display name. Any other value throws
		// IllegalArgumentException, so callers must pass one of the three RingtoneManager types.
		int resId;
		switch ( ringtoneType ) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	private void setCurrentTime(final String text) {
		// Looks the label up on first use; if the layout has no such view, the text is dropped.
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(final String text) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(final String text) {
		// Keep track of the current status text because it might be the current track or album name.
		statusText = text;

		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Saves the user's selected shuffle mode, and toasts any optional message.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
		// The local list is shuffled whenever SHUFFLE is chosen. The service's list is shuffled
		// only when there is no local list, or when hasSameOrder reports that its order differs
		// from the local list. SEQUENTIAL only sets the mode fields and reorders nothing here. The
		// choice is then stored under PLAYLIST_MODE.
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE && ( playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true ) ) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ( (toastMessage != null) && (toastMessage.length() > 0) ) {
			showToast(toastMessage);
		}
	}

	/**
	 * Saves the user's selected repeat mode, and toasts any optional message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
		// The service is told through setRepeatMode, while the local list's field is set directly.
		// The choice is stored under REPEAT_MODE, so getRepeatMode returns it on the next start.
		if ( audioService != null ) {
			audioService.setRepeatMode(mode);
		}
		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ( (toastMessage != null) && (toastMessage.length() > 0) ) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		// SHUFFLE keeps the current drawable in the active color. SEQUENTIAL and any other mode
		// reset the drawable and use the inactive color.
		ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( image != null ) {
			int color;
			switch ( mode ) {
			case SEQUENTIAL:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			case SHUFFLE:
				color = activeColor;
				break;

			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		// OFF uses the plain repeat drawable in the inactive color. ONE_TRACK switches to the
		// repeat-one drawable and ALL_TRACKS to the plain one, both ending in the active color.
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if ( image != null ) {
			int color;
			switch ( mode ) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void playTrack(final int index) {
		// Sets the local index first, then reads the item from the adapter, so recyclerView must
		// exist. Without an adapter item or a service nothing is sent, though the local index has
		// already moved. Otherwise the service gets this list with autoplay off, then a play
		// intent carrying the index.
		if ( playlist != null )
			playlist.setCurrentIndex( index );

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = ( adapter != null ? (AudioItem) adapter.getItem(index) : null );
		if ( item != null ) {
			if ( audioService != null ) {
				// Set the current playlist before starting the service so that it plays this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
				startService(intent);

				// Force the title view to be looked up again.
				trackTitleView = null;
				// If the service is not yet bound, the same intent binds it and onServiceConnected
				// then sets up the seek bar. Otherwise the bar is set up at once.
				if ( !serviceBound ) {
					serviceStarting = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					setupSeekBar();
				}
			}
		}
	}

	private void savePlaylist() {
		// The intent carries only the file name. The list itself goes to the manager through the
		// static setCurrentPlaylist before the service starts.
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.action.SAVE", null, this, Audio338548_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio338548_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// Gives the manager, through setCurrentPlaylist, a list built with the folder, source,
		// current modes and this class name. It also sends the resource array ids for files,
		// titles, descriptions and track types. The manager expands the list, saves it because of
		// SAVE_AFTER_EXPANDING and broadcasts PLAYLIST_EXPANDED or ERROR, while
		// updateRefreshAction shows the refresh spinner.
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio338548_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// This folder must match the one used in onCreate, so both paths open the same asset files.
		expander.folder = "Audio338548/playlist_711100_617121_338548";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio338548_PlaylistManager.setCurrentPlaylist( expander.build() );
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio338548_track_files);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio338548_track_titles);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio338548_track_descriptions);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio338548_track_types);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}

	/**
	 * The first call creates the adapter, and later calls give it the new list; it then scrolls to
	 * the saved listIndex. A pending refresh starts track 0 when the service is stopped, or paused
	 * on another list. While the playlist or the service is missing, the flag stays set for
	 * onServiceConnected.
	 */
	private void refreshList() {

		if ( recyclerView == null ) {
			return;
		} else if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio338548) );
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved list position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if ( prefs != null ) {
			int listIndex = prefs.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ( pendingRefresh ) {
			if ( playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) ) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Handles a click on the audio file list.
	 */
	@Override
	public final void onItemClick(final int position) {
		// Negative positions are ignored; any other position starts that track.
		if ( position < 0 )
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Dynamically creates the context menu (that is, when the user clicks and holds over a list item).
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the row position, which
		// onContextItemSelected reads back. Rows outside the list get no entries. The info entry
		// is added only for a non-null item, and the ringtone entry also needs isWifiOnlyDevice()
		// to return true.
		if ( (playlist == null) || !playlist.isValidIndex(position) ) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);

		if ( audioItem != null ) {
			menu.setHeaderTitle(audioItem.title);
			menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if ( ringtoneEnabled && isWifiOnlyDevice() ) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if ( notificationEnabled ) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if ( alarmEnabled ) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if ( shareEnabled ) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Called with the user selects a context menu item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the row position, and -1 goes to super. Groups 1 to 3 first need
		// write-settings permission and then storage permission, and both steps carry the group id
		// as the ringtone code. Groups 11 to 19 download, play, pause, stop, rewind or delete a
		// row.
		int menuIndex = item.getItemId();
		if ( menuIndex == -1 ) {
			return super.onContextItemSelected(item);
		}

		int menuId = item.getGroupId();

		switch ( menuId ) {
		case 6: {
			if ( playlist != null ) {

				// Both branches store the item and show the progress dialog; onPrepareDialog then
				// chooses the stream or the file path from the item type.
				AudioItem audioItem = playlist.getItem(menuIndex);
				if ( audioItem != null ) {
					boolean fetchAssetDetails = !audioItem.type.isLive();
					if ( fetchAssetDetails ) {
						// Get track info for local file.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					} else {
						// Get track info for online stream.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}

			return true;
		}

		case 1:
			if ( ringtoneEnabled ) {
				if ( canWriteSettings() ) {
					requestStoragePermissionThenSet(1, menuIndex);
				} else {
					requestWriteSettingsThenSet(1, menuIndex);
				}
			}
			return true;

		case 2:
			if ( notificationEnabled ) {
				if ( canWriteSettings() ) {
					requestStoragePermissionThenSet(2, menuIndex);
				} else {
					requestWriteSettingsThenSet(2, menuIndex);
				}
			}
			return true;

		case 3:
			if ( alarmEnabled ) {
				if ( canWriteSettings() ) {
					requestStoragePermissionThenSet(3, menuIndex);
				} else {
					requestWriteSettingsThenSet(3, menuIndex);
				}
			}
			return true;

		case 4:
			if ( shareEnabled ) {
				Intent intent = null;

				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(menuIndex);
					if ( audioItem != null ) {
						String trackDesc = describeTrack(audioItem);
						if ( trackDesc.length() == 0 ) {
							trackDesc = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if ( intent != null ) {
					startActivity(intent);
				}
			}
			return true;

		case 11: {
			// Download the track and play it when done.
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(menuIndex);
				// Only downloadable, non-live items are fetched. With a connected cache service
				// the download starts directly with its last flag true. Otherwise a DOWNLOAD
				// intent with AUTOPLAY true is sent to AudioCacheService.
				if ( (audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive() ) {
					if ( cacheService != null ) {
						cacheService.startDownload(audioItem.uri, false, true);
					} else {
						Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			return true;
		}

		case 12: {
			// Download the track in the background.
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(menuIndex);
				// Same as group 11, but with autoplay off.
				if ( (audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive() ) {
					if ( cacheService != null ) {
						cacheService.startDownload(audioItem.uri, false, false);
						return true;
					}
					Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			return true;
		}

		case 13: {
			// Cancelling needs a connected cache service; without one nothing happens.
			if ( playlist != null && cacheService != null ) {
				AudioItem audioItem = playlist.getItem(menuIndex);
				if ( audioItem != null ) {
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			return true;
		}

		case 14:
		case 15: {
			// Start playback of the selected track.
			playTrack(menuIndex);

			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}

		case 16: {
			if ( audioService != null && playlist != null ) {
				// Pause acts only when the row is the current item of the list the service holds.
				boolean isCurrentPlaylist = ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex(menuIndex) );
				if ( isCurrentPlaylist ) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			return true;
		}

		case 17: {
			if ( audioService != null && playlist != null ) {
				boolean isCurrentPlaylist = ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex(menuIndex) );
				if ( isCurrentPlaylist ) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			return true;
		}

		case 18: {
			if ( audioService != null && playlist != null ) {
				boolean changed = false;
				// For the service's current item this seeks to 0 and zeroes its cached size. For
				// any other row only the cached size is zeroed, which needs a cache service. The
				// list is redrawn after either case.
				boolean isCurrentPlaylist = ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex(menuIndex) );

				if ( isCurrentPlaylist ) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if ( cacheService != null ) {
						cacheService.setSize( playlist.getUri(menuIndex), 0 );
					}
					changed = true;

				} else if ( cacheService != null ) {
					cacheService.setSize( playlist.getUri(menuIndex), 0 );
					changed = true;
				}

				if ( changed ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		}

		case 19: {
			if ( playlist != null ) {
				// Deletes the cached copy directly, or through a DELETE intent when the cache
				// service is not connected.
				AudioItem audioItem = playlist.getItem(menuIndex);
				if ( audioItem != null ) {
					if ( cacheService != null ) {
						cacheService.deleteItem(audioItem.uri);
						return true;
					}
					Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
					startService(intent);
					return true;
				}
			}
			return true;
		}

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onPrepareDialog(final int dialogId, Dialog dialog) {
		// For the info dialog, each section is shown with its heading and divider only when its
		// text is nonempty. Nothing is filled unless showingTrackInfo is set and the view exists.
		super.onPrepareDialog(dialogId, dialog);

		switch ( dialogId ) {
		case DIALOG_TRACK_INFO: {

			if ( !showingTrackInfo || (trackInfoView == null) ) {
				break;
			}

			// Title
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if ( textView != null ) {
				// An empty title falls back to the track_has_no_title string.
				String text = ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) ? trackInfoTitle : getString(R.string.track_has_no_title);
				textView.setText(text);
			}

			// Artist
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
				if ( heading != null ) heading.setVisibility(View.VISIBLE);
				if ( line != null ) line.setVisibility(View.VISIBLE);

				if ( textView != null ) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}

			} else {
				if ( heading != null ) heading.setVisibility(View.GONE);
				if ( line != null ) line.setVisibility(View.GONE);
				if ( textView != null ) textView.setVisibility(View.GONE);
			}

			// Album
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
				if ( heading != null ) heading.setVisibility(View.VISIBLE);
				if ( line != null ) line.setVisibility(View.VISIBLE);

				if ( textView != null ) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}

			} else {
				if ( heading != null ) heading.setVisibility(View.GONE);
				if ( line != null ) line.setVisibility(View.GONE);
				if ( textView != null ) textView.setVisibility(View.GONE);
			}

			// Year
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
				if ( heading != null ) heading.setVisibility(View.VISIBLE);
				if ( line != null ) line.setVisibility(View.VISIBLE);

				if ( textView != null ) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}

			} else {
				if ( heading != null ) heading.setVisibility(View.GONE);
				if ( line != null ) line.setVisibility(View.GONE);
				if ( textView != null ) textView.setVisibility(View.GONE);
			}

			// Shoutcast
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
				if ( heading != null ) heading.setVisibility(View.VISIBLE);
				if ( line != null ) line.setVisibility(View.VISIBLE);

				if ( textView != null ) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}

			} else {
				if ( heading != null ) heading.setVisibility(View.GONE);
				if ( line != null ) line.setVisibility(View.GONE);
				if ( textView != null ) textView.setVisibility(View.GONE);
			}

			// Description
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
				if ( heading != null ) heading.setVisibility(View.VISIBLE);
				if ( line != null ) line.setVisibility(View.VISIBLE);

				if ( textView != null ) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Restores scroll position after screen rotation.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if ( scrollView != null ) {
						// The scroll is posted so it runs after the text has been laid out.
						// trackInfoScrollY is 0 for a new dialog and the saved offset after
						// recreation.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}

			} else {
				if ( heading != null ) heading.setVisibility(View.GONE);
				if ( line != null ) line.setVisibility(View.GONE);
				if ( textView != null ) textView.setVisibility(View.GONE);
			}

			break;
		}

		case DIALOG_GETTING_TRACK_INFO: {

			// Preparing the progress dialog starts the fetch for trackInfoItem, which may have
			// been restored from saved state.
			final AudioItem audioItem = trackInfoItem;
			// With no item to describe, for example after state loss, the progress dialog removes
			// itself on the next loop and the user is told.
			if ( audioItem == null ) {
				if ( handler != null ) {
					handler.post(new TrackInfoErrorRunnable(this));
				}

				break;
			}

			if ( audioItem.type.isLive() ) {
				// Metadata is fetched only when the uri differs from lastBadHtml. A matching uri
				// shows the dialog at once with empty stream info.
				if ( isNewBadHtml(audioItem.uri) ) {
					trackInfoItem = audioItem;

					// Fetch stream metadata.
					MetadataTask.MetadataCallback callbacks = new ShoutcastMetadataCallback(this, audioItem);
					// The task is stored so the dialog's cancel listener and onDestroy can cancel
					// it.
					MetadataTask task = new MetadataTask(callbacks);
					trackInfoTask = task;
					task.execute(new String[]{audioItem.uri});

				} else {

					// Show the track info dialog right away.
					describeTrack(audioItem, TrackMetadata.empty());
				}

			} else {
				trackInfoItem = audioItem;
				TrackInfoCallback callbacks = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// An unreadable file gives no tags.
						final String title = info != null ? info.title : null;
						final String album = info != null ? info.album : null;
						final String artist = info != null ? info.artist : null;
						final String year = info != null ? info.year : null;
						trackInfoTask = null;
						trackInfoItem = null;
						if ( handler != null ) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									// A missing tag title falls back to the item title, and the
									// empty shoutcast string hides that section.
									trackInfoTitle = ( (title != null) && (title.length() > 0) ) ? title : audioItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				if ( audioItem.isAsset() ) {            // Internal file

					AssetInfoTask task = new AssetInfoTask(callbacks);
					trackInfoTask = task;
					try {
						String path = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are relative to the playlist folder when one is set.
						// Example: folder "F" and uri "a.mp3" open "F/a.mp3".
						if ( folder != null && !"".equals(folder) )
							path = folder + "/" + path;
						task.execute( new AssetFileDescriptor[]{getAssets().openFd(path)} );

					} catch (IOException e) {
						// If the asset cannot be opened, the fetch is dropped and the dialog opens
						// with empty metadata, showing only the title and description.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;

						if ( handler != null ) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									describeTrack(audioItem, TrackMetadata.empty());
								}
							});
						}
					}

				} else {

					// Any non-asset file is read from its uri.
					RemoteInfoTask task = new RemoteInfoTask(callbacks);
					trackInfoTask = task;
					task.execute(new String[]{audioItem.uri});
				}
			}

			break;
		}

		default:
			break;
		}
	}

	/** Handles menu item selection. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Items not handled here go to super. The shuffle cases also leave handled false, so super
		// sees them after the mode is set.
		boolean handled = false;

		switch ( item.getItemId() ) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh: {
			// Position and state are saved before the list is rebuilt.
			savePlaybackState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share: {
			String playString = "";
			// With a track loaded in the service, its now-playing text and remote uri are shared.
			// Otherwise the selected playlist item is described.
			if ( (audioService != null) && (audioService.hasTrack()) ) {
				String playingText = audioService.getNowPlayingText();
				if ( (playingText != null) && (playingText.length() > 0) && (!playingText.equals(getString(R.string.no_track))) ) {
					playString = getString(R.string.listening_to, playingText);
				}

				AudioItem background = audioService.getCurrentItem();
				if ( (background != null) && (background.isRemote()) ) {
					if ( playString.length() > 0 ) {
						playString += " ";
					}
					playString += background.uri;
				}

			} else if (( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) ) {
				AudioItem audioItem = playlist.getCurrentItem();
				String trackDesc = describeTrack(audioItem);
				playString = trackDesc;
			}

			// With nothing to describe, the app name is shared instead.
			if ( playString.length() == 0 ) {
				playString = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, playString);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		default:
			break;
		}

		if ( !handled ) {
			if ( super.onOptionsItemSelected(item) ) {
				return true;
			}
			return false;
		}

		return true;
	}

	private void setupSeekBar() {

		// The bar is looked up again on each call and enabled only while the service holds this
		// playlist. Its max is the track duration and its progress the position, and a position of
		// -1 shows as 0:00. A playing track restarts the progress loop.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if ( seekBar != null ) {
			if ( (audioService != null) && isPlayingPlaylist() ) {
				seekBar.setEnabled(true);

				if ( audioService.hasTrack() ) {

					seekBar.setMax( audioService.getDuration() );

					// The title is set from the service only when the view has not been looked up
					// yet, so a title already on screen is kept.
					if ( trackTitleView == null ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}

					int currentTime = audioService.getPosition();
					String currentTimeStr;
					if ( currentTime != -1 ) {
						seekBar.setProgress(currentTime);
						currentTimeStr = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						currentTimeStr = "0:00";
					}
					setCurrentTime(currentTimeStr);

					int totalTime = audioService.getDuration();
					String totalTimeStr = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
					setTotalTime(totalTimeStr);

					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressRunnable, PROGRESS_TICK_MILLISECS);
					}

				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						// no-op
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						// no-op
					}
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, 
							boolean fromUser) {
						// Only user drags seek, and only while the service holds this list.
						// Programmatic setProgress calls arrive with fromUser false and are
						// ignored.
						if ( fromUser && (audioService != null) ) {
							if ( isPlayingPlaylist() ) {
								audioService.seekTo(progress);
							}
							setCurrentTime( formatTime(progress) );
						}
					}
				});

				updatePlayButtons( audioService.isPlaying() );

			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void resetSeekBar() {
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if ( seekBar != null ) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if ( blinkTimer != null ) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Stopping needs the time view, because the view is made visible again in case the timer
		// left it hidden.
		if ( blinkTimer != null && currentTimeView != null ) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingPlaylist() {
		// Tells whether the service holds this playlist, not whether audio is playing; both must
		// exist.
		return (( audioService != null && playlist != null )
				&& ( playlist.isSameAs( audioService.getPlaylist() ) )
				);
	}

	@Override
	public void onClick(View view) {

		if ( view == null ) return;

		int viewId = view.getId();
		// Play hands the service this list and starts at its current index.
		if ( viewId == R.id.play ) {

			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}

		} else if ( viewId == R.id.pause ) {
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if ( viewId == R.id.stop ) {
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if ( viewId == R.id.prev ) {
			// With the service on another list, prev and next only move the selection in the local
			// list and redraw it.
			if ( isPlayingPlaylist() ) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);

			} else if ( playlist != null ) {

				// Update the currently selected item on the list.
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio338548.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if ( viewId == R.id.next ) {
			if ( isPlayingPlaylist() ) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);

			} else if ( playlist != null ) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio338548.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if ( viewId == R.id.indicator_shuffle ) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if ( viewId == R.id.indicator_repeat ) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
			// each step.
			switch ( repeatMode ) {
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
	public void onCreate(Bundle savedInstanceState) {
		// The control bar stub must be inflated before its buttons are looked up and wired to
		// onClick.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio338548_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			// If inflation gives no view, the stub is hidden.
			if ( stub.inflate() == null ) {
				stub.setVisibility(View.GONE);
			}
		}

		if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if ( prevButton != null ) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if ( nextButton != null ) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null ) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if ( repeatButton != null ) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Later methods use recyclerView without a null check, so this lookup must find the view.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( appNameId == -1 ) {
			appNameId = AppUtils.getAppIndex(this);
		}

		// True if the track info dialog was showing or being prepared.
		boolean trackInfoPending;
		if ( savedInstanceState != null ) {
			// A saved trackInfoItem means a fetch was running, so the track info counts as pending
			// even if its dialog was not showing.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if ( trackInfoItem != null ) {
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
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		pendingRefresh = false;

		// Unless the manager is already loading or expanding (its broadcast then delivers the list),
		// an expandable list is loaded from file (expanded later if needed). A fixed list is built
		// straight from resources.
		if ( !Audio338548_PlaylistManager.isLoading(this) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio338548_track_types, R.array.Audio338548_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// Passes 86400000L as the maximum age, or 0 when a track info dialog was showing
				// or pending.
				loadPlaylist( (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L );
			} else {
				// A fixed list is built from the four resource arrays, under the same asset folder
				// that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio338548/playlist_711100_617121_338548";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio338548_track_files, R.array.Audio338548_track_titles,
						R.array.Audio338548_track_descriptions, R.array.Audio338548_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			if ( savedInstanceState == null ) {
				// On a first creation during a running load, both flags are recomputed; a restored
				// instance keeps its saved values.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio338548_track_types, R.array.Audio338548_track_files);
			}
			// An expansion that is already running shows the refresh spinner.
			if ( Audio338548_PlaylistManager.isExpanding(this) ) {
				updateRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( defaultDisplay != null ) {
			displayRotation = defaultDisplay.getRotation();
		}

		// White means no swatch yet, so theme colors are used until onToolbarSwatchReady passes
		// real ones.
		applyThemeColors(Color.WHITE);
	}

	/**
	 * The info dialog inflates trackInfoView for onPrepareDialog to fill, and its done button and
	 * cancel clear showingTrackInfo. Cancelling the progress dialog cancels a running task and
	 * removes the dialog, so the next showDialog creates and prepares a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch ( id ) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this).setTitle(R.string.Audio338548_activity_title).setView(trackInfoView).setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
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
		}

		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage( getString(R.string.getting_track_info) );
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if ( trackInfoTask != null ) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;

						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		}

		default: {
			return super.onCreateDialog(id);
		}
		}
	}

	/**
	 * When enabled, the share item is pinned to the action bar. The refresh item stays only when
	 * needRefreshAction is set, and an expansion that started before the menu existed is shown now
	 * through updateRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if ( shareMenuEnabled ) {
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( item != null ) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if ( needRefreshAction ) {
			refreshItem = menu.findItem(R.id.refresh);
			if ( startProgressWhenReady ) {
				updateRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the submenu entries for the current modes; any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS ticks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if ( menuItem != null ) {
			SubMenu shuffleMenu = menuItem.getSubMenu();
			if ( shuffleMenu != null ) {
				int shuffleItemId = ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem mi = shuffleMenu.findItem(shuffleItemId);
				if ( mi != null ) {
					mi.setChecked(true);
				}
			}        	
		}        

		menuItem = menu.findItem(R.id.repeat_mode);
		if ( menuItem != null ) {
			SubMenu repeatMenu = menuItem.getSubMenu();
			if ( repeatMenu != null ) {

				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch ( repeatMode ) {
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem mi = repeatMenu.findItem(repeatItemId);
				if ( mi != null ) {
					mi.setChecked(true);
				}
			}        	
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * API 23 and later ask Settings.System.canWrite; earlier versions return true.
	 */
	protected boolean canWriteSettings() {
		if ( Build.VERSION.SDK_INT >= 23 ) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	protected boolean isWifiOnlyDevice() {

		// Returns true when there is no telephony service, or when the phone type is anything
		// other than PHONE_TYPE_NONE.
		TelephonyManager systemService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean isWifiOnly = ( (systemService == null) || (systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) );
		return isWifiOnly;
	}

	private void updateRefreshAction() {
		// Expands the refresh item's action view when the item exists; otherwise records the
		// request so onCreateOptionsMenu expands it.
		if ( refreshItem != null ) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {

		// Collapses the action view if present and drops any deferred request.
		if ( refreshItem != null ) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A parked request continues only if settings can now be written and both parked values
		// are set; otherwise it is dropped.
		if ( requestCode == WRITE_SETTINGS ) {
			if ( canWriteSettings() ) {
				if ( pendingRingtoneType != -1 && pendingTrackIndex != -1 ) {
					requestStoragePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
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
	protected void onDestroy() {
		// Any running info task is cancelled, and the item and service references are cleared.
		super.onDestroy();
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onPause() {
		// Saving here keeps the list position and playback state current whenever the screen
		// leaves the foreground.
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone codes used by requestStoragePermissionThenSet, and
		// a grant sets the sound for the parked track. The parked request is cleared after every
		// result, including other request codes.
		switch ( requestCode ) {
		case 1:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed lists react here. EXPANDED expands again, and SAVED reloads with the
		// same maximum age as onCreate; any other status leaves the list as it is.
		if ( playlistExpandable ) {
			AdManager.refresh();
			PlaylistStatus status = Audio338548_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist(86400000L);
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys mirror the reads in onCreate. The scroll offset is read from the dialog only while
		// it is showing; otherwise it is not saved and is restored as 0.
		super.onSaveInstanceState(outState);
		if ( trackInfoItem != null ) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read on each start, so a changed preference applies after returning to the screen.
		streamType = PodcastPreferences.getPlayerType(this);

		// serviceStarting stops a second bind while the first is still connecting; onStop resets
		// both flags after unbinding.
		if ( !serviceBound && !serviceStarting ) {
			serviceStarting = true;
			Intent intent = new Intent("com.brametia.scaryringtonestodays.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when none exists, matching its
		// unregistration in onStop.
		if ( audioReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
			filter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
			filter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
			filter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null ) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if ( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio338548.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// If the service is not connected yet, the bar is disabled here; onServiceConnected sets
		// it up again.
		setupSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable lists are saved on stop unless a save or expansion is running, for the next start.
		if ( playlistExpandable && !Audio338548_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylist();
		}
		// Teardown mirrors onStart: the cache pass is cancelled, the service unbound and the three
		// receivers unregistered. Blinking stops with the time left visible, and cached views are
		// dropped so they are looked up again.
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if ( serviceBound ) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if ( audioReceiver != null ) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if ( blinkTimer != null ) {
			blinkTimer.stop();
			if ( currentTimeView != null ) currentTimeView.setVisibility(View.VISIBLE);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color and leaves the control bar background unchanged; the text color
		// is applied either way.
		if ( color != -1 ) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if ( layout != null ) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio338548_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
		return parentClasses;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
}

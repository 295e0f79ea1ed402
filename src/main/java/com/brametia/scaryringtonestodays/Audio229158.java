/*
 * An activity that lists the audio tracks of one playlist, drives a bound playback service, and
 * lets the user set a track as ringtone, notification or alarm sound. The playlist is built at
 * once from resource arrays, or requested from Audio229158_PlaylistManager, whose load, expand and
 * save results come back as broadcasts to PlaylistManagerReceiver. Each new playlist goes into
 * currentPlaylist, is synced into audioService and is handed to the list adapter. onStart binds
 * the service and registers three receivers, and onStop undoes all of it. Setting a sound runs
 * through a write-settings grant, then a storage grant, carried by pendingRequestCode and
 * pendingTrackIndex.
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

public class Audio229158 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one checker. isParentReachable asks it about
	 * this activity with the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Set in onServiceConnected and cleared in onDestroy. It stays null until the bind completes,
	 * so each use checks for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause. While it is true,
	 * onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean isRetaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean refreshProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;
	
	/**
	 * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission step is in progress,
	 * and -1 when none is. It is also the request code for the storage permission, and it is
	 * always reset to -1 together with pendingTrackIndex.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private int toolbarSwatch;
	/**
	 * bindRequested stops onStart from binding twice before the connection arrives. connected
	 * tells onStop whether there is a binding to undo. onStop clears both.
	 */
	private boolean bindRequested = false;
	private boolean connected = false;
	private Playlist currentPlaylist;
	/**
	 * True only when the activity starts without saved state. Whichever of onServiceConnected and
	 * updateList first sees both a playlist and the service uses it up.
	 */
	private boolean pendingAutoplay;

	private PlayerType streamType = PlayerType.STREAM;
	
	private boolean playlistExpandable;

	/**
	 * True while the track details dialog (id 2) is meant to be visible. It is saved so a restore
	 * forces a fresh playlist load in onCreate.
	 */
	boolean showingTrackInfo;
	private String statusText;
	
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView timeCurrentView;

	private int windowColor = -536870913;
	private int windowTextColor = -536870913;

	/**
	 * These flags gate the context menu entries and the matching cases in onContextItemSelected.
	 */
	private boolean ringtoneAction = true;
	private boolean notificationAction = true;
	private boolean alarmAction = true;

	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	int appIndex = -1;

	/**
	 * Display rotation captured in onCreate. onPause compares it with the current rotation to tell
	 * a rotation from leaving the screen.
	 */
	private int lastRotation = -1;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder and the service is taken from its serviceRef, so
			// the bound service must hand out that binder type.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			connected = true;
			if (currentPlaylist != null && audioService != null) {
				Playlist curPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, adopts this screen's playlist
				// without autoplay.
				if (curPlaylist == null || curPlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				else if (currentPlaylist.isSameAs(curPlaylist)) {
					currentPlaylist = curPlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(curPlaylist);
				}
				// Autoplay plays track 0 only if the service is stopped, or paused on another
				// playlist. In every other case the request is dropped, since the flag is cleared
				// either way.
				if (pendingAutoplay) {
					boolean fromSameFolder = currentPlaylist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
						|| (audioService.isPaused() && !fromSameFolder)) {
						playTrack(0);
					}
					pendingAutoplay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			connected = false;
		}
	};
	
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// On connect the cache service is asked to load its index file, Audio229158_cache.dat.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.requestLoad("Audio229158_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRequest = null;
		}
	};
	private boolean cacheBound;
	private PlaylistLoader cacheRequest;
	/**
	 * Each tick flips the visibility of the current-time text. blinkOn starts false, so the first
	 * tick hides the text and the second shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}});

	/**
	 * Copies the service position into the seek bar and time text, then reschedules itself every
	 * 1000 ms while the service is playing. It stops when playback stops or when seekBar is null.
	 * A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			
			if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
			
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private View trackInfoView;

	/**
	 * Builds the share text from the item's fields. The first and third parts both read
	 * item.artist, so title "Howl", artist "Wolf" and album "Night" give "Howl (Wolf, Night,
	 * Wolf)". A remote item gets a space and its uri appended. With no title the uri is used
	 * alone, and a null item gives an empty name inside listening_to.
	 */
	private String getListeningText(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String description = item.title;
			if (description != null && description.length() > 0) {
				CharSequence contributingArtists = item.artist;
				CharSequence album = item.album;
				CharSequence artist = item.artist;
				boolean haveContributingArtists = contributingArtists != null && contributingArtists.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				if (haveContributingArtists || haveAlbum || haveArtist) {
					description += " (";
					if (haveContributingArtists) {
						description += contributingArtists;
						if (haveAlbum)
							description += ", " + album;
						if (haveArtist)
							description += ", " + artist;
					}
					else if (haveAlbum) {
						description += album;
						if (haveArtist)
							description += ", " + artist;
					}
					else if (haveArtist)
						description += artist;
					description += ")";
				}
				if (item.isRemote())
					trackName = (description.length() > 0 ? description + " " : description) + item.uri;
				else
					trackName = description;
			}
			else {
				String pageUrl = item.uri;
				if (pageUrl != null && pageUrl.length() > 0)
					trackName = item.uri;
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Stores the pending action, then either acts at once when storage writing is already granted,
	 * or asks for it. The request code equals type, so onRequestPermissionsResult can map the
	 * answer back to 1, 2 or 3.
	 */
	private void setWithPermission(int type, int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(Audio229158.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio229158.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlg, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode still holds type here, so the system request
							// carries the same code as the direct path below.
							ActivityCompat.requestPermissions(Audio229158.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							// The negative button and any other button drop the pending action, so
							// a later grant does nothing.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types.
			// The pending pair is cleared after the synchronous attempt.
			switch (type) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
	   }
	}

	/**
	 * The playlist goes through the manager's static slot before the service starts, so SAVE finds
	 * it there. The file name picks the JSON file used by load and expand as well.
	 */
	private void savePlaylistState() {
		Intent saveIntent = new Intent("com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.action.SAVE", null, this, Audio229158_PlaylistManager.class);
		saveIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229158_playlist.json");
		Audio229158_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager service to read the saved playlist no older than maxAgeMillis. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void startLoadPlaylist(long maxAgeMillis) {
		Intent loadPlaylistIntent = new Intent("com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.action.LOAD", null, this, Audio229158_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229158_playlist.json");
		loadPlaylistIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * Hands the manager a playlist holding only folder, modes and class name, plus the ids of the
	 * four resource arrays it fills from. The manager saves after expanding. The refresh spinner
	 * starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void startExpandPlaylist() {
		Intent expandIntent = new Intent("com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio229158_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio229158/playlist_711100_617121_229158";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio229158_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229158_track_files);
		expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229158_track_titles);
		expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229158_track_descriptions);
		expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229158_track_types);
		expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229158_playlist.json");
		expandIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshProgress();
	}

	@Override
	public final void onItemClick(int position) {
		// Adapter positions below 0, such as a row no longer bound, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id names the action and the item id carries the row position.
	 * onContextItemSelected reads both back. The ringtone entry needs telephony, and the share
	 * entry stays hidden while shareAction is false.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAction && hasPhoneSupport())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAction)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAction)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAction)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio229158_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
	    return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Checks whether a parent screen can be reached, using the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * 50 is the request code used by requestWriteSettings. On return from the system settings
	 * screen the grant is checked again. If it was given and an action is pending, the flow moves
	 * on to the storage permission step. Otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else {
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
	public void onClick(View button) {
		if (button == null)
			return;

		int id = button.getId();
		// Play hands the whole playlist to the service and starts its current index, or index 0
		// when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 1;
	   			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				playIntent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
	   			startService(playIntent);
		   		getEventName();
		   		getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
	   			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	   			startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
	   			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	   			startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays this playlist, the step goes to the service. Otherwise only the
			// selection in the list moves.
			if (isPlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (currentPlaylist != null) {
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (currentPlaylist != null) {
				currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			String message;
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. setRepeatMode persists
			// the choice and shows the message.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			String message;
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				message = getString(R.string.repeating_current_song);
				setRepeatMode(repeatMode, message);
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				message = getString(R.string.repeating_all_songs);
				setRepeatMode(repeatMode, message);
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				message = getString(R.string.repeat_is_off);
				setRepeatMode(repeatMode, message);
				break;
			}
		}
		else {
			return;
		}
	}

	/**
	 * Runs only the action for the tapped row's group. It returns true for handled groups,
	 * including those whose flag is off, and passes unknown groups to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// menu.add puts the row position in the item id, so -1 marks an item that no row added.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId) {
		// Groups 1 to 3 first need the system write-settings grant. When that grant is missing,
		// requestWriteSettings stores the action and resumes it from onActivityResult.
		case 1: // set as ringtone
			if (ringtoneAction) {
				if (canWriteSettings())
					setWithPermission(1, position);
				else
					requestWriteSettings(1, position);
				return true;
			}
			break;
		case 2: // set as notification sound
			if (notificationAction) {
				if (canWriteSettings())
					setWithPermission(2, position);
				else
					requestWriteSettings(2, position);
				return true;
			}
			break;
		case 3: // set as alarm sound
			if (alarmAction) {
				if (canWriteSettings())
					setWithPermission(3, position);
				else
					requestWriteSettings(3, position);
				return true;
			}
			break;
		case 4: // share
			if (shareAction) {
				// Falls back to the app name when no listening text can be built.
				String listeningText = "";
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						listeningText = getListeningText(audioItem);
						if (listeningText.length() == 0)
							listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
						startActivity(emailIntent);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		// pendingItem is set before showDialog(3), because onPrepareDialog for id 3 reads it to
		// start the metadata fetch.
		case 6: // track info
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLive();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 11: // download and play
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(position);
				// Live streams and non-downloadable items are never downloaded. If the cache service
				// is not bound, the request goes out as a service intent instead of a direct call.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri, false, true);
					}
					else {
						Intent addItemIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						addItemIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
						addItemIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
						startService(addItemIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case 12: // download
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri, false, false);
					}
					else {
						Intent addItemIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						addItemIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
						addItemIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
						startService(addItemIntent);
					}
				}
			}
			break;
		case 13: // cancel download
			if (currentPlaylist != null && cacheService != null) {
				AudioItem audioItem = currentPlaylist.getItem(position);
				if (audioItem != null)
					cacheService.cancelDownload(audioItem.uri);
			}
			break;
		// Groups 14 and 15 both start playback of the tapped row.
		case 14:
		case 15: // play
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the tapped row is the service's current track in the same
		// playlist. Any other row does nothing.
		case 16: // pause
			if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist())) {
				if (currentPlaylist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17: // stop
			if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist())) {
				if (currentPlaylist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		// Rewinds the service only when this exact track is current in the same playlist. Resetting
		// the cached size to 0 also happens for other tracks if the cache service is bound. The
		// list is refreshed only when something changed.
		case 18: // play from beginning
			if (audioService != null && currentPlaylist != null) {
				boolean refresh = false;
				if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setSize(currentPlaylist.getUri(position), 0);
					refresh = true;
				}
				else if (cacheService != null) {
					cacheService.setSize(currentPlaylist.getUri(position), 0);
					refresh = true;
				}
				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Uses the bound cache service directly when available. Otherwise it sends a DELETE intent
		// with the item's uri.
		case 19: // delete downloaded file
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteItem(audioItem.uri);
					}
					else {
						Intent addItemIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						addItemIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
						startService(addItemIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Restores dialog and progress state, then picks how the playlist arrives. A non-expandable
	 * playlist is built synchronously from resource arrays. An expandable one is loaded through
	 * the manager service, unless a load or expand from an earlier instance is still running, in
	 * which case its broadcast is awaited.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio229158_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appIndex == -1)
			appIndex = AppUtils.getAppIndex(this);
		boolean gettingItemInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingItemInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// A restore never autoplays, so a rotation does not restart track 0.
		pendingAutoplay = savedInstanceState == null;
		
		boolean loading = Audio229158_PlaylistManager.isLoadingOrExpanding(this);
		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio229158_track_types, R.array.Audio229158_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It drops to 0 when the track
				// details dialog or a pending details fetch is being restored.
				long maxAge = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || gettingItemInfo)
					maxAge = 0;
				startLoadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio229158/playlist_711100_617121_229158";
				expander = expander.withResources(this, R.array.Audio229158_track_files, R.array.Audio229158_track_titles, R.array.Audio229158_track_descriptions, R.array.Audio229158_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				currentPlaylist = expander.build();
				updateList();
			}
		}
		else {
			// A load is already running, so only the flags are recomputed, and only on a fresh
			// start because a restore already restored them. The spinner is resumed if an expand
			// is in progress.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio229158_track_types, R.array.Audio229158_track_files);
			if(Audio229158_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Stores the rotation that onPause compares against.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			lastRotation = display.getRotation();
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sourceFolder is computed before currentPlaylist is replaced, since it compares
				// the service playlist with the old one. It is true when the service has no
				// playlist or plays that old one, and it can only be true when audioService was
				// non-null.
				boolean sourceFolder = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					sourceFolder = audioPlaylist == null || audioPlaylist.isSameAs(currentPlaylist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio229158_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					// The stored repeat and shuffle choices override whatever the loaded playlist
					// carried.
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					updateList();
					savePlaylistState();
					if (sourceFolder) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from resources through the manager.
				startExpandPlaylist();
			}
			else if ("com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sourceFolder = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					sourceFolder = audioPlaylist == null || audioPlaylist.isSameAs(currentPlaylist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio229158_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					updateList();
					if (sourceFolder) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 1;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Load and save errors leave the screen unchanged. Only an expand error stops the
				// spinner it started.
				String statusStr = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					}
				}
			}
		}
	}

	// Hands the playlist to the audio service, keeping its current track when it plays the same playlist
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// Only when the service holds a playlist not equal to this one does the current track
				// need carrying over. If the two have different ids, the service playlist
				// is left alone and this method returns before replacing it.
				if (!audioPlaylist.equals(currentPlaylist)) {
					if (!audioPlaylist.isSameAs(playlist))
						return;
					// The service's own index is trusted only while the item at that index is
					// still the item the service is playing. Otherwise the playing item is looked
					// up in the new playlist, first as an item and then by its uri. That way a
					// reloaded or reordered list still points at the playing track.
					int cacheRequestPosition = audioPlaylist.getCurrentIndex();
					if (cacheRequestPosition == -1 || !AudioItem.areSame(audioPlaylist.getItem(cacheRequestPosition), audioService.getCurrentItem())) {
						AudioItem selectedAudioItem = audioService.getCurrentItem();
						cacheRequestPosition = -1;
						if (selectedAudioItem != null) {
							cacheRequestPosition = playlist.indexOf(selectedAudioItem);
							if (cacheRequestPosition == -1) {
								String url = selectedAudioItem.uri;
								cacheRequestPosition = playlist.indexOfUri(url);
							}
						}
					}
					if (playlist.isValidIndex(cacheRequestPosition))
						playlist.setCurrentIndex(cacheRequestPosition);
				}
				// Playback state is copied from the service so that a playlist swapped in during
				// playback carries the state the service is in.
				playlist.playbackState = audioService.getState();
			}
			// When the service has no playlist at all, it receives this one as is, with no index
			// carried over.
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
		}
	}

	private static String getEventName() {
		// Always yields "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected void onToolbarSwatchReady(int activityPrimaryDarkColor, int activityColorAccent) {
		// -1 means no colour was found, so the earlier swatch is kept.
		if (activityPrimaryDarkColor != -1)
			toolbarSwatch = activityPrimaryDarkColor;
	}

	private boolean isPlayingPlaylist() {
		// True only when the service's playlist is the same playlist as the one shown. Both must
		// be non-null.
		return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * If the menu is not built yet, the request is stored in refreshProgress and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshProgress = false;
		}
		else
			refreshProgress = true;
	}

	private void stopRefreshProgress() {
		if(refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		refreshProgress = false;
	}

	/**
	 * Stores the first fully visible row under "listIndex" in this activity's private preferences.
	 * When no row is fully visible, -1 becomes 0. commit writes synchronously, so the value is in
	 * place before updateList reads it back.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", position);
					e.commit();
				}
			}
		}
	}

	/**
	 * The adapter is created once, with this activity as context, click listener and context-menu
	 * listener. Later calls only swap its playlist. The saved scroll position is then restored.
	 */
	private void updateList() {
		if (recyclerView == null)
			return;
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(
				this,
				this,
				this,
				currentPlaylist,
				R.layout.audio_list_row_audio229158);
			recyclerView.setAdapter(adapter);
		}
		else {
			((PlaylistAdapter)adapter).setPlaylist(currentPlaylist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	
		// This is the second place autoplay can fire, for when the playlist arrives after the
		// service connected. It does not interrupt a paused track from the same playlist, and it
		// never interrupts something that is playing.
		if (pendingAutoplay && currentPlaylist != null && audioService != null) {
			boolean fromSameFolder = currentPlaylist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()
				|| (audioService.isPaused() && !fromSameFolder)) {
				playTrack(0);
			}
			pendingAutoplay = false;
		}
	}

	/**
	 * Returns SEQUENTIAL on every call, because the local starts non-null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (currentPlaylist != null)
				shuffleMode = currentPlaylist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Reads REPEAT_MODE from the shared soundboard preferences, defaulting to "OFF". A stored
	 * "ONE_TRACK" gives ONE_TRACK. The playlist and service fall back only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (currentPlaylist != null)
				repeatMode = currentPlaylist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if (!"com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action))
				return;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private CacheSyncTask syncTask;

	/**
	 * Reconciles cache records with the playlist off the main thread. Downloaded items whose file
	 * is missing are marked not downloaded, queued items start downloading when allowed, and stale
	 * PLAYING or STREAMING marks are cleared. The service's current row gets its live state. The
	 * result says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (currentPlaylist != null && cacheService != null) {
				boolean fileExists;
				String url;
				CacheItem cacheItem = null;
				// When the cache is unavailable, fileExists stays false, so every downloaded
				// record is reset to not downloaded.
				boolean checkFileExists = NetworkState.isCacheAvailable();
				boolean updateCacheFromQueue = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean playingPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, comparing against AudioItem.empty()
					// keeps every row from matching as the playing item.
					AudioItem playingItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					int i = 0;
					// isCancelled is checked each row, so onStop's cancel ends the loop early.
					for (; i < count && !isCancelled(); i++) {
						AudioItem itemI = currentPlaylist.getItem(i);
						if (itemI != null) {
							url = itemI.uri;
							boolean itemIsPlayingItem = itemI.isSameAs(playingItem);
							if (cacheService.hasItem(url)) {
								cacheItem = cacheService.getItem(url);
								if (cacheItem.downloaded) {
									fileExists = false;
									if (checkFileExists)
										fileExists = cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
									if (!fileExists) {
										cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued item starts downloading only if downloads are allowed
								// and the item is downloadable and not live.
								if (updateCacheFromQueue && state == CacheItem.CacheState.QUEUED) {
									if (itemI.isDownloadable() && !itemI.type.isLive())
										cacheService.startDownload(itemI.uri, false, false);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark survives only on the row the
									// service is actually playing from this playlist.
									if (!playingPlaylist || !itemIsPlayingItem) {
										cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The playing row is marked STREAMING or PLAYING while playing, or
							// PAUSED while paused. A stopped service leaves it as it was.
							if (playingPlaylist && itemIsPlayingItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else
										cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (audioService.isPaused()) {
									cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem itemI = currentPlaylist.getItem(i);
						if (itemI != null) {
							url = itemI.uri;
							if (cacheService.hasItem(url)) {
								cacheItem = cacheService.getItem(url);
								if (cacheItem.downloaded) {
									fileExists = false;
									if (checkFileExists)
										fileExists = cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
									if (!fileExists) {
										cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task leaves the list alone, and an unchanged cache needs no redraw.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private boolean canWriteSettings() {
		// From API 23 on, writing system settings needs a separate user grant. Older versions
		// always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Stores the pending action, then offers the system write-settings screen for this package.
	 * The result returns to onActivityResult with request code 50.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dlg, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
					startActivityForResult(intent, 50);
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
			public final void onCancel(DialogInterface dlg) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Dismissing the dialog without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.confirm_ok_button, clickListener)
			.setNegativeButton(R.string.confirm_cancel_button, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * A device with no telephony manager counts as having phone support. Only an explicit
	 * PHONE_TYPE_NONE makes this false.
	 */
	private boolean hasPhoneSupport() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Id 2 is the track details dialog. Its view is kept in trackInfoView so onPrepareDialog can
	 * fill it and onSaveInstanceState can read its scroll. Id 3 is the progress dialog shown while
	 * details are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.Audio229158_activity_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlg, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}
				})
				.create();
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dlg) {
					// Cancelling the progress dialog also cancels the fetch and discards the
					// dialog, so the next showDialog(3) builds it anew.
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
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// While showShareMenu is false the share item is removed. When it is true, the item is
		// shown on the bar with the share icon.
		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item exists only when needRefresh is set. Keeping refreshItem lets a
		// deferred spinner request start now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshProgress) {
				startRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Playback is stopped unless the activity is being recreated for a configuration change. A
	 * running details fetch is cancelled.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (audioService != null) {
			if (!isRetaining && audioService.isPlaying()) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	   			startService(stopIntent);
			}
		}
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		boolean handled = false;
		switch(item.getItemId()) {
		// The scroll position is saved before re-expanding, so updateList scrolls back to it when
		// the new playlist arrives.
		case R.id.refresh:
			saveScrollPosition();
			startExpandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// The repeat items act only when a playlist exists. Otherwise they fall through to the
		// superclass.
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		// Prefers the service's now-playing text, skipping the no_track placeholder, and appends
		// the uri for a remote item. Without a track it uses the playlist's current item, and as a
		// last resort the app name.
		case R.id.share:
			String listeningText = "";
			if (audioService != null && audioService.hasTrack()) {
				String programTitle = audioService.getNowPlayingText();
				if (programTitle != null && programTitle.length() > 0 && !programTitle.equals(getString(R.string.no_track))) {
					listeningText = getString(R.string.listening_to, programTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					String url = audioItem.uri;
					if (listeningText.length() > 0)
						listeningText += " ";
					listeningText += url;
				}
			}
			else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				AudioItem audioItem = currentPlaylist.getCurrentItem();
				listeningText = getListeningText(audioItem);
			}
			if (listeningText.length() == 0)
				listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
			startActivity(emailIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		   		startService(stopIntent);
			}
			handled = true;
			break;
		// Always answers with the no_current_track message.
		case R.id.goto_current_track:
			Toast.makeText(Audio229158.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		if (handled)
			return true;
		if (super.onOptionsItemSelected(item))
			return true;
		return false;
	}

	/**
	 * Example: onCreate saw rotation 0. If the user rotates to 1, the rotations differ and
	 * playback continues into the new instance, which records rotation 1. Leaving the screen
	 * without rotating stops playback. The scroll position is then saved and isRetaining is
	 * cleared.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (audioService != null) {
			if (audioService.isPlaying()) {
				// stop playback unless the activity is only being rotated
				Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				if(display != null) {
					int currentRotation = display.getRotation();
					if (lastRotation == currentRotation) {
						Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
			}
		}
		saveScrollPosition();
		isRetaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream info, description) shows its heading, rule and
		// text only when its value is non-empty. Otherwise all three are GONE.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll is posted so it runs after the dialog's layout gives the
							// scroll view its size.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = pendingItem;
			// With no item to fetch, the dialog removal and error toast are posted so they run
			// after this preparation returns.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio229158.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}});
				}
			}
			else {
				if (item.type.isLive()) {
					// A stream whose uri equals the stored lastBadHtml skips the network fetch and
					// shows empty info.
					if (isDifferentFromLastBad(item.uri)) {
						pendingItem = item;
						MetadataTask.MetadataCallback metadataFetchCallback = new MetadataTask.MetadataCallback() {
							@Override
							public final void onMetadata(TrackMetadata shoutcastInfo) {
								showTrackInfo(item, shoutcastInfo);
							}
	
							@Override
							public final void onError(String errorHtml, int error) {
								// Only error codes -3 and -1 store the error text in lastBadHtml.
								// Any error still shows the dialog, with empty stream info.
								if (error == -3 || error == -1) {
									lastBadHtml = errorHtml;
								}
								showTrackInfo(item, TrackMetadata.empty());
							}
						};
						trackInfoTask = new MetadataTask(metadataFetchCallback);
						trackInfoTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					pendingItem = item;
					// Non-live items show title and description, plus artist, album and year when
					// the fetch returns info. A null result leaves those three empty, so their
					// sections are hidden.
					final TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo trackInfo) {
							removeDialog(3);
							pendingItem = null;
							trackTitle = item.title;
							if (trackInfo != null) {
								trackArtist = trackInfo.artist;
								trackAlbum = trackInfo.album;
								trackYear = trackInfo.year;
							}
							else {
								trackArtist = "";
								trackAlbum = "";
								trackYear = "";
							}
							trackShoutcast = "";
							trackDescription = item.description;
							trackScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(2);
						}
					};
					// Asset tracks are read from the playlist folder inside the APK assets, for
					// example folder "sfx" and uri "a.mp3" give "sfx/a.mp3". If opening fails, the
					// details dialog is still shown, with title and description only.
					if (item.isAsset()) {
						trackInfoTask = new AssetInfoTask(trackInfoCallback);
						try {
							String assetFilename = item.uri;
							String folderName = currentPlaylist != null ? currentPlaylist.folder : null;
							if (folderName != null && !"".equals(folderName))
								assetFilename = folderName + "/" + assetFilename;
							trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										pendingItem = null;
										trackInfoTask = null;
										trackTitle = item.title;
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = item.description;
										trackScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
								}});
							}
						}
					}
					else {
						// Other non-asset items are looked up by their uri.
						trackInfoTask = new RemoteInfoTask(trackInfoCallback);
						trackInfoTask.execute(new String[]{item.uri});
					}
				}
			}
		}
	}

	/**
	 * Checks the repeat submenu entry that matches the stored mode. OFF is used for any mode other
	 * than ONE_TRACK and ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu sub = repeatItem.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = sub.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setWithPermission. Only the first result is checked, since one
	 * permission is requested. The pending pair is cleared for every code, including codes passed
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When returning to the screen, the manager's status decides what runs: EXPANDED expands
	 * again, and SAVED loads with a one-day age limit. Any other status starts nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio229158_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startExpandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				startLoadPlaylist(maxAge);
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
		// Marks that the activity is being recreated, so onDestroy keeps playback going.
		isRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Each key written here is read back in onCreate. The details scroll is read live from the
	 * view when the dialog is open. Otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the soundboard service with player type 1 unless a bind is already in progress, then
	 * registers each receiver once. A null field means that receiver is not registered.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(Audio229158.this);
		if (!connected && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START", null, this, SoundboardService.class);
	   		intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
	   		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, audioFilter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistReceiverFilter = new IntentFilter("com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistReceiverFilter.addAction("com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistReceiverFilter.addAction("com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistReceiverFilter.addAction("com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistReceiverFilter.addAction("com.brametia.scaryringtonestodays.Audio229158.PlaylistManager.broadcast.ERROR");
			playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistReceiverFilter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
			
		// The playlist is saved only when the manager is not already saving or expanding it.
		if(playlistExpandable && !Audio229158_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistState();

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Only an active binding is undone, and both flags are reset so the next onStart binds
		// again.
		if (connected) {
			unbindService(serviceConnection);
			connected = false;
			bindRequested = false;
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
		// Cached views are dropped, so setStatusText and the progress updater look them up again
		// or skip them.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's playlist. Other
			// players' updates must not redraw this list.
			if(!isPlayingPlaylist()) {
				return;
			}

			// A state change redraws every row, so the play marks follow the service.
			if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
				int playerType = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
				// The broadcast position feeds the seek bar and time text directly, with no call
				// to the service.
				if (seekBar != null) {
					int seekSecond = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekSecond);
					setCurrentTimeText(TimeFormatter.format(seekSecond));
				}
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not live, and, for a ringtone, the device has telephony. Only then does
	 * SetRingtoneService receive the item, the playlist folder and the type. Each failed check
	 * shows its own message.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (currentPlaylist != null) {
				audioItem = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.type.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					else {
						if (!hasPhoneSupport() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							setRingtoneIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels and throws for any other value. Callers here
	 * pass only those three.
	 */
	private String getTypeLabel(int type) {
		int resID = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resID = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resID = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resID = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resID);
	}

	/**
	 * The playlist index moves even when playback cannot start. The item comes from the adapter,
	 * so with no adapter or no service nothing plays. When the service is not connected, the play
	 * intent is also used to bind.
	 */
	private void playTrack(int i) {
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(i);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(i) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
   			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", i);
   			startService(playIntent);
   			
   			trackTitleView = null;
			if (!connected) {
				bindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Written by the metadata error callback and read when deciding whether to fetch. volatile
	 * makes a write from one thread visible to the others.
	 */
	volatile String lastBadHtml;
	private TextView trackTitleView;
	/**
	 * The item whose details are being fetched. It is saved as a parcelable so a restored activity
	 * knows a fetch was running.
	 */
	AudioItem pendingItem;
	/**
	 * These fields hold what dialog 2 shows. They are written by the fetch callbacks and saved
	 * across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackScrollY;
	TrackInfoTask trackInfoTask;

	/**
	 * The callback may arrive off the main thread, so all field and dialog updates are posted to
	 * the handler. TrackMetadata.empty() is compared by identity to choose the bare title.
	 */
	private void showTrackInfo(final AudioItem item, TrackMetadata shoutcast) {
		trackInfoTask = null;
		pendingItem = null;
		if(handler != null) {
			final TrackMetadata si = shoutcast;
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String endlSeparator = System.getProperty("line.separator");
					if (si != null && (si != TrackMetadata.empty())) {
						TrackMetadata info = si;
						// A stream's song title goes under the item title after a blank line. An
						// empty song title leaves the item title alone.
						trackTitle = info.getSongTitle().length() > 0 ? item.title + endlSeparator + endlSeparator + info.getSongTitle() : item.title;
						// A status of 0 reads as offline, and any other value as online. Listener
						// counts and bitrate follow, one per line.
						StringBuilder summaryBuilder = new StringBuilder(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						summaryBuilder.append(endlSeparator);
						summaryBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						summaryBuilder.append(endlSeparator);
						summaryBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						summaryBuilder.append(endlSeparator);
						summaryBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						summaryBuilder.append(endlSeparator);
						summaryBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackShoutcast = summaryBuilder.toString();
					}
					else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
			}});
		}
	}

	private boolean isDifferentFromLastBad(String url) {
		// A null url is never different, so live items with no uri skip the fetch.
		boolean different = url != null && !url.equals(lastBadHtml);
		return different;
	}

	/**
	 * The text is kept in statusText so onSaveInstanceState can carry it. The view lookup is
	 * cached until onStop clears it.
	 */
	private void setStatusText(String message) {
		statusText = message;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void setCurrentTimeText(String text) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The mode goes to the service, the playlist and the shared preferences that getRepeatMode
	 * reads. A single toast is reused, so quick taps replace its text instead of queuing new
	 * toasts. A null message, as sent from the options menu, shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (this.currentPlaylist != null)
			this.currentPlaylist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", repeatMode.name());
				e.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(Audio229158.this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * When the user leaves for another task, playback is stopped unless the activity is being
	 * recreated.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
			if (!isRetaining && audioService.isPlaying()) {
				Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
	}

	/**
	 * While these stay false, the share menu item is removed and the share context entry is never
	 * added.
	 */
	private boolean showShareMenu = false;
    private boolean shareAction = false;
}

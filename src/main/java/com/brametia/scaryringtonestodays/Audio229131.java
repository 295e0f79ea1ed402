/*
 * Shows a soundboard playlist in a RecyclerView, plays its tracks through a bound audio service,
 * and sets a chosen track as ringtone, notification or alarm sound. The playlist is either built
 * directly from resource arrays or, when expandable, loaded and expanded by a playlist manager
 * service that reports back through broadcasts handled by PlaylistManagerReceiver. onStart binds
 * the audio service and registers three receivers, and onStop unbinds and unregisters them, so the
 * two must stay paired. The shared playlist field is handed to the service on bind, after a load
 * or expand, and on play. Setting a sound passes through a write-settings check and a
 * storage-permission check, with the request held in pendingType and pendingIndex across the
 * dialogs and results.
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

import com.brametia.scaryringtonestodays.PlaylistAdapter.ItemClickListener;
import com.brametia.scaryringtonestodays.PlaylistAdapter.ContextMenuListener;
import com.brametia.scaryringtonestodays.CacheItem.CacheState;
import com.brametia.scaryringtonestodays.MetadataTask.MetadataCallback;
import com.brametia.scaryringtonestodays.Playlist.AdvanceMode;
import com.brametia.scaryringtonestodays.Playlist.PlaylistExpander;
import com.brametia.scaryringtonestodays.Playlist.PlaylistSource;
import com.brametia.scaryringtonestodays.Playlist.RepeatMode;
import com.brametia.scaryringtonestodays.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click, item-click and context-menu listener for the PlaylistAdapter that refreshList
 * creates, which is why refreshList passes this activity to the adapter twice.
 */
public class Audio229131 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {

	/**
	 * -1 means not looked up yet; onCreate fills it from AppUtils.getAppIndex, and the share
	 * actions use it to fall back to the app name.
	 */
	int appId = -1;

	// Pending actions that need permission
	private int pendingType = -1;
	/**
	 * Together with pendingType, holds a set-as request while permission dialogs and results are
	 * outstanding: the type is 1, 2 or 3 and the index is a playlist position. Both are -1 when
	 * nothing is pending.
	 */
	private int pendingIndex = -1;
	
	// playlist handling
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * True when the track resource arrays describe a playlist that Playlist.isExpandable accepts.
	 * It selects the manager-service path in onCreate, the save in onStop and the reload in
	 * onRestart, and it survives recreation through the instance state.
	 */
	private boolean expandable = false;
	/**
	 * Consumed by whichever comes first of a service connection or a refreshList call with a bound
	 * service, and cleared there, so a fresh visit starts playback at most once.
	 */
	private boolean needsSync = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared in
	 * onPause; while it is true, onUserLeaveHint and onDestroy leave playback running.
	 */
	private boolean retaining = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The list this screen shows. It can be replaced by the service's own instance when the
	 * service connects with the same playlist, and by the manager's list after a load or expand.
	 */
	private Playlist playlist;
	private PlaylistLoader cacheRequest;

	// stream stuff
	private PlayerType streamType = PlayerType.STREAM;
	
	// message toasts
	private Toast toast = null;
	
	// GUI
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private boolean blinkOn = false;
	
	private int toolbarColor;
	private int colorA = 0xdfffffff;
	private int colorB = 0xdfffffff;
	/**
	 * Last status message written by setStatusText; it is saved in the instance state and shown
	 * again in onCreate.
	 */
	private String statusText;
	
	/**
	 * Created during construction on the main thread, so runnables posted from task callbacks run
	 * on the UI thread, where the dialogs are shown and removed.
	 */
	private final Handler handler = new Handler();
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and which actions
	 * onContextItemSelected carries out.
	 */
	private boolean canRingtone = true;
	private boolean canNotification = true;
	private boolean canAlarm = true;
	private boolean canShare = false;
	private boolean showShare = false;
	/**
	 * needRefresh keeps the refresh item in the options menu; refreshing means the refresh spinner
	 * should start once that menu item exists.
	 */
	private boolean needRefresh;
	private boolean refreshing;
	/**
	 * Null until onCreateOptionsMenu runs with needRefresh set; startRefreshing and stopRefreshing
	 * act on it only when present.
	 */
	private MenuItem refreshItem;
	
	// audio service
	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered and nulled in onStop, so each start registers exactly
	 * one receiver.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * audioBoundFlag is true from onServiceConnected until unbind or disconnect; bindStarted stops
	 * onStart from issuing a second bindService while the first is still pending.
	 */
	private boolean audioBoundFlag = false;
	private boolean bindStarted = false;
	
	/**
	 * Reconciles this screen's playlist with the one the service already holds once the bind
	 * completes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The cast relies on the bound service returning a ServiceBinder that holds the
			// service in serviceRef.
			ServiceBinder sb = (ServiceBinder) binder;
			audioService = (AudioService) sb.serviceRef.get();
			audioBoundFlag = true;

			// Three cases: a service with no list or an empty list takes this screen's list; a
			// service playing the same playlist keeps its own instance, which this screen adopts;
			// a service playing a different list is left alone.
			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				if (pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(pl)) {
					// Adopting the service's instance keeps the current index and playback state
					// shown in the rows the same as what is actually playing, because both sides
					// then share one object.
					playlist = pl;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(pl);
					}
				}
                
                // Runs here as well as in refreshList because either the bind or the playlist may
                // arrive last; clearing the flag keeps the other path from starting the first
                // track again.
                if (needsSync) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && sameList == false)) {
						playTrack(0);
					}
                	needsSync = false;
                }
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			audioBoundFlag = false;
		}
	};

	// audio cache service
	private AudioCacheService audioCache;
	private CacheStatusTask cacheTask;
	private boolean cacheBound;
	
	/**
	 * Once the cache service is bound, it is asked to load its state from the file named in
	 * requestLoad.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sb = (ServiceBinder) binder;
			audioCache = (AudioCacheService) sb.serviceRef.get();
			cacheBound = true;
			audioCache.requestLoad("Audio229131_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// A lost cache connection also drops cacheRequest.
			cacheBound = false;
			cacheRequest = null;
		}
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Copies the service's playback position to the seek bar and time label, then reposts itself
	 * every 1000 ms while the service is playing, so the updates stop on their own after playback
	 * stops.
	 */
	private Runnable progressRunnable = new Runnable () {
		public final void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means no position is known; the bar is still set to that value
				// and the label shows "0:00".
				if (pos != -1) {
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	
	/**
	 * Each run flips the time label's visibility. blinkOn starts false, so the first run hides the
	 * label, the second shows it, and so on.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
	 * Mirrors service broadcasts on screen, but only while the service is playing this screen's
	 * playlist; broadcasts about other lists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingOurPlaylist() == false) return;
	
	        if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
	        	String state = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
	        	int playerType = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
	        	// A state change redraws every row so that per-row play indicators follow the
	        	// service.
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	        	
	        } else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (seekBar != null) {
		        	// The seek position defaults to 0 when the extra is missing, which resets the
		        	// bar and shows "0:00".
		        	int pos = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
		        	seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
	        	}
	        	
	        } else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	// not used
	        	
	        } else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {
	        	// not used
				
			} else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
				// Error text goes to the title view through setStatusText, which also stores it so
				// it returns after recreation.
				final String message = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
				
	        }
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio229131_activity_title);
		
		// The RecyclerView gets its layout manager here; refreshList later attaches the adapter
		// and scrolls back to the saved position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appId == -1) {
			appId = AppUtils.getAppIndex(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pendingItem means a track-info fetch was under way when the activity was
			// recreated; gettingTrackInfo then forces a zero max age for the playlist load below.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// a fresh visit to this activity starts playback once the audio service is bound
		needsSync = savedInstanceState == null;
		
		// initialize the soundboard playlist

		if (Audio229131_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				// The menu's refresh action appears only for expandable playlists (with a non-asset track).
				needRefresh = expandable = Playlist.isExpandable(this, R.array.Audio229131_track_types, R.array.Audio229131_track_files);
			}
			
			// When the manager is still expanding, the spinner is requested; if the menu does not
			// exist yet, startRefreshing only records the request for onCreateOptionsMenu.
			if (Audio229131_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
			
		} else {
			// With no manager job running, the playlist is either loaded through the manager
			// (expandable) or built here from the resource arrays.
			expandable = Playlist.isExpandable(this, R.array.Audio229131_track_types, R.array.Audio229131_track_files);
			
			if (expandable) {
				needRefresh = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. A max age of 0 is sent when the
				// track-info dialog is open or being fetched.
				long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
				
			} else {
				// The expander reads the four parallel resource arrays (files, titles,
				// descriptions, types) and resolves assets under the given folder; the repeat and
				// shuffle modes come from the current settings.
				PlaylistExpander pe = new PlaylistExpander(this);
				pe.folder = "Audio229131/playlist_711100_617121_229131";

				pe = pe.withResources(this, 
						R.array.Audio229131_track_files,
						R.array.Audio229131_track_titles, 
						R.array.Audio229131_track_descriptions, 
						R.array.Audio229131_track_types);
				
				pe.source = PlaylistSource.MANUAL;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.className = getClass().getName();

				// refreshList creates the adapter on its first call, so the list appears right
				// away on this path.
				playlist = pe.build();
				refreshList();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
		
		// The rotation at creation is kept so onPause can tell a plain pause from one that comes
		// with a rotation change.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}
	
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The banner is loaded again into the same layout when the ad load is delayed.
		AdManager.loadBanner(this, adView);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int secondaryColor) {
		// A color of -1 means none was supplied, and the previous toolbarColor stays.
		if (color != -1) {
			toolbarColor = color;
		}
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
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio229131_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;	// DISABLED
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Playback is stopped on pause only while the rotation matches the one recorded in
		// onCreate. For example, created at rotation 0 and paused at 0: stop is sent; paused at 1:
		// playback goes on.
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int curRotation = display.getRotation();
				if (rotation == curRotation) {
					// Stop is requested by starting the service with its stop action rather than
					// calling the service directly.
					Intent intentBroadcast = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intentBroadcast);
					
				}
			}
		}
		
		// The first fully visible row is stored so refreshList can scroll back to it.
		saveListIndex();
		
		retaining = false;
    }
	
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written out on stop unless the manager is already saving.
		if (expandable && Audio229131_PlaylistManager.isSaving(this) == false) {
			savePlaylist();
		}
		
		// Cancelling with interruption lets the cache pass end early, since its loop checks
		// isCancelled.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// bindStarted is reset along with the flag so the next onStart binds again.
		if (audioBoundFlag) {
			unbindService(audioConnection);
			audioBoundFlag = false;
			bindStarted = false;
		}
		
		// Each receiver registered in onStart is unregistered and nulled here, which is what lets
		// onStart register a fresh one.
		if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
		
		// Cleared views are looked up again on demand by setStatusText.
		titleView = null;
		seekBar = null;
		
		// Collapses the refresh spinner and clears refreshing.
		stopRefreshing();
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Leaving through home or a similar user action stops playback, except during a
		// configuration change.
		if (audioService != null && retaining == false && audioService.isPlaying()) {
			Intent intentBroadcast = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intentBroadcast);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Same stop rule as onUserLeaveHint; any running track-info task is then cancelled and the
		// references dropped.
		if (audioService != null && retaining == false && audioService.isPlaying()) {
			Intent intentBroadcast = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intentBroadcast);
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming destroy as part of a configuration change so onDestroy keeps playback
		// running.
		retaining = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// These keys must match the ones onCreate reads, including "LastBad7Html" exactly as
		// spelled.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the open dialog so that onPrepareDialog can scroll the
		// recreated dialog back to the same place.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackScrollY = scroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", expandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);	
	}

	/**
	 * Builds a share line with R.string.listening_to. Worked example: title "Howl", artist "X", no
	 * album, year "1999" gives "Howl (X, 1999)". With no title, the uri alone is used; with a null
	 * item, an empty string is formatted in.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesised part appears only when at least one of artist, album or year
				// is non-empty; the parts are joined with ", " in artist, album, year order.
				if (hasArtist || hasAlbum || hasYear) {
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

				nowPlaying = title;
				
				// Remote items also carry their uri, separated by a space.
				if (audioItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					
					nowPlaying += audioItem.uri;
				}

			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				nowPlaying = audioItem.uri;
			}
		}
		
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces this screen's
	 * list, and a missing saved list triggers an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced. It is true when the service has no
				// list or holds one that matches the old list, and it decides whether the service
				// also receives the new list below.
				boolean playing = audioService != null
						&& (audioService.getPlaylist() == null 
						|| audioService.getPlaylist().isSameAs(playlist)); 

				// The new list's repeat and shuffle modes are overwritten with the current
				// settings.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist pl = Audio229131_PlaylistManager.getPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order: the service's position is carried onto the new list, the rows are
					// redrawn, and the list is written back through the manager.
					syncPlaylist(playlist);
					refreshList();
					savePlaylist();
					
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				
			} else if ("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved list, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
				
			} else if ("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except that no save is sent from here (the expand
				// request already asks the manager to save afterwards), and the spinner is
				// stopped.
				boolean playing = audioService != null
								&& (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist pl = Audio229131_PlaylistManager.getPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncPlaylist(playlist);
					refreshList();
					
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				
				stopRefreshing();
				
			} else if ("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other name. Only an expansion error stops the
				// spinner.
				String status = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
							
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
					}
				}
			}
		}

		/**
		 * Carries the service's current track and playback state onto a freshly loaded list, then
		 * always hands that list to the service when the service exists.
		 */
		private void syncPlaylist(Playlist playlist) {
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.prepare();
					// The current index is copied over only when the service holds a list other than
					// this screen's that is the same playlist (same id) as the new one.
					if (servicePlaylist.equals(Audio229131.this.playlist) == false) {
						if (servicePlaylist.isSameAs(playlist) == false) {
							return;
						}
						
						// The service list's own index is used when it still points at the
						// service's current item. Otherwise the item is searched in the new list,
						// first as an item and then by uri. Example: index 3 holds a different
						// item, the current item is found at 5, so 5 is used. If it is not found,
						// -1 leaves the new list's index unchanged.
						int index = servicePlaylist.getCurrentIndex();
						if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
							AudioItem audioItem = audioService.getCurrentItem();
							if (audioItem != null) {
								index = playlist.indexOf(audioItem);
								if (index == -1) {
									index = playlist.indexOfUri(audioItem.uri);
								}
							} else {
								index = -1;
							}
						}
						
						if (playlist.isValidIndex(index)) {
							playlist.setCurrentIndex(index);
						}
					}

					// The playback state is carried over even when the lists already match.
					playlist.playbackState = audioService.getState();
				}

				// The service receives the new list even when it had none before.
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
			}
		}
	}
	
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * False only when a telephony manager exists and reports PHONE_TYPE_NONE; a missing telephony
	 * manager counts as having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Second step of setting a sound, after the write-settings check: it makes sure external
     * storage can be written and then calls setAs. Type 1, 2 or 3 doubles as the permission
     * request code so that onRequestPermissionsResult can map the result back.
     */
    private void requestSetRingtone(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        // Without the storage permission, a rationale dialog is shown first when the platform asks
        // for one; otherwise the permission is requested at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio229131.this, 
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale drops the pending
                                        // request.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, 
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, 
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
            
        } else {
            // Maps the menu type to the code setAs and typeName use: 1 ringtone, 2 notification,
            // and 3 becomes 4 for the alarm.
            switch (type) {
                case 1:
                    setAs(index, 1);
                    break;
                case 2:
                    setAs(index, 2);
                    break;
                case 3:
                    setAs(index, 4);
                    break;
            }
            
            pendingType = -1;
            pendingIndex = -1;
        }
    }
	
	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read on every start.
		streamType = PodcastPreferences.getPlayerType(this);

		// Binds only once per start. The START intent carries player type 1, and BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (audioBoundFlag == false && bindStarted == false) {
			bindStarted = true;
			Intent intentServiceBroadcastReceiver = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START", 
					null, this, SoundboardService.class);
			intentServiceBroadcastReceiver.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
			bindService(intentServiceBroadcastReceiver, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered only when null, so a start without an intervening stop does not register a
		// second receiver.
		if (audioReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
    		filter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
    		filter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
            	registerReceiver(audioReceiver, filter);
            }
		}

        // Listens for the result of the ring tone service.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for every manager outcome handled by PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	registerReceiver(playlistReceiver, filter);
            }
        }
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * True for any non-null text other than lastBadHtml; null gives false. onPrepareDialog uses it
	 * to skip fetching stream metadata when a live item's uri matches the last recorded failure.
	 */
	private boolean isNewError(String trackInfoHtml) {
		return trackInfoHtml != null
				&& trackInfoHtml.equals(lastBadHtml) == false;
	}

	/**
	 * Gives the manager an expander configured with folder, source, modes and class name, and
	 * passes the four resource array ids as extras so the manager can fill the list. The manager
	 * is asked to save after expanding, and the spinner starts.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio229131_PlaylistManager.class);
		PlaylistExpander pe = new PlaylistExpander(this);
		
		pe.folder = "Audio229131/playlist_711100_617121_229131";
		pe.source = PlaylistSource.MANUAL;
		
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.className = getClass().getName();
		
		Playlist p = pe.build();
		// The list is handed over through the manager's static slot; the intent carries only
		// resource ids and the file name.
		Audio229131_PlaylistManager.setPlaylist(p);
		
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229131_track_files);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229131_track_titles);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229131_track_descriptions);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229131_track_types);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229131_playlist.json");
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);

		startRefreshing();
	}

	/**
	 * When the menu item exists, its action view expands now and the request is cleared; otherwise
	 * refreshing is set so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}

	/**
	 * Always clears refreshing, so a stop before the menu exists also cancels a deferred start.
	 */
	private void stopRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshing = false;
	}
	
	/**
	 * The playlist is put in the manager's static slot before the SAVE intent, which carries only
	 * the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.action.SAVE", null, this, Audio229131_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229131_playlist.json");
		Audio229131_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
		// SAVED status loads with a one-day max age, and any other status does nothing.
		if (expandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio229131_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
    }

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Inflated once in onCreateDialog and refilled in onPrepareDialog each time the dialog is
	 * shown.
	 */
	private View trackInfoView;
	/**
	 * The track* fields hold the text shown in the track-info dialog; they are saved in the
	 * instance state so a recreated dialog shows the same content.
	 */
	int trackScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched; non-null means a fetch is pending. It is cleared when
	 * the result is shown or the progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Kept so the progress dialog's cancel and onDestroy can stop the running fetch.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile, so a write from one thread is visible to reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is open; both of its close paths clear it, and it is saved
	 * in the instance state.
	 */
	boolean showingTrackInfo;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The managed-dialog API calls this once per id and caches the result until
				// removeDialog, so this view is reused by later shows.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.Audio229131_activity_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_GETTING_TRACK_INFO:
				// Cancelling the progress dialog stops the fetch, clears pendingItem and removes
				// the dialog, so the next showDialog builds a fresh one and starts a new fetch.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or null title shows a placeholder string instead.
						titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle: getString(R.string.track_has_no_title));
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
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
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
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
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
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
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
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
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll restore is posted so it runs after the dialog is laid
							// out; the early return that follows skips the rest of this case.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, trackScrollY);
									}
								});
							}
							
							return;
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
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// The fetch starts here rather than in onCreateDialog, so every showDialog call
				// for this id starts one, including the one from the context menu.
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					// Live items fetch stream metadata through MetadataTask, unless their uri
					// equals the last recorded failure; in that case empty metadata is shown at
					// once.
					if (audioItem.type.isLive()) {
						if (isNewError(audioItem.uri)) {
							pendingItem = audioItem;
							MetadataTask metadataTask = new MetadataTask(new MetadataCallback() {
								@Override
								public final void onMetadata(TrackMetadata shoutcastInfo) {
									showTrackInfo(audioItem, shoutcastInfo);
								}

								@Override
								public final void onError(String desc, int status) {
									// Status -3 or -1 stores the error text in lastBadHtml and
									// falls through to default; on every error, empty metadata is
									// shown.
									switch (status) {
										case -3:
										case -1:
											lastBadHtml = desc;
										default:
											break;
									}
									showTrackInfo(audioItem, TrackMetadata.empty());
								}
							});
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] { audioItem.uri });

						} else {
							showTrackInfo(audioItem, TrackMetadata.empty());
						}

					} else {
						// Non-live items use a shared callback that fills artist, album and year
						// from TrackInfo, or with empty strings when it is null, then swaps the
						// progress dialog for the info dialog.
						pendingItem = audioItem;
						
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public final void onTrackInfo(TrackInfo trackInfo) {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								pendingItem = null;
								
								trackTitle = audioItem.title;
								if (trackInfo != null) {
									trackArtist = trackInfo.artist;
									trackAlbum = trackInfo.album;
									trackYear = trackInfo.year;
								} else {
									trackArtist = "";
									trackAlbum = "";
									trackYear = "";
								}
								trackShoutcast = "";
								trackDescription = audioItem.description;
								trackScrollY = 0;

								showingTrackInfo = true;
								trackInfoTask = null;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						
						// Assets are opened at folder + "/" + uri when the playlist has a
						// non-empty folder. For example, folder "f" and uri "x.mp3" give
						// "f/x.mp3"; a null or empty folder leaves the uri as it is.
						if (audioItem.isAsset()) {
							final AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							
							try {
								String assetName = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && folder.equals("") == false) {
									assetName = folder + "/" + assetName;
								}
								
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								assetTask.execute(new AssetFileDescriptor[] { afd });
								
							} catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								pendingItem = null;
								
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											pendingItem = null;
											trackInfoTask = null;
											
											trackTitle = audioItem.title;
											trackArtist = "";
											trackAlbum = "";
											trackYear = "";
											trackShoutcast = "";
											trackDescription = audioItem.description;
											trackScrollY = 0;
											
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						
						} else {
							// Other non-live items are read from their uri by RemoteInfoTask.
							final RemoteInfoTask mdTask = new RemoteInfoTask(callback);
							trackInfoTask = mdTask;
							mdTask.execute(new String[] { audioItem.uri });
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio229131.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}

				break;
			default:
		}
	}

	/**
	 * Clears the task and pending item at once, then on the UI thread swaps the progress dialog
	 * for the info dialog, filled from the stream metadata.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata shoutcastInfo) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setShoutcastTrackInfo(audioItem, shoutcastInfo);
					trackScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewError(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Only real metadata counts: the shared empty instance is detected by identity. The song title
	 * is added below the item title after two line separators, and the stream block lists online
	 * or offline (status != 0 means online), current and unique listeners, peak, max and bitrate,
	 * one per line. Artist, album and year are always cleared.
	 */
	private void setShoutcastTrackInfo(AudioItem audioItem, TrackMetadata shoutcastInfo) {
		String shoutcast;
		if (shoutcastInfo != null && shoutcastInfo != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			trackTitle = shoutcastInfo.getSongTitle().length() > 0
					? audioItem.title + separator + separator + shoutcastInfo.getSongTitle()
					: audioItem.title;
			shoutcast = getString(shoutcastInfo.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ separator
					+ getString(R.string.metadata_current_listeners,
							shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
					+ separator
					+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
					+ separator
					+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
					+ separator
					+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			trackTitle = audioItem.title;
			shoutcast = "";
		}

		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = audioItem.description;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// The share item is kept only when showShare is set, and is then shown as an
		// always-visible action with its icon.
		if (showShare) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// refreshItem is captured only when the refresh item stays; a deferred refreshing request
		// starts its spinner now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshing) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/* Onclick Handler */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int buttonId = v.getId();

			if (buttonId == R.id.play) {
                // Play gives the service this screen's list and starts at the list's current
                // index, or 0 without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
    				audioService.playerType = 1;

    				Intent intentService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				int pos = playlist != null ? playlist.getCurrentIndex() : 0;
    				intentService.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", pos);
    				intentService.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
    				startService(intentService);
    				
    				getEventName();
    				getActivityTitleForAnalytics();
                }
				
			} else if (buttonId == R.id.pause) {
				if (audioService != null) {
					Intent intentService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(intentService);
				}
				
			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					Intent intentService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intentService);
				}
				
			} else if (buttonId == R.id.prev) {
				// When the service plays this list, the service moves back; otherwise only the
				// local index moves and the rows are redrawn.
				if (isPlayingOurPlaylist()) {
					Intent amIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(amIntent);
					
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
				} else {
					Toast.makeText(Audio229131.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			} else if (buttonId == R.id.next) {
				if (isPlayingOurPlaylist()) {
					Intent amIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(amIntent);
					
				} else if (playlist != null) {
					// Next uses the manual advance mode on the local list when the service is not
					// playing it.
					playlist.advance(AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
				} else {
					Toast.makeText(Audio229131.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (buttonId == R.id.indicator_shuffle) {
				String message = "";
				
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					message = getString(R.string.audio_shuffle_is_on);
					
				} else {
					message = getString(R.string.audio_shuffle_is_off);
				}
				
			} else if (buttonId == R.id.indicator_repeat) {
				// Each tap cycles repeat OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
						
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name in the shared
	 * "SoundBoardActivity" preferences under REPEAT_MODE, using a synchronous commit. A null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick repeated taps replace its text instead of stacking
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The stored name wins, with OFF as the default when nothing is stored; valueOf throws for a
	 * stored name that is not a RepeatMode. The playlist, service and OFF fallbacks apply only
	 * when the preferences object is null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", 0);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;

			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();

			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
	
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
	
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
	 * private preferences under listIndex; refreshList scrolls back to it.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putInt("listIndex", first);
					prefsEdit.commit();
				}
			}
		}
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;

		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}
	
    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
				
			if (canRingtone && hasPhoneService()) {
                menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
			
			if (canNotification) {
				menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (canAlarm) {
				menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (canShare) {
				menu.add(MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Group ids for the context-menu actions, matched in onContextItemSelected; they must stay
	 * distinct because they are used as switch cases.
	 */
	private final int MENU_SET_RINGTONE = 1;
	private final int MENU_SET_NOTIFICATION = 2;
	private final int MENU_SET_ALARM = 3;
	private final int MENU_SHARE_TRACK = 4;
	private final int MENU_SHOW_TRACK_INFO = 6;
	private final int MENU_CACHE_AND_PLAY_TRACK = 11;
	private final int MENU_CACHE_TRACK = 12;
	private final int MENU_REMOVE_FROM_CACHE_QUEUE = 13;
	private final int MENU_PLAY_TRACK = 14;
	private final int MENU_STREAM_TRACK = 15;
	private final int MENU_PAUSE_TRACK = 16;
	private final int MENU_STOP_TRACK = 17;
	private final int MENU_CLEAR_CACHE_FILE = 18;
	private final int MENU_DELETE_CACHE_FILE = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the list position and the group id carries the action, as added in
		// onCreateItemContextMenu.
		int position = item.getItemId();
		
		// A position of -1 passes straight to the base class.
		if (position != -1) {
			int groupId = item.getGroupId();
			// Handled before the switch: storing pendingItem and showing the progress dialog makes
			// onPrepareDialog start the fetch.
			if (groupId == MENU_SHOW_TRACK_INFO) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLive();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}

			switch (groupId) {
				// Every set-as action checks write-settings access first; without it,
				// requestWriteSettings asks for it and resumes later through onActivityResult with
				// the same type and position.
				case MENU_SET_RINGTONE:
					if (canRingtone) {
						if (canWriteSettings()) {
							requestSetRingtone(1, position);
						} else {
							requestWriteSettings(1, position);
						}
						return true;
					}
					break;
					
				case MENU_SET_NOTIFICATION:
					if (canNotification) {
						if (canWriteSettings()) {
							requestSetRingtone(2, position);
						} else {
							requestWriteSettings(2, position);
						}
						return true;
					}
					break;
					
				case MENU_SET_ALARM:
					if (canAlarm) {
						if (canWriteSettings()) {
							requestSetRingtone(3, position);
						} else {
							requestWriteSettings(3, position);
						}
						return true;
					}
					break;

				// Shares the item's now-playing line as plain text through ACTION_SEND; a missing
				// item or playlist shows a toast instead.
				case MENU_SHARE_TRACK:
					if (canShare) {
						String nowPlaying = "";
						Intent intent = null;
						
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String title = getNowPlayingText(audioItem);
								nowPlaying = title != null && title.length() > 0 ? title
										: getString(R.string.listening_to, AppUtils.getAppName(this, appId));
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
								
							} else {
								Toast.makeText(Audio229131.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio229131.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null) {
							startActivity(intent);
							intent = null;
							return true;
						}
					}
					break;

				// Only downloadable, non-live items are fetched. A bound cache downloads directly
				// with autoplay; otherwise a DOWNLOAD intent with AUTOPLAY true goes to the cache
				// service.
				case MENU_CACHE_AND_PLAY_TRACK:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLive() == false) {
							if (audioCache != null) {
								audioCache.startDownload(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// Same as the previous case but without autoplay, and it returns as soon as the
				// request is sent.
				case MENU_CACHE_TRACK:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLive() == false) {
							if (audioCache != null) {
								audioCache.startDownload(audioItem.uri, false, false);
								return true;
							}

							Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					break;

				// A queued download can be cancelled only through a bound cache service.
				case MENU_REMOVE_FROM_CACHE_QUEUE:
					if (playlist != null && audioCache != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCache.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
					
				case MENU_PLAY_TRACK:
				case MENU_STREAM_TRACK:
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					return true;
					
				// Pause applies only when the pressed row is the current track of the list the
				// service is playing; otherwise the case breaks out.
				case MENU_PAUSE_TRACK:
					boolean thisTrack = audioService != null
							&& playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);

					if (thisTrack) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						Intent intentService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		                startService(intentService);
					
		                return true;
					}
					
					break;
					
				case MENU_STOP_TRACK:
					thisTrack = audioService != null
							&& playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);

					if (thisTrack) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						Intent intentService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		                startService(intentService);
					
		                return true;
					}
					
					break;

				// When the row is the service's current track, playback is first moved to 0 before
				// the cached size is reset to 0; any other row only has its size reset, and only
				// with a bound cache.
				case MENU_CLEAR_CACHE_FILE:
					if (audioService != null && playlist != null) {
						boolean cleared = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCache != null) {
								audioCache.setSize(playlist.getUri(position), 0);
							}
							cleared = true;
						} else if (audioCache != null) {
							audioCache.setSize(playlist.getUri(position), 0);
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

				// Deletes through the bound cache when possible, otherwise through a DELETE intent
				// to the cache service.
				case MENU_DELETE_CACHE_FILE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCache != null) {
								audioCache.deleteItem(audioItem.uri);
								return true;
							}

							Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			// Every case that breaks out of the switch reports the item as handled, even when
			// nothing was done.
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			
			case R.id.refresh:
				// The scroll position is saved before the expand so refreshList can restore it
				// once the expanded list arrives.
				saveListIndex();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;
			
			case R.id.stop:
				if (audioService != null) {
					Intent intentService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                	startService(intentService);
				}
				
				result = true;
				break;
				  
			case R.id.shuffle_mode_on: {
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				break;
			}

			case R.id.shuffle_mode_off: {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				break;
			}

			// Repeat items act only when a playlist exists and show no toast, because
			// setRepeatMode gets a null message.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					
					result = true;
				}
				break;
				  
			case R.id.repeat_mode_single:
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					
					result = true;
				}
				break;
				  
			case R.id.repeat_mode_all:
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					
					result = true;
				}
				break;
			
			case R.id.share:
				String nowPlaying = "";
				
				// Share text comes from the service's now-playing text unless it equals the "no
				// track" string, with the uri added for remote items. Otherwise the playlist's
				// current item is used, and finally the app name.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& trackTitle.equals(getString(R.string.no_track)) == false) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlaying = getNowPlayingText(audioItem);
				}
				
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				if (intent != null) {
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					startActivity(intent);
				}
				intent = null;

				result = true;
				break;
		}
			
		if (result == false) {
			// Unhandled items go to the base class.
			return super.onOptionsItemSelected(item) ? true : false;
		} else {
			return true;
		}
	}
	
	/**
	 * Marks the index as current, then asks the service to play it. Nothing is sent when there is
	 * no adapter, no item at that index, or no bound service.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			
			Intent i = new Intent(audioService.getPlayAction(), null, Audio229131.this, audioService.getClass());
			i.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
			startService(i);
			
			// Nulling the cached title view makes setStatusText look it up again.
			titleView = null;

			// When the service is not bound, the play intent is also used to bind.
			if (audioBoundFlag == false) {
				bindStarted = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * The text is stored even when the view cannot be found, so it is still saved for recreation.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
    }

	/**
	 * True only when the service is bound, a playlist exists, and the service's list matches it.
	 */
	private boolean isPlayingOurPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * type is 1 ringtone, 2 notification or 4 alarm. Mounted external storage is required, live
	 * streams are refused, and a ringtone is refused without phone service; otherwise
	 * SetRingtoneService gets the item, the folder and the type.
	 */
	private void setAs(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, typeName(type)), 
								Toast.LENGTH_LONG).show();
	        			
					} else if (hasPhoneService() || type != 1) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
						
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Below Android M, writing system settings needs no runtime grant, so this is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Accepts only 1, 2 and 4; for example, 3 throws IllegalArgumentException, which is why
	 * callers map the alarm type 3 to 4 first.
	 */
	private String typeName(int type) {
		int res;
		switch (type) {
			case 1:
				res = R.string.ringtone;
				break;

			case 2:
				res = R.string.notification_sound;
				break;

			case 4:
				res = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(res);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the repeat submenu entry for the current mode, with OFF as the default.
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
				}
				
				item = subMenu.findItem(repeatId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Asks the manager to load the saved list if it is younger than maxAge; the answer arrives as
	 * a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229131.PlaylistManager.action.LOAD", null, this, Audio229131_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229131_playlist.json");
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Creates the adapter on its first call and later only swaps its playlist, then scrolls to the
	 * saved row (0 when none is saved).
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(Audio229131.this, this, this, playlist, R.layout.audio_list_row_audio229131);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
    		}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
        	int listPosition = prefs.getInt("listIndex", 0);
        	if (layoutManager != null) {
        		layoutManager.scrollToPosition(listPosition);
        	}
        }

		// Runs only when the service is already bound; otherwise onServiceConnected handles the
		// first-visit start.
		if (needsSync && playlist != null && audioService != null) {
			Playlist pl = audioService.getPlaylist();
			boolean sameList = playlist.isSameAs(pl);
			pl = null;

			// On a fresh visit, the first track starts if the service is stopped, or if it is paused
			// on a different list.
			if (audioService.isStopped() || (audioService.isPaused() && sameList == false)) {
				playTrack(0);
			}

			needsSync = false;
        }
	}
	
	/**
	 * The label is looked up lazily, so calls made before layout or after onStop retry the lookup.
	 */
	private void setTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	// ASYNCTASKS
	
	final class CacheStatusTask extends AsyncTask {
		Audio229131 activity;
		
		/**
		 * Walks the playlist off the UI thread, reconciling each cache entry with the file on
		 * disk, the network rules and the service's playback state, and returns whether any entry
		 * changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean modified = false;
			
			if (playlist != null && activity.audioCache != null) {
				// allowCaching decides whether downloaded flags may stay set; allowQueue decides
				// whether queued items may start downloading.
				boolean allowCaching = NetworkState.isCacheAvailable();
				boolean allowQueue = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item is used, so no row
					// counts as the current track.
					AudioItem audioItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks isCancelled on every item, so the cancel from onStop ends it
					// early.
					for (int i = 0; i < size && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean sameTrack = item.isSameAs(audioItem);
	
							if (activity.audioCache.hasItem(url)) {
	        					CacheItem cacheItem = activity.audioCache.getItem(url);
	        					if (cacheItem.downloaded) {
	    		    				// A downloaded flag is cleared when caching is unavailable or
	    		    				// the cached file is missing.
	    		    				if (allowCaching == false || isCachedFile(activity, url) == false) {
	    		    					activity.audioCache.setDownloaded(url, false);
	    		    					modified = true;
	    		    				}
	        					}
	            				
	            				CacheState state = cacheItem.state;
	            				// Queued items start downloading when downloads are allowed,
	            				// except live or non-downloadable ones.
	            				if (allowQueue && state == CacheState.QUEUED) {
	            					if (item.isDownloadable() && item.type.isLive() == false) {
										activity.audioCache.startDownload(item.uri, false, false);
									}
	            				} else if (state == CacheState.PLAYING 
	            						|| state == CacheState.STREAMING) {
	            					// Rows marked playing or streaming that are not the service's
	            					// current track are set to STOPPED.
	            					if (currentPlaylist == false || sameTrack == false) {
	            						activity.audioCache.setStatus(url, CacheState.STOPPED);
	            						modified = true;
	            					}
	            				}
	    					}
	
	    					// The current track's status follows the service: STREAMING or PLAYING
	    					// while it plays, PAUSED while paused, and unchanged otherwise.
	    					if (currentPlaylist && sameTrack) {
	    						if (activity.audioService.isPlaying()) {
	    							if (activity.audioService.isStreaming()) {
	    								activity.audioCache.setStatus(url, CacheState.STREAMING);
	    								modified = true;
	    							} else {
	    								activity.audioCache.setStatus(url, CacheState.PLAYING);
	    								modified = true;
	    							}
	    						
	    						} else if (activity.audioService.isPaused()) {
	    							activity.audioCache.setStatus(url, CacheState.PAUSED);
	    							modified = true;
	    						}
	    					}
						}
					}
				} else {
					// Without a service, only the downloaded flags are reconciled.
					int size = activity.playlist.size();
					for (int i = 0; i < size && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCache.hasItem(url)) {
	        					CacheItem cacheItem = activity.audioCache.getItem(url);
	        					if (cacheItem.downloaded) {
	    		    				if (allowCaching == false || isCachedFile(activity, url) == false) {
	    		    					activity.audioCache.setDownloaded(url, false);
	    		    					modified = true;
	    		    				}
	        					}
	            				
	        				}
	        			}
	    			}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCache;
			}
			
			return new Boolean(modified);
		}

		@Override
		protected final void onPostExecute(Object object) {
			// Rows are redrawn only when the pass was not cancelled and something changed.
			final boolean modified = ((Boolean) object).booleanValue();
			
			if (isCancelled() == false && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
			
		}
	}
	
	/**
	 * True only when the cache is bound, the url is non-empty, and a file exists at the path the
	 * cache gives for that url.
	 */
	private final static boolean isCachedFile(Audio229131 activity, String url) {
		boolean cached = false;
		
		if (activity.audioCache != null && url != null && url.length() > 0) {
			String filePath = activity.audioCache.getFilePath(url);
			File file = new File(filePath);
			cached = file.exists();
			
			file = null;
		}
		
		return cached;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * outside dismissal goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, 
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

	    new AlertDialog.Builder(this)
	        .setMessage(message)
	        .setPositiveButton(R.string.confirm_ok_button, listener)
	        .setNegativeButton(R.string.confirm_cancel_button, listener)
	        .setOnCancelListener(cancelListener)
	        .create()
	        .show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type 1, 2 or 3, and 3 is mapped to 4 for the alarm. A
        // denial does nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the user to open the system write-settings screen for this app's package; the answer
     * comes back in onActivityResult under request code 50.
     */
    private void requestWriteSettings(final int type, final int index) {
    	pendingType = type;
    	pendingIndex = index;
    	
    	showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            	intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                                startActivityForResult(intent, 50);
                            	break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, 
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from settings, access is checked again. If granted and a request is
        // pending, the storage step follows; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSetRingtone(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}

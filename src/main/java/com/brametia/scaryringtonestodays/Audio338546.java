/*
 * Runs a screen that lists a fixed set of audio tracks, plays them through a bound AudioService,
 * and keeps the list in step with a playlist manager service that loads, expands and saves it as a
 * JSON file. onCreate either builds the playlist straight from resource arrays or asks the manager
 * to load it, and the result comes back through PlaylistManagerReceiver. onStart binds the audio
 * service and registers three receivers, and onStop saves, unbinds and unregisters them, so those
 * two callbacks must stay paired. When the service connects, its playlist is reconciled with this
 * screen's playlist, and broadcasts from the service then drive the seek bar, title and buttons.
 * Shuffle and repeat modes live in SharedPreferences and are copied into both playlists, while
 * per-row context menus set ringtones after a permission flow that parks its request in two
 * pending fields.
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

import com.brametia.scaryringtonestodays.AudioService.PlaybackState;
import com.brametia.scaryringtonestodays.Playlist.AdvanceMode;
import com.brametia.scaryringtonestodays.Playlist.PlaylistSource;
import com.brametia.scaryringtonestodays.Playlist.RepeatMode;
import com.brametia.scaryringtonestodays.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio338546 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Maximum age passed to the playlist manager's LOAD request in onCreate and onRestart, so the
	 * manager can reload a saved playlist file older than this instead of reusing it.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;	// 24*60*60*1000
	
	/**
	 * Starts at -1 and is replaced in onCreate with AppUtils.getAppIndex(this). It is only passed
	 * back to AppUtils.getAppName to build the fallback share text.
	 */
	int defaultStationColor = -1;
	private static boolean initialized = true;
	/**
	 * Pending permission request, kept with pendingItemIndex while a dialog, the system settings
	 * screen or the runtime permission prompt is open; -1 in both means nothing is pending. They
	 * are set by requestStorageAndSet and requestWriteSettingsAndSet and cleared once the result
	 * arrives.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	private boolean cacheServiceBound;
	/**
	 * Overwritten from PodcastPreferences in every onStart, so this initial value only lasts until
	 * the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private String statusText;

	/**
	 * Tint for enabled-looking controls; applyToolbarTheme recomputes both colours from the
	 * toolbar theme or swatch, and the shuffle and repeat icons pick between them by mode.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int swatchColor;

	private AudioService audioService;
    private AudioCacheService cacheService;

	/**
	 * serviceBound is true between onServiceConnected and onStop's unbind. serviceStartRequested
	 * stops onStart and playTrackAt from issuing a second bindService while a bind is already in
	 * flight; onStop clears both so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private CacheSyncTask cacheSyncTask;

	private boolean allowRingtoneMenu = true;
	private boolean allowNotificationMenu = true;
	private boolean allowAlarmMenu = true;
	private boolean allowShareMenu = true;
	
	private boolean showShareAction = true;
	
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_MODIFY_AUDIO_SETTINGS = 50;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * needRefreshAction decides whether the refresh menu item survives onCreateOptionsMenu.
	 * startProgressWhenReady remembers a progress request made before that item existed.
	 * retainingConfig is raised while the activity hands over a retained instance and lowered
	 * again in onPause.
	 */
	private boolean needRefreshAction;
	private boolean retainingConfig;
	private boolean startProgressWhenReady;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * True while track info dialog 2 is on screen; both of its buttons clear it, and it is saved
	 * and restored so the dialog is refilled after recreation.
	 */
	boolean showingTrackInfo;

	private SeekBar seekBar;

	private TextView trackTitleView;

	private View trackInfoView;
	
	/**
	 * Contents of track info dialog 2, filled by setTrackInfo and read by onPrepareDialog; all are
	 * written to the saved state and read back in onCreate so a recreated dialog shows the same
	 * text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle = null;
	String trackInfoAlbum = null;
	String trackInfoArtist = null;
	String trackInfoYear = null;
	String trackInfoShoutcast = null;
	String trackInfoDescription = null;
	AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last live stream whose metadata request failed, or null after a success.
     * onPrepareDialog checks it through isNewBadHtml and skips the network call when the same
     * stream failed last time.
     */
    volatile String lastBadHtml;

	private static AndromoActivity.ParentChecker parentNavHelper = new AndromoActivity.ParentChecker();
	
	private boolean playlistExpandable;
	private Playlist playlist;
	private boolean pendingAutoplay;
	
	private MenuItem refreshMenuItem;

    private PlaylistLoader pendingLoadTask;

    /**
     * Flips on each blinker tick so the current time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

	/**
	 * Ticks only between blinker.start() (service found paused) and blinker.stop(); every stop
	 * call site also sets the label VISIBLE so it is never left hidden on an odd tick.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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

	private final Handler uiHandler = new Handler();

	/**
	 * Re-reads the service position once a second and reschedules itself only while the service
	 * reports isPlaying(), so the loop ends by itself on pause or stop. A position of -1 means the
	 * service has none, and the label then shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				AudioService service = audioService;
				if (seekBar != null) {
					int position = service.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}};
	private int displayRotation = -1;

	/**
	 * Receives the service instance through the binder's weak reference and reconciles playlists
	 * before any playback command is sent from this screen.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			refreshPlaybackUi();
			
			// The blink timer is started when the service is found paused, so the time field
			// flashes again after rebinding.
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// With an empty or missing service playlist, this screen's list is handed over. When
			// the service already holds an equivalent list, this screen adopts the service's
			// instance instead, so both share one object with its current index and playback
			// state. A service playing some other list is left alone.
			if (playlist != null && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Autoplay waits for the connection because playTrackAt needs a non-null
				// audioService; the flag is cleared so reconnecting does not restart track 0.
				if (pendingAutoplay) {
					playTrackAt(0);
					pendingAutoplay = false;
				}
			}
			
			// Icons follow the saved preferences rather than the service, since setShuffleMode and
			// setRepeatMode write the preferences on every change.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
        public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
	    	// Once bound, the cache service is told to load this screen's own cache file;
	    	// onServiceDisconnected drops the pending load task along with the bound flag.
	    	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
	    	cacheServiceBound = true;
            cacheService.requestLoad("Audio338546_cache.dat");
		}

		@Override
        public void onServiceDisconnected(ComponentName arg0) {
	    	cacheServiceBound = false;
            pendingLoadTask = null;
		}
	};

	@Override
	protected void onPause() {
		// Scroll position, current track and playback state are written to preferences on every
		// pause, so refreshPlaylistView can restore the list position later.
		super.onPause();
		
		savePlaylistState();
		
		retainingConfig = false;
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
    	// Marks that the activity is being recreated with a retained instance; onPause clears the
    	// mark again.
    	retainingConfig = true;
    	return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		// Both branches inflate the same menu; when the share action is disabled the share entry
		// is removed afterwards instead of using a second menu resource.
		if (showShareAction) {
			inflater.inflate(R.menu.audio_list_options_menu, menu);

			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			inflater.inflate(R.menu.audio_list_options_menu, menu);
			menu.removeItem(R.id.share);
		}
		
		// The refresh entry is kept only for expandable playlists. If a refresh started before the
		// menu existed, its progress is shown now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Repeat entries count as handled only when a playlist exists. The shuffle entries change
		// the mode but leave handled false, so the item is still passed on to the superclass.
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.refresh:
				// Refresh stores the scroll state first, then asks the playlist manager to rebuild
				// the list from the resource arrays; the PLAYLIST_EXPANDED broadcast later swaps
				// in the result.
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
				
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio338546.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
		    // Share text prefers the service's now-playing text, adding the track URI only for
		    // remote items. Without a service track it describes this playlist's current item, and
		    // if both give nothing it names the app. For example, a local asset titled Track A
		    // yields the listening_to string around Track A with no URI.
		    case R.id.share:
		    	String url = "";
		    	if (audioService != null && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0) {
						if (!text.equals(getString(R.string.no_track))) {
							url = getString(R.string.listening_to, text);
						}
					}
	
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (url.length() > 0) {
								url += " ";
							}
							url += item2.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					url = buildListeningText(playlist.getCurrentItem());
				}

		    	if (url.length() == 0) {
		    		url = getString(R.string.listening_to, AppUtils.getAppName(this, defaultStationColor));
		    	}
		    	
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, url);
				startActivity(intent);
				handled = true;
				break;
		}
			
		// Unhandled ids are passed to the superclass, and its answer is returned unchanged.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (allowRingtoneMenu && hasTelephony()) {
			    	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			    }
				if (allowNotificationMenu) {
			    	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			    }
				if (allowAlarmMenu) {
			    	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (allowShareMenu) {
			    	menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	// The item id carries the row position; -1 marks an entry that was not added by
    	// onCreateItemContextMenu, which goes to the superclass.
    	int position = item.getItemId();
    	if (position == -1) {
    		return super.onContextItemSelected(item);
    	}
    	
    	int groupId = item.getGroupId();

    	AudioItem audioItem;
    	String url;

		// Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info, as added in
		// onCreateItemContextMenu. 11–19 act on the cache or playback for that row.
		switch (groupId) {
	    	case 1:
		    	if (!allowRingtoneMenu) {
		    		break;
		    	}
		    	
				// Setting a sound needs the system write-settings permission first. Without it the
				// user is sent to the settings screen, and onActivityResult resumes with the
				// storage permission step.
				if (canWriteSettings()) {
					requestStorageAndSet(REQUEST_SET_RINGTONE, position);
				} else {
					requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, position);
				}
		    	
		    	return true;
	    	case 2:
		    	if (!allowNotificationMenu) {
		    		break;
		    	}
		    	
				if (canWriteSettings()) {
					requestStorageAndSet(REQUEST_SET_NOTIFICATION, position);
				} else {
					requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION, position);
				}
		    	
	    		return true;
	    	case 3:
		    	if (!allowAlarmMenu) {
		    		break;
		    	}
		    	
				if (canWriteSettings()) {
					requestStorageAndSet(REQUEST_SET_ALARM, position);
				} else {
					requestWriteSettingsAndSet(REQUEST_SET_ALARM, position);
				}
		    	
	    		return true;
	    	// Shares a description of the chosen row rather than of whatever the service is
	    	// playing; a missing playlist or row only shows a toast.
	    	case 4: {
		    	if (!allowShareMenu) {
		    		break;
		    	}
		    	
				Intent intent = null;
				
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
				    	url = buildListeningText(audioItem);
				    	if (url.length() == 0) {
				    		url = getString(R.string.listening_to, AppUtils.getAppName(this, defaultStationColor));
				    	}
				    	
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, url);
					} else {
				        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
			        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
				
				return true;
	    	}
			// Stores the row to describe and opens progress dialog 3; the actual fetch starts in
			// onPrepareDialog when that dialog is shown.
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLive();
						
						trackInfoItem = audioItem;

						showDialog(3);
					}
				}
				
				return true;

            // Downloads the row and plays it once cached. When the cache service is not bound, the
            // same request goes through an intent, which also starts the service. Live streams and
            // rows that are not downloadable are skipped.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true);
                        } else {
                            Intent serviceIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
                
            // Same as 11 but without autoplay; ending in break still reaches the final return
            // true.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, false);
                        } else {
                            Intent serviceIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
                
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Both ids play the row the same way as tapping it.
            case 14:
			case 15:
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
				
			case 16: {
	    		// Pause
				
				boolean sameListAndSelectedSong = false;
		        // Pause, stop and reset act on the service only when it plays this same list and
		        // the row is its current track. Otherwise the break falls through to return true with no
		        // effect.
		        if (audioService != null && playlist != null) {
		        	if (playlist.isSameAs(audioService.getPlaylist())) {
		        		if (playlist.isCurrentIndex(position)) {
		        			sameListAndSelectedSong = true;
		        		}
		        	}
		        }

				if (!sameListAndSelectedSong) {
					break;
				}
				
				// Service flags are reset before the pause command, matching what playTrackAt
				// sets.
				audioService.playerType = 0;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio338546.this, audioService.getClass());
				startService(serviceIntent);
				return true;
			}
				
			case 17: {
				// Stop
				
				boolean sameListAndSelectedSong = false;
		        if (audioService != null && playlist != null) {
		        	if (playlist.isSameAs(audioService.getPlaylist())) {
		        		if (playlist.isCurrentIndex(position)) {
		        			sameListAndSelectedSong = true;
		        		}
		        	}
		        }

	    		if (!sameListAndSelectedSong) {
	    			break;
	    		}

				audioService.playerType = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio338546.this, audioService.getClass());
				startService(serviceIntent);
				return true;
			}
				
			// Resetting the current track also rewinds playback; for any row the cache service's
			// stored size for its URI is set to 0 when that service is bound, and the list is
			// redrawn to show it.
			case 18:
				// Reset
				if (audioService != null && playlist != null) {
			    	boolean isPlaylistChanged = false;

			        boolean sameListAndSelectedSong = false;
		        	if (playlist.isSameAs(audioService.getPlaylist())) {
		        		if (playlist.isCurrentIndex(position)) {
		        			sameListAndSelectedSong = true;
		        		}
		        	}

		        	if (sameListAndSelectedSong) {
		    			audioService.playerType = 0;
		    			audioService.setAutoPlay(false);
		    			audioService.seekTo(0);
		    			if (cacheService != null) {
		    				cacheService.setSize(playlist.getUri(position), 0);
		    			}
		    			isPlaylistChanged = true;
		    		} else if (cacheService != null) {
	    				cacheService.setSize(playlist.getUri(position), 0);
	    				isPlaylistChanged = true;
		    		}

		        	if (isPlaylistChanged) {
		        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        		if (adapter != null) {
		        			adapter.notifyDataSetChanged();
		        			return true;
		        		}
		        	}
				}
				
				break;

			default:
				return super.onContextItemSelected(item);
		}
		
    	return true;
    }

	private static String getEventName() {
		// Evaluates to audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio338546_activity_title);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs after the user returns from the write-settings screen. If the permission is now
		// held and a request is still pending, the flow continues with the storage permission;
		// otherwise the pending request is dropped.
		switch(requestCode) {
			case REQUEST_MODIFY_AUDIO_SETTINGS:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingItemIndex != -1) {
						requestStorageAndSet(permissionRequestCode, pendingItemIndex);
					}
				} else {
					permissionRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4, so the alarm request 3 becomes
		// type 4. The pending state is cleared afterwards whatever the result.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, 1);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, 2);
				}
				break;
			case REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio338546_activity_title);
		
		// The player controls are inflated into the stub; keeping View.NO_ID as the inflated id
		// leaves the children's own ids in place for the findViewById calls below.
		ViewStub layoutStub = (ViewStub) findViewById(R.id.music_controls);
		if (layoutStub != null) {
			layoutStub.setLayoutResource(R.layout.music_controls);
			layoutStub.setInflatedId(View.NO_ID);
			View v = layoutStub.inflate();
			if (v == null) {
				layoutStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// Local flag, separate from the field, that also turns true when a track info fetch was in
		// progress, so the saved playlist is loaded with a max age of 0 in that case.
		boolean showingTrackInfo = false;

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The value is fetched only while it is still -1, so a later onCreate on the same instance
		// keeps it.
		if (defaultStationColor == -1) defaultStationColor = AppUtils.getAppIndex(this);

		// The restored keys must match those written in onSaveInstanceState, including the
		// spelling of LastBad7Html.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true;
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
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingAutoplay = false;
		
		// When no load is running, expandable playlists load from the manager's saved file
		// asynchronously and arrive through PLAYLIST_LOADED; others are built here from four
		// parallel resource arrays and shown at once.
		if (!Audio338546_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio338546_track_types, R.array.Audio338546_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist, reloading it when it is more than 24 hours old
				// unless track info is being shown.
				loadPlaylistWithMaxAge(showingTrackInfo != true && this.showingTrackInfo != true ? ONE_DAY_MILLIS : 0);
			} else {
				// Titles, descriptions and types are matched to files by index in the resource
				// arrays, and the saved shuffle and repeat modes are applied before build().
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio338546/playlist_711100_617121_338546";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio338546_track_files,
						R.array.Audio338546_track_titles, R.array.Audio338546_track_descriptions,
						R.array.Audio338546_track_types);
				resourceExpander.source = PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			
			// A playlist load is already in progress.
			
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio338546_track_types, R.array.Audio338546_track_files);
			}

			if (Audio338546_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust music volume while this screen is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
		
		// -1 asks applyToolbarTheme to take the colour from the toolbar theme until a swatch
		// colour arrives in onToolbarSwatchReady.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stores a playlist built from the folder and saved modes with the manager, then sends EXPAND
	 * with the four resource array ids. SAVE_AFTER_EXPANDING makes the manager write the JSON
	 * file, and the result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio338546_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio338546/playlist_711100_617121_338546";
		
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.className = getClass().getName();
		
		Playlist expandedPlaylist = expander.build();
		Audio338546_PlaylistManager.setLoadedPlaylist(expandedPlaylist);

		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio338546_track_files);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio338546_track_titles);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio338546_track_descriptions);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio338546_track_types);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338546_playlist.json");
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshProgress();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).
					inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.Audio338546_activity_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both closing paths clear the flag so the dialog is not rebuilt after
							// a rotation.
							showingTrackInfo = false;
				        } })
				    .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface di) {
							showingTrackInfo = false;
						} })
					.create();
				break;
				
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the wait also cancels the fetch and removes the dialog, so the next
				// request creates a fresh one and prepares it again.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
				            trackInfoTask = null;
				            trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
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

		// The title falls back to a placeholder. Artist, album, year, shoutcast and description
		// each show heading, divider and text together only when their value is non-empty, and are
		// hidden as a group otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				
				
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				
				
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}


				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}

					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}

					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}


				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable so it runs after
						// the new text has been laid out; scrolling earlier could be clamped to
						// the old content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}

					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Picks the fetch by kind: live streams use MetadataTask, assets use AssetInfoTask on
			// a file descriptor, and anything else uses RemoteInfoTask. Each path ends in
			// showTrackInfo, which replaces dialog 3 with dialog 2.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					// A stream that failed last time is shown with empty metadata at once instead
					// of being asked again.
					if (!isNewBadHtml(item.uri)) {
						showTrackInfo(item, TrackMetadata.empty());
						return;
					}

					trackInfoItem = item;

					MetadataTask.MetadataCallback callback = new MetadataTask.MetadataCallback() {
						@Override
						public void onError(String url, int code) {
								// The failing URI is remembered for the check above; a success
								// clears it.
								lastBadHtml = item.uri;
								showTrackInfo(item, TrackMetadata.empty());
						}
						@Override
						public void onMetadata(TrackMetadata metadata) {
								lastBadHtml = null;
			                    showTrackInfo(item, metadata);
						}};
	                MetadataTask task = new MetadataTask(callback);
	                trackInfoTask = task;
	                task.execute(item.uri);
				} else {
					trackInfoItem = item;

					TrackInfoCallback callback = new Audio338546$17(this, item);
	                if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
		                trackInfoTask = task;

		                try {
			                String url = item.uri;
			                // Asset paths are relative to the playlist folder: uri a.mp3 with
			                // folder F opens F/a.mp3, and an empty or missing folder uses the uri
			                // as is.
			                String assetFolder = playlist != null ? playlist.folder : null;
			                if (assetFolder != null && !"".equals(assetFolder)) {
			                	url = assetFolder + "/" + url;
			                }
			                AssetFileDescriptor afd = getAssets().openFd(url);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

			                trackInfoTask = null;
			                trackInfoItem = null;
							
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
			   						public void run() {
										showTrackInfo(item, TrackMetadata.empty());
			   						}});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
		                trackInfoTask = task;
		                task.execute(item.uri);
					}
				}
			} else {
				// With no item to describe, the progress dialog is removed and an error toast
				// shown, again posted to run after preparation.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
				        	removeDialog(3);
							Toast.makeText(
								Audio338546.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}});
				}
			}
		}
	}

    private boolean isNewBadHtml(String url) {
        // Also true whenever lastBadHtml is null, so any non-null URI counts as new until one
        // fails; a null URI is never new.
        return (url != null && !url.equals(lastBadHtml));
    }

	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Task references are cleared at once, and the dialog swap is posted to the UI handler so
		// it is safe to call from task callbacks and from inside onPrepareDialog.
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					// New info always opens scrolled to the top; only a restored dialog reuses a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the track info fields shown by the track info dialog.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		// Comparison is by identity with the shared empty instance. With real metadata the title
		// becomes the item title, a blank line, then the song title when one exists, and the
		// shoutcast text lists status, current and unique listeners, peak, maximum and bitrate on
		// five lines.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections
		// and only title, shoutcast block and description can appear.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Initialize the shuffle mode submenu
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubmenu != null) {
				ShuffleMode shuffleMode = getSavedShuffleMode();
				int shuffleModeId;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleModeId = R.id.shuffle_mode_off;
				} else {
					shuffleModeId = R.id.shuffle_mode_on;
				}
				
				MenuItem shuffleModeOptionMenuItem = shuffleModeSubmenu.findItem(shuffleModeId);
				if (shuffleModeOptionMenuItem != null) {
					shuffleModeOptionMenuItem.setChecked(true);
				}
			}
		}
		
		// Initialize the repeat mode submenu
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubmenu != null) {
				RepeatMode repeatMode = getSavedRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				
				// repeatModeId keeps its default of the off entry if the mode matches none of the
				// cases.
				switch (repeatMode) {
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
				}
				
				MenuItem repeatModeOptionMenuItem = repeatModeSubmenu.findItem(repeatModeId);
				if (repeatModeOptionMenuItem != null) {
					repeatModeOptionMenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;

		boolean playlistIsActive = false;
		
		switch (v.getId()) {
			case R.id.play:
				// Play hands this screen's playlist to the service and starts it at the current
				// index, or at 0 when there is no playlist; without a bound service the tap does
				// nothing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent intent;
					intent = new Intent(audioService.getPlayAction(), null, Audio338546.this, audioService.getClass());
					intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio338546.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio338546.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
		        // When the service plays this list, the service changes track and the list follows
		        // through broadcasts. Otherwise only the highlighted row moves locally and the
		        // list is redrawn, without starting playback.
		        if (audioService != null && playlist != null) {
		        	if (playlist.isSameAs(audioService.getPlaylist())) {
		                playlistIsActive = true;
		            }
		        }
				if (playlistIsActive) {
					Intent intent = new Intent(audioService.getPrevAction(), null, Audio338546.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
		    			adapter.notifyDataSetChanged();
					}
				} else {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
		        if (audioService != null && playlist != null) {
		        	if (playlist.isSameAs(audioService.getPlaylist())) {
		                playlistIsActive = true;
		            }
		        }
				if (playlistIsActive) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio338546.this, audioService.getClass());
					startService(intent);
			    } else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
		    			adapter.notifyDataSetChanged();
					}
		        } else {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
				break;
			case R.id.indicator_shuffle:
				// Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, each with a toast naming the new mode.
				if (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				RepeatMode repeatMode = getSavedRepeatMode();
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
				break;
		}
	}

	/**
	 * The Broadcast receiver from the Audio Service. It is used to monitor state changes in the
	 * AudioService and adjust the UI accordingly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * All four actions are dropped while the service is playing a different list, so another
		 * screen's playback cannot change this screen's controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignore intent broadcasts that refer to a different playlist
			
	        boolean playlistIsActive = false;
	        if (audioService != null && playlist != null) {
	        	if (playlist.isSameAs(audioService.getPlaylist())) {
	                playlistIsActive = true;
	            }
	        }
		    if (!playlistIsActive) {
				return;
			}
        	String action = intent.getAction();
        	if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
        		// State changed, get state and update UI accordingly
        		String stateName = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
        		intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
        		
        		// The state arrives as an enum name and is parsed back with valueOf.
        		PlaybackState state = PlaybackState.valueOf(stateName);
        		switch (state) {
        			case Playing:
	        			refreshPlaybackUi();
	    				updatePlayPauseButtons(true);
	        			if (blinker != null && currentTimeView != null) {
	        				blinker.stop();
	        				currentTimeView.setVisibility(View.VISIBLE);
	        			}
        				break;
        				
        			case Paused:
						updatePlayPauseButtons(false);
	        			if (blinker != null) {
	        				blinker.start();
	        			}
        				break;
        				
        			case Stopped:
        				// The seek bar is looked up again here because onStop clears the cached
        				// reference.
        				if (seekBar == null) {
        					seekBar = (SeekBar) findViewById(R.id.seekbar);
        				}
        				if (seekBar != null) {
        					seekBar.setProgress(0);
        				}
        				setCurrentTimeText("0:00");
        				updatePlayPauseButtons(false);
	        			if (blinker != null && currentTimeView != null) {
	        				blinker.stop();
	        				currentTimeView.setVisibility(View.VISIBLE);
	        			}
        				
        				// A stopped service clears the title unless it already shows the no-track
        				// text.
        				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
        					setTrackTitle("");
        				}
        				break;

        			case Preparing:
        				if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
        				}
        				updatePlayPauseButtons(true);
	        			if (blinker != null && currentTimeView != null) {
	        				blinker.stop();
	        				currentTimeView.setVisibility(View.VISIBLE);
	        			}
        				if (seekBar != null) {
        					seekBar.setProgress(0);
        				}
        				setCurrentTimeText("0:00");
        				break;
        		}
            	// The list is redrawn after every state change so row indicators follow the
            	// service.
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
        	} else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
        		// The play progress has changed, but not the state; just update position-based UI
        		if (seekBar != null) {
					int position = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		        // The text for Now Playing has changed, refresh the UI
				String songText = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the no-track text. When the service is stopped and the title
				// shows something other than that text, the new text is replaced by an empty
				// title.
				if (!(songText != null && songText.length() != 0)) {
					songText = getString(R.string.no_track);
				} else {
			        if (audioService != null && (audioService.getState() == PlaybackState.Stopped)) {
			            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			            	songText = "";
			            }
			        }
				}

				setTrackTitle(songText);
			} else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
		        // Show the error message in place of the track title
				String error = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
            }
		}
	}

	/**
	 * The Broadcast receiver for the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
        }
	}

	/**
	 * The Broadcast receiver for the SetRingtoneService. It is used to monitor when setting a
	 * ringtone succeeds or fails.
	 *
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

	/**
	 * The Broadcast receiver for the playlist manager. It is used to monitor when expanding,
	 * loading, or saving a playlist succeeds or fails.
	 *
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service takes the new list when it
				// has no list or its list matches the old one, and keeps a different list it is
				// playing.
				boolean mustReplaceService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					mustReplaceService = false;
				}
				
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();
				
				Playlist newPlaylist = Audio338546_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// A freshly loaded list is saved straight back, so the stored file picks up
					// the modes applied above.
					savePlaylist();
					if (mustReplaceService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					
					refreshPlaybackUi();
					
					// A paused service on this list restarts the blinking time label, matching
					// what onServiceConnected does.
					if (audioService != null) {
			        	if (isPlaylistActive()) {
			        		if (audioService.getState() == PlaybackState.Paused) {
			        			if (blinker != null) {
			        				blinker.start();
			        			}
			        		}
			        	}
			        }
				}

			} else if ("com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean mustReplaceService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					mustReplaceService = false;
				}
				
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();
				
				Playlist newPlaylist = Audio338546_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (mustReplaceService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

				}
				
				// Progress stops whether or not the manager returned a playlist.
				stopRefreshProgress();
			} else if ("com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track selected
	 * when it is still in the new playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers assign playlist = newPlaylist first, so the equals check at 1672 compares
		// the service's list with the new list. When the service holds a different instance of the
		// same list, the track it is playing is carried over to the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called only when the service already has a playlist, before the comparisons
				// below.
				Playlist.prepare();

				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while it still points at the item being
					// played. Otherwise the item is searched in the new list, first as an item and
					// then by URI; for example a service at index 3 playing an item now found at 5
					// moves the new list to 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list also takes the service's playback state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, because it is saved in the instance
		// state and compared against the no-track text by the receiver.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void playTrackAt(int position) {
		// The item is read from the adapter, so nothing plays until refreshPlaylistView has
		// installed one; a null service also skips playback.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
			
    	if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio338546.this, audioService.getClass());
			intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached view makes refreshPlaylistView's title check fail, so
			// refreshPlaybackUi reloads the title from the service for the new track.
			trackTitleView = null;

			// If the service has not been bound yet, do so now. Otherwise,
			// refresh the UI to show info for the new playing track.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
	
	private void requestStorageAndSet(final int permissionRequestId, final int position) {
		this.permissionRequestCode = permissionRequestId;		// 1 for ringtone, 2 for notification, 3 for alarm
		pendingItemIndex = position;

		int permissionCheck = ContextCompat.checkSelfPermission(this, 
		        Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Without storage permission the request is made, after an explanation when the platform
		// advises one, and the result returns through onRequestPermissionsResult under the same
		// code; this method then returns with the request still pending.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	String message = getString(R.string.file_save_permission_request);
	        	showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						 switch (which){
					        case DialogInterface.BUTTON_NEGATIVE:
				    			resetPermissionRequest();
					            break;
					        case DialogInterface.BUTTON_POSITIVE:
					    		ActivityCompat.requestPermissions(Audio338546.this,
					                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                    permissionRequestCode);
					            break;
					        default:
				    			resetPermissionRequest();
					            break;
						 }
					}
	        		}, new DialogInterface.OnCancelListener() {
				    			@Override
				    			public void onCancel(DialogInterface dialog) {
				    				resetPermissionRequest();
				    			}});
	        } else {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    permissionRequestId);
	        }
	        return;
		}
		
		// With permission already held, the request code maps to a sound type at once, 3 becoming
		// alarm type 4, and the pending state is cleared.
		switch (permissionRequestId) {
			case 1: startSetRingtoneService(position, 1);
					break;
			case 2: startSetRingtoneService(position, 2);
					break;
			case 3: startSetRingtoneService(position, 4);
					break;
		}
		
		this.permissionRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	@Override
	protected boolean isParentReachable() {
		boolean isReachable = parentNavHelper.isReachable(this, "material");
		return isReachable;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		String[] parentClassNames = null;
		parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	/**
	 * The playlist reaches the manager through its static setLoadedPlaylist rather than the
	 * intent, so it must be set before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.action.SAVE", null, this, Audio338546_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338546_playlist.json");
		
		Audio338546_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(intent);
	}
	
	private void loadPlaylistWithMaxAge(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.action.LOAD", null, this, Audio338546_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338546_playlist.json");
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		
		startService(intent);
	}

	@Override
	protected void onRestart () {
		super.onRestart();
		
		// On return to the screen, an expandable list is brought up to date from the manager's
		// last status: an expanded list is expanded again, and a saved one is reloaded if older
		// than a day.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus readStatus = Audio338546_PlaylistManager.readStatus(this);
			if (readStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (readStatus == PlaylistStatus.SAVED) {
					// Reload the playlist if the saved one is more than 24 hours old.
					loadPlaylistWithMaxAge(ONE_DAY_MILLIS);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is left out and onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
        super.onStart();

	    playerType = PodcastPreferences.getPlayerType(this);
	    
		// Binding also sends the START action with player type 0; the flag blocks a second bind
		// until the connection arrives or onStop resets it.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.brametia.scaryringtonestodays.audio.action.START", null, Audio338546.this, AudioService.class);
			intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and nulls it, so one onStart and onStop cycle never registers a receiver
		// twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
			filter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
		    filter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
		    filter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brametia.scaryringtonestodays.Audio338546.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
        super.onStop();
        
        // The playlist is saved unless the manager reports a save already running.
        if (playlistExpandable && !Audio338546_PlaylistManager.isSaving(this)) {
        	savePlaylist();
        }
        
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart rebinds; the service reference itself is
        // cleared only in onDestroy.
        if (serviceBound) {
        	unbindService(audioServiceConnection);
        	serviceBound = false;
        	serviceStartRequested = false;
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

        if (blinker != null) {
        	blinker.stop();
        	if (currentTimeView != null) {
        		currentTimeView.setVisibility(View.VISIBLE);
        	}
        }

        // Cached views are dropped so the setters and receivers look them up again after restart.
        trackTitleView = null;
        seekBar = null;
        
    	stopRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// -1 means no swatch colour; the player background then keeps its layout colour while the
		// text and icon colours are still applied.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			
			// Set the the PlayerView background color to match the hue
	        // of the toolbar
			LinearLayout playerView = (LinearLayout) findViewById(R.id.music_controls);
			if (playerView != null) {
				playerView.setBackgroundColor(this.swatchColor);
			}
		}
		
        // Set all the icons and text to the toolbar text/icon color
		applyToolbarTheme(titleColor);
	}

	private void applyToolbarTheme(int titleColor) {
		// With -1 the colour comes from the toolbar theme's text colour; if that theme attribute
		// does not resolve, activeColor keeps its previous value.
		if (titleColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				activeColor = titleColor;
			}
		} else {
			activeColor = titleColor;
		}

		// inactiveColor starts equal to activeColor and is derived from it through the theme when
		// one resolves; shuffle and repeat start inactive and are recoloured by their update
		// methods.
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onDestroy() {
    	super.onDestroy();

    	// A pending track info fetch is cancelled so its callback does not post dialogs to a
    	// destroyed activity.
    	if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

    	audioService = null;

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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a click on a row no longer in the adapter, are ignored.
		if (position < 0) {			
			return;
		}
		
		playTrackAt(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	private String getSoundTypeName(int ringtoneType) {
		int resourceId;
		// Accepts the sound type codes 1, 2 and 4 used by startSetRingtoneService and throws on
		// any other value.
		switch (ringtoneType) {
			case 1:
				resourceId = R.string.ringtone;
				break;
			case 2:
				resourceId = R.string.notification_sound;
				break;
			case 4:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}

	private void startRefreshProgress() {
		// If the menu item exists the progress shows at once; otherwise the flag stays true and
		// onCreateOptionsMenu starts it once the item is created.
		boolean startAtOnce = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startAtOnce = false;
		}
		startProgressWhenReady = startAtOnce;
    }

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
    }
	
	private boolean isPlaylistActive() {
        boolean playlistIsActive = false;
        if (audioService != null && playlist != null) {
        	if (playlist.isSameAs(audioService.getPlaylist())) {
                playlistIsActive = true;
            }
        }
	    return playlistIsActive;
	}

	private boolean hasCachedFile(String url) {
		// Requires the bound cache service for the file path; with no service or an empty URL the
		// answer is false.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing this same list, so exactly one of the two
		// buttons is visible at a time.
		boolean showPause = playing && isPlaylistActive();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
        	if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
    			playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
        	if (showPause) {
    			pauseButton.setVisibility(View.VISIBLE);
        	} else {
    			pauseButton.setVisibility(View.GONE);
			}
        }
	}
	
	private SharedPreferences getPrefs() {
		// A shared preferences file for modes, separate from getPreferences, which holds this
		// activity's scroll and track state.
		return getSharedPreferences("com.brametia.scaryringtonestodays.AudioActivity", Context.MODE_PRIVATE);
	}

	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode repeatMode = null;
		if (prefs != null) {
			// Missing preferences default to OFF. The playlist, then the service, then OFF are
			// used only when the preferences object itself is null.
			final String repeatModeName = RepeatMode.OFF.name();
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", repeatModeName));
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		
		return repeatMode;
	}

	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode shuffleMode = null;
		if (prefs != null) {
			// Same lookup order as the repeat mode, with SEQUENTIAL as the default.
			final String shuffleModeName = ShuffleMode.SEQUENTIAL.name();
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", shuffleModeName));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		
		return shuffleMode;
	}
	
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		// The adapter is created once and afterwards only given the new playlist, so row click and
		// context menu listeners stay attached.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio338546));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
    		int scrollToPosition = prefs.getInt("listIndex", 0);
        	if (layoutManager != null) {
            	layoutManager.scrollToPosition(scrollToPosition);
            }
    	}

        // Pending autoplay starts track 0 only when the service is stopped, or paused on another
        // list, so playback the user left running is not restarted.
        if (pendingAutoplay) {
    		if (playlist != null && audioService != null) {
                boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
    			if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsActive)) {
    				playTrackAt(0);
    			}

    			pendingAutoplay = false;
    		}
        }
	}

	private void setTotalTimeText(String duration) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(duration);
		}
	}

	private void setCurrentTimeText(String position) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(position);
		}
	}

	private void savePlaylistState() {
		int scrollToPosition = 0;

        	// The first fully visible row is stored, with NO_POSITION mapped to 0 when no row is
        	// fully visible, so refreshPlaylistView can scroll back to it.
        	if (layoutManager != null) {
            	scrollToPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            	if (scrollToPosition == RecyclerView.NO_POSITION) {
            		scrollToPosition = 0;
            	}

            	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				if (prefs != null) {
            		SharedPreferences.Editor edit = prefs.edit();
            		if (edit != null) {
            			edit.putInt("listIndex", scrollToPosition);
            			if (playlist != null) {
        					// This assumes playbackState is never null. A null value would throw
        					// here.
        					edit.putString("playerState", playlist.playbackState.name());
        					edit.putInt("currentTrack", playlist.getCurrentIndex());
            			}
            			// commit writes synchronously, so the values are on disk before onPause
            			// returns.
            			edit.commit();
            		}
            	}
            }
	}
	
	private void refreshPlaybackUi() {
		// The seek bar is looked up each time, since onStop drops it; controls are enabled only
		// while the service plays this list.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
	        if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second updater, which keeps rescheduling itself while
					// playback continues.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when this list is the active one; the
						// time label still follows the drag in either case.
						if (fromUser && audioService != null) {
				            if (isPlaylistActive()) {
				            	audioService.seekTo(progress);
			            	}
				            
				            setCurrentTimeText(TimeFormatter.format(progress));
			            }
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// false.
		boolean hasTelephony = (telMgr == null ? true : (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false : true));
		return hasTelephony;
	}
	

	/**
	 * Calls startService() for the SetRingtoneService.
	 * @param itemPosition The zero-based index of the selected track in the current playlist.
	 * @param ringtoneType 1 for ringtone, 2 for notification sound, 4 for alarm sound.
	 */
	private void startSetRingtoneService(int itemPosition, int ringtoneType) {
		// Checks run in order: mounted storage, a playlist, a valid row, not a live stream, and
		// telephony for ringtones; each failure shows its own toast instead of starting the
		// service.
		boolean externalStorageIsAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalStorageIsAvailable) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemPosition)) {
					item = playlist.getItem(itemPosition);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneType == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String buildListeningText(AudioItem item) {
    	// Builds title (artist, album, year) from the parts present, adding the URI for remote
    	// items. For example, title Song with artist A and year 1999 gives Song (A, 1999); with no
    	// title the URI alone is used. The result is wrapped in the listening_to string.
    	String url = "";
    	
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				url = item.title;
				if (hasArtist || hasAlbum || hasYear) {
					url += " (";
					if (hasArtist) {
						url += artist;
						if (hasAlbum) {
							url += ", " + album;
						}
						if (hasYear) {
							url += ", " + year;
						}
					} else {
						if (hasAlbum) {
							url += album;
							if (hasYear) {
								url += ", " + year;
							}
						} else {
							if (hasYear) {
								url += year;
							}
						}
					}
					url += ")";
				}
				if (item.isRemote()) {
					if (url.length() > 0) {
						url += " ";
					}
					url += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				url = item.uri;
			}
		}
		
		String text = getString(R.string.listening_to, url);
		return text;
	}

	private void requestWriteSettingsAndSet(final int permissionRequestId, final int position) {
		this.permissionRequestCode = permissionRequestId;		// 1 for ringtone, 2 for notification, 3 for alarm
		pendingItemIndex = position;

    	String message = getString(R.string.write_settings_permission_request);
    	showConfirmDialog(message,
    			new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
						 switch (which) {
    						case DialogInterface.BUTTON_NEGATIVE:
    			    			resetPermissionRequest();
    							break;
    							
    						case DialogInterface.BUTTON_POSITIVE:
								// The settings screen is opened for this package, and its return
								// arrives in onActivityResult under REQUEST_MODIFY_AUDIO_SETTINGS.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
								Audio338546.this.startActivityForResult(intent, REQUEST_MODIFY_AUDIO_SETTINGS);
    							break;

    						default:
    			    			resetPermissionRequest();
    							break;
						 }
    				}},
    			new DialogInterface.OnCancelListener() {
		    			@Override
		    			public void onCancel(DialogInterface dialog) {
		    				resetPermissionRequest();
		    			}
    				});
    }
	
	private boolean canWriteSettings() {
		// The write-settings permission is checked only from API 23; older versions report it as
		// held.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * Resets the pending permission request code and the pending item index.
	 */
	private void resetPermissionRequest() {
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	private void showToast(String text) {
		if (text == null || text.length() == 0) {
    		// Don't show anything for nulls or zero-length strings
    		return;
    	}
    	
    	// One Toast is reused, so rapid mode changes replace the message instead of queueing
    	// several.
    	if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Choosing shuffle reorders this screen's list immediately. The service's list is
			// reshuffled only when its order differs from this list, so a shared or identically
			// ordered list is not shuffled twice.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean isPlaylistChanged = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
				if (isPlaylistChanged) {
					servicePlaylist.shuffle();
				}
			}
        }

		updateShuffleIcon(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, the same key getSavedShuffleMode reads.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			// The service applies the mode itself; this screen's list gets the field set directly,
			// and the mode is persisted for the next launch.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
        }
			
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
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

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (icon != null) {
			int color;
			
			// OFF shows the plain icon in the inactive colour; ONE_TRACK shows the repeat-one icon
			// and ALL_TRACKS the plain icon, both in the active colour applied after the switch.
			switch (repeatMode) {
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
					
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
					
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			int color;
			
			// SHUFFLE only recolours and keeps the drawable already set; SEQUENTIAL resets the
			// drawable and uses the inactive colour.
			switch (shuffleMode) {
				case SEQUENTIAL: 
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
					
				case SHUFFLE:
					color = activeColor;
					break;

				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, 
			final DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener receives both buttons, so callers switch on which to tell OK
        // from Cancel.
        new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(R.string.confirm_ok_button, onClickListener)
		.setNegativeButton(R.string.confirm_cancel_button, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
	}

	/**
	 * Brings the cache state of the playlist's tracks in line with the files on disk and the
	 * playback state of the audio service.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio338546 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheAvailable = NetworkState.isCacheAvailable();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When this list is not active, rows are compared with an empty item, so no
					// row counts as current.
					AudioItem currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled each pass, so the cancel(true) in onStop ends a
					// long walk early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A cache entry marked downloaded loses that mark when its file is
								// gone or the cache is unavailable.
								if (cacheItem.downloaded && !(cacheAvailable && activity.hasCachedFile(url))) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.startDownload(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playlistIsActive || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playlistIsActive && isCurrent) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// cache state.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(url, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked against the files.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
									&& !(cacheAvailable && activity.hasCachedFile(url))) {
								activity.cacheService.setDownloaded(url, false);
								changed = true;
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
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

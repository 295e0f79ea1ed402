/*
 * Shows a list of audio tracks, drives a bound playback service through action intents, and lets
 * each track be played, shared, cached or set as ringtone, notification or alarm sound. The
 * playlist is either built directly from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio229117_PlaylistManager, which returns it through a static slot and broadcasts. The
 * playlist field is shared with the list adapter and the service, and whichever of playlist and
 * service arrives second starts the one-time auto-play. Receivers and the service binding are set
 * up in onStart and removed in onStop.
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

import java.io.File;
import java.io.IOException;

/**
 * Receives three kinds of callbacks: player button clicks through onClick, row taps through
 * onItemClick, and per-row context menus through onCreateItemContextMenu, whose group ids
 * onContextItemSelected decodes again.
 */
public class Audio229117 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean loggingEnabled = true;

    /**
     * Appended to the fixed asset folder prefix that both onCreate and expandPlaylist give their
     * playlist builders.
     */
    private static final String PLAYLIST_NAME = "711100_617121_229117";

    /**
     * Shared by all instances; isParentReachable passes it this activity and the string
     * "material".
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Set from the binder when playlistServiceConnection connects and cleared in onDestroy; nearly
	 * every action checks it for null and then does nothing, or falls back to changing the local
	 * playlist.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set only by cacheServiceConnection; when it is null, download and delete requests start
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop; while it runs it reports cache changes back through
	 * onPostExecute.
	 */
	private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation seen in onCreate, or -1 when no display was available; onPause stops
     * playback only when the rotation still equals this value, so a pause caused by rotating keeps
     * the sound going.
     */
    private int initialRotation = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause; onDestroy and
	 * onUserLeaveHint leave playback running while it is set, because the activity is being
	 * recreated.
	 */
	private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is asked for before the options menu exists; onCreateOptionsMenu
     * applies it once refreshMenuItem is found. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item; true when the playlist is expandable, otherwise
     * onCreateOptionsMenu removes the item.
     */
    private boolean refreshPending;
    /**
     * Whether the playlist comes from Audio229117_PlaylistManager rather than from a direct build;
     * it gates loading, the save in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared after the first check, whether or not a track was started.
     */
    private boolean autoPlayPending;

    /**
     * Handed to the adapter and to the service; onServiceConnected may replace it with the
     * service's own instance when both describe the same list.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoadTask;
    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarSwatchColor;
	/**
	 * Last playback error text shown in the title view, saved so that onCreate can show it again
	 * after recreation.
	 */
	private String statusText;

    /**
     * -1 until onCreate fills it from AppUtils.getAppIndex; passed to AppUtils.getAppName when
     * share text needs a fallback.
     */
    int themeColor = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) of a ringtone request that waits on a
     * permission, or -1; it also serves as the storage permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Track position belonging to pendingPermissionType, or -1. Both fields are reset after every
     * grant, refusal or cancel.
     */
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so repeated taps update a single message instead of
     * creating a new Toast each time.
     */
    private Toast toast = null;
    private int unsetMarkerA = 0xDFFFFFFF;
    private int unsetMarkerB = 0xDFFFFFFF;
	/**
	 * serviceBound tracks a live connection. serviceStartRequested is set when bindService is
	 * called, before the connection arrives, so a second onStart does not bind again. onStop
	 * resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	
    /**
     * Each flag adds its context menu entry in onCreateItemContextMenu and is checked again when
     * the entry is chosen; sharing is off both as a row entry and as a toolbar action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * Visibility to apply on the next blink; it flips after each use, so successive runs alternate
     * between shown and hidden.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created along with the activity, so posted runnables run on the main thread; the track info
     * callbacks use it to reach the UI.
     */
    private final Handler uiHandler = new Handler();

    /**
     * On connect, stores the service and reconciles the playlists. A service with no list takes
     * this playlist. A service already holding the same list lends its instance back to the
     * activity and adapter. A service on another list is left alone.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		@Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service that can be empty, so audioService may
            // still be null here.
            ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

            // Without a playlist yet, refreshList runs the auto-play check later, once the
            // playlist exists.
            if (playlist == null || audioService == null) {
            	return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                // Player type 1 is set each time the service is handed this activity's list; the
                // same value goes into the PLAYER_TYPE extra of the start intents.
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(servicePlaylist)) {
                // Adopting the service's instance keeps its current index and playback state
                // visible in the list.
                playlist = servicePlaylist;
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // autoPlayPending is set only on a fresh onCreate. If the playlist arrived before the
            // service did, the first track starts here when the service is stopped, or paused on
            // a different playlist.
            if (autoPlayPending) {
                boolean serviceIsCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                                && !serviceIsCurrentList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

		@Override
        public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
        }
    };
    
    /**
     * On connect, stores the cache service and asks it to load its cache data file; on disconnect,
     * clears the bound flag and playlistLoadTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.requestLoad("Audio229117_cache.dat");
        }

		@Override
        public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			playlistLoadTask = null;
        }
    };

    // Toggles the current time display on and off
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the position updates have looked up currentTimeView.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

	/**
	 * Dispatches player buttons by view id. Play, pause and stop become startService intents that
	 * use the action strings the service supplies. Previous and next go to the service only when
	 * it plays this list; otherwise they move the local cursor.
	 */
	@Override
    public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist first, so TRACK_INDEX refers to it; the index
                // is taken from the playlist cursor, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
            	Intent intent = new Intent(audioService.getPlayAction(), null, this,
            			audioService.getClass());
            	int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            	intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
            			trackIndex);
            	intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE",
                		1);
            	startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
            	Intent intent = new Intent(audioService.getPauseAction(), null, this,
            			audioService.getClass());
            	startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
            	Intent intent = new Intent(audioService.getStopAction(), null, this,
            			audioService.getClass());
            	startService(intent);
            }
        } else if (viewId == R.id.prev) {
        	// isPlayingPlaylist also guarantees that audioService is non-null for the intent
        	// below.
        	if (isPlayingPlaylist()) {
            	Intent intent = new Intent(audioService.getPrevAction(), null, this,
            			audioService.getClass());
            	startService(intent);
        	} else {
        		// Moving the cursor locally and notifying the adapter redraws which row is marked
        		// current, without touching playback.
        		if (playlist != null) {
        			playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
        		} else {
                    Toast.makeText(this, R.string.error_no_playlist,
                   			Toast.LENGTH_LONG).show();
                }
        	}
        } else if (viewId == R.id.next) {
        	if (isPlayingPlaylist()) {
            	Intent intent = new Intent(audioService.getNextAction(), null, this,
            			audioService.getClass());
            	startService(intent);
        	} else {
        		if (playlist != null) {
        			playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
        		} else {
                    Toast.makeText(this, R.string.error_no_playlist,
                   			Toast.LENGTH_LONG).show();
                }
        	}
		} else if (viewId == R.id.indicator_shuffle) {
			String message = null;
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Each tap cycles the mode, OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS
			// back to OFF, with a toast naming the new mode.
			String message = null;
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				message = getString(R.string.repeating_current_song);
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				message = getString(R.string.repeating_all_songs);
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				message = getString(R.string.repeat_is_off);
				break;
			default:
				return;
			}
            setRepeatMode(repeatMode, message);
		}
    }

	/**
	 * The item id carries the row position given to menu.add in onCreateItemContextMenu, and the
	 * group id selects the action. Groups 1 to 3 set ringtone, notification or alarm sound, 4
	 * shares, 6 opens track info, and 11 to 19 handle caching and playback. Other groups go to the
	 * superclass.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
        int contextArg = trackIndex;
		// An id of -1 carries no row, so the item is left to the superclass.
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
            if (groupId == 1) {
                if (ringtoneMenuEnabled) {
                    // Setting a sound first needs write access to system settings. Without it the
                    // user goes through requestSettingsPermission, and onActivityResult resumes
                    // the request from the pending fields.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, contextArg);
                    } else {
                        requestSettingsPermission(1, contextArg);
                    }
                }
                return true;
            } else if (groupId == 2) {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, contextArg);
                    } else {
                        requestSettingsPermission(2, contextArg);
                    }
                }
                return true;
            } else if (groupId == 3) {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, contextArg);
                    } else {
                        requestSettingsPermission(3, contextArg);
                    }
                }
                return true;
            } else if (groupId == 4) {
                // Shares the row's label as plain text, using the app name when the label comes
                // back empty; a missing playlist or item shows an error toast and nothing is sent.
                if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextArg);
                    if (audioItem != null) {
                        String shareText = formatTrackLabel(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                AppUtils.getAppName(this,
                                    themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
                return true;
            } else if (groupId == 6) {
                // Stores the item as pendingItem and shows the progress dialog; onPrepareDialog
                // then starts the loader for it, and the result ends in the track info dialog.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextArg);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            } else {
				// A case below that breaks instead of returning still reaches the final return
				// true, so the menu item counts as handled.
				switch (groupId) {
				// Downloads the track with the autoplay flag set, directly through the bound cache
				// service or by starting AudioCacheService with a DOWNLOAD intent; live items and
				// items that are not downloadable are skipped.
				case 11:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(contextArg);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) {
                        break;
                    }
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.uri, false, true);
					} else {
						Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY",
								true);
						startService(intent);
					}
                    getEventName();
                    getActivityTitleForAnalytics();
					return true;
				// Same as 11, but with the autoplay flag false.
				case 12:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem audioItem2 = playlist.getItem(contextArg);
                    if (audioItem2 == null || !audioItem2.isDownloadable() || audioItem2.type.isLive()) {
                        break;
                    }
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem2.uri, false, false);
					} else {
						Intent intent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI",
								audioItem2.uri);
                        intent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY",
                                false);
						startService(intent);
					}
					return true;
				// Cancelling needs the bound cache service; this case has no intent fallback.
				case 13:
					if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(contextArg);
						if (cancelItem != null) {
							audioCacheService.cancelDownload(cancelItem.uri);
							return true;
						}
					}
					break;
				// Both ids start playback of the chosen row.
				case 14:
				case 15:
					playTrack(contextArg);
                    getEventName();
                    getActivityTitleForAnalytics();
					return true;
				// Pause applies only when the row is the current track of the list the service
				// plays; otherwise nothing is sent.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isCurrent =
								playlist.isSameAs(audioService.getPlaylist())
										&& playlist.isCurrentIndex(contextArg);
						if (isCurrent) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				// Stop follows the same current-track rule as pause.
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrent =
								playlist.isSameAs(audioService.getPlaylist())
										&& playlist.isCurrentIndex(contextArg);
						if (isCurrent) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				// For the playing row, seeks the service to 0 and, with a bound cache service,
				// records a size of 0 for the row's URI. For other rows only the size is reset,
				// and only when the cache service is bound. The list is redrawn when anything
				// changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean cleared = false;
						boolean isCurrent =
								playlist.isSameAs(audioService.getPlaylist())
										&& playlist.isCurrentIndex(contextArg);
						if (isCurrent) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setSize(playlist.getUri(contextArg), 0);
							}
							cleared = true;
						} else if (audioCacheService != null) {
							audioCacheService.setSize(playlist.getUri(contextArg), 0);
							cleared = true;
						}
						if (cleared) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
						}
					}
					break;
				// Deletes the row's cached copy, directly or by starting AudioCacheService with a
				// DELETE intent.
				case 19:
					if (playlist != null) {
                        AudioItem removeItem = playlist.getItem(contextArg);
						if (removeItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(removeItem.uri);
							} else {
								Intent intent = new Intent(
										"com.brametia.scaryringtonestodays.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI",
										removeItem.uri);
								startService(intent);
							}
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
    }

	/**
	 * Sets up the list, restores saved dialog and progress state, then gets a playlist. When the
	 * manager is idle, an expandable list is loaded through it and a fixed one is built here. When
	 * the manager is busy, only the refresh state is set, and the manager's broadcast delivers the
	 * list later.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio229117_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAppIndex(this);
        }

        boolean savedTrackInfoLoading = false;
        // A restored bundle brings back the track info fields, so an open info dialog or a pending
        // lookup survives recreation, along with the status text and the refresh flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // Records that a lookup was in progress, which changes the maximum age used for
            // loading below.
            savedTrackInfoLoading = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                showStatusText(statusText);
            }
            progressPending =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable =
                savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // Only a fresh start auto-plays; a recreated activity keeps whatever the service is doing.
        autoPlayPending = savedInstanceState == null;

        if (!Audio229117_PlaylistManager.isLoading(this)) {
        	playlistExpandable =
        			Playlist.isExpandable(this, R.array.Audio229117_track_types,
                            R.array.Audio229117_track_files);
        	// Expandable lists are loaded through the manager with a maximum age of one day
        	// (86400000 ms), or 0 when a track info dialog was open or loading.
        	if (playlistExpandable) {
                refreshPending = true;
                loadPlaylist(showingTrackInfo || savedTrackInfoLoading ? 0L : 86400000L);
            } else {
                // Fixed lists are built directly from the resource arrays of files, titles,
                // descriptions and types, and shown at once.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                // This folder and the one in expandPlaylist must be the same, so that both builds
                // open the same asset files.
                builder.folder = "Audio229117/playlist_"
                		+ PLAYLIST_NAME;
                builder = builder.withResources(this, R.array.Audio229117_track_files,
                        R.array.Audio229117_track_titles,
                        R.array.Audio229117_track_descriptions,
                        R.array.Audio229117_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The playlist records this activity's class name.
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start still works out expandability so the
            // refresh item appears; a recreated activity already has it from the bundle. An
            // expansion that is already running shows as progress, deferred until the menu exists.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable =
                         Playlist.isExpandable(this, R.array.Audio229117_track_types,
                                         R.array.Audio229117_track_files);
             }
            if (Audio229117_PlaylistManager.isExpanding(this)) {
	            setRefreshProgress();
	        }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
        		(LinearLayout)findViewById(R.id.contentAdLayout));

        // Remembered for onPause, which compares rotations to tell a rotation apart from leaving.
        Display display =
        		((WindowManager)getSystemService(
                		Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	initialRotation = display.getRotation();
        }
	}

	/**
	 * Stops playback when the service is playing and the display rotation equals the one from
	 * onCreate. For example, created at rotation 0 and paused at rotation 0 stops the sound, while
	 * a pause after turning to rotation 1 keeps it playing. The list position is saved and the
	 * retain flag reset on every pause.
	 */
	@Override
    protected void onPause() {
        super.onPause();
		if (audioService != null && audioService.isPlaying()) {
            Display display =
            		((WindowManager)getSystemService(
            				Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
	            int rotation = display.getRotation();
				if (this.initialRotation == rotation) {
                	Intent intent = new Intent(audioService.getStopAction(),
                			null, this, audioService.getClass());
                	startService(intent);
				}
            }
		}
        // Stored so that refreshList can scroll back to the same row.
        saveListPosition();
        retainingInstance = false;
    }

	@Override
    protected void onResume() {
        super.onResume();
    }

	/**
	 * Writes the same keys that onCreate reads. The track info scroll offset is taken from the
	 * live scroll view and written only while the info dialog is showing.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString("LastBad7Html",
                lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
                progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshPending);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

	/**
	 * Only for manager-driven lists: the manager's stored status decides what happens on return.
	 * EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status
	 * changes nothing.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus =
                Audio229117_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
	}

	/**
	 * Binds to the soundboard service once and registers the service, ringtone and playlist
	 * manager receivers. onStop nulls each receiver field, so every start registers exactly one of
	 * each.
	 */
	@Override
    protected void onStart() {
        super.onStart();

        // The player type is reread on each start, so a change to the preference takes effect
        // after returning.
        playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running; the START action and
		// PLAYER_TYPE 1 travel with the bind intent.
		if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
			Intent intent = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START", null, this,
					SoundboardService.class);
			intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
			bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // Five service broadcasts, for state, now-playing text, position, track change and error,
        // all handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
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

        // Results of SetRingtoneService, which setAsRingtone starts.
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

        // Outcomes of the load, expand and save requests made through loadPlaylist, expandPlaylist
        // and savePlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
            		"com.brametia.scaryringtonestodays.Audio229117.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229117.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229117.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
	}

	/**
	 * Saves a manager-driven playlist unless a save is already under way, cancels the cache sync,
	 * unbinds and resets the bind flags, unregisters all three receivers and collapses any refresh
	 * progress.
	 */
	@Override
    protected void onStop() {
		super.onStop();

        if (playlistExpandable && !Audio229117_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

		if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }

		if (serviceBound) {
			unbindService(playlistServiceConnection);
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

		// These views are looked up again on demand, for example by showStatusText.
		trackTitleView = null;
        seekBar = null;

		stopProgress();
    }

    /**
     * Stops playback unless the activity is being recreated, cancels a running track info lookup
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
		super.onDestroy();
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
            startService(intent);
        }
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		audioService = null;
    }

	/**
	 * When the user leaves, for example to the home screen, playback stops unless a recreation is
	 * under way.
	 */
	@Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
    protected void onToolbarSwatchReady(int swatchColor,
			int textColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
        }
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
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

    /**
     * Passes this activity and "material" to the shared ParentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }
    
    /**
     * Class names read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio229117_activity_title);
    }

    /**
     * Also the base of getEventName, which lowercases it to soundboard_event.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Reloads the content banner when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	/**
	 * Inflates the list menu. The share item is kept only when shareActionEnabled is set, and the
	 * refresh item only when refreshPending is set. The refresh item is stored so
	 * setRefreshProgress and stopProgress can expand or collapse it, and progress requested
	 * earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                setRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		// Calls a superclass overload that also takes the inflater and a false flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Request 50 is the system write settings screen opened by requestSettingsPermission. If the
	 * permission is now granted and a request is pending, it resumes at the storage permission
	 * step; otherwise the pending request is dropped.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1
                        && pendingPermissionItem != -1) {
                    setRingtoneWithPermission(pendingPermissionType,
                            pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode, using OFF when the mode is
     * neither ONE_TRACK nor ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
            SubMenu repeatModeSubmenu = repeatMode.getSubMenu();
			if (repeatModeSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = repeatModeSubmenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Handles toolbar items. consumed marks items handled here, and anything not consumed,
	 * including the shuffle entries, is offered to the superclass. Returns true if either one
	 * handled it.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean consumed = false;
		switch (itemId) {
		// Reports that there is no current track.
		case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
			consumed = true;
            break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			consumed = true;
			break;
		case R.id.share:
            String shareText = "";
			// A service with a track is preferred. Its now-playing text is used, except the no_track
			// placeholder, and a remote URI is appended. Without the service, the local current
			// item is used.
			if (audioService != null && audioService.hasTrack()) {
				String streamTitle = audioService.getNowPlayingText();
				if (streamTitle != null && streamTitle.length() > 0
						&& !streamTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, streamTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				// A remote item adds its URI after any text, separated by a space; for title T
				// this gives the listening_to text for T, a space, then the URI.
				if (audioItem != null && audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
                AudioItem audioItem =
                		playlist.getCurrentItem();
                shareText = formatTrackLabel(audioItem);
			}
			// When nothing was found, the text falls back to the listening_to string with the app
			// name.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppUtils.getAppName(this, themeColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            consumed = true;
            break;
		// Saves the scroll position before asking the manager to rebuild, so refreshList can
		// return to it.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
			break;
		// Menu choices set the repeat mode without a toast, and only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.shuffle_mode_on:
		case R.id.shuffle_mode_off:
			break;
		}
		if (!consumed && !super.onOptionsItemSelected(item)) {
			return false;
		} else {
			return true;
		}
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks a recreation so onDestroy keeps playback running; onPause clears the mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Ids for showDialog; the callback classes use the same values, 2 and 3, as literals.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Inflated along with dialog 2 and searched by onPrepareDialog and onSaveInstanceState.
     */
    View trackInfoView;
    /**
     * True while the info dialog should show filled content; the dialog's done button and cancel
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, applied by a post after the text is set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Written by Audio229117MetadataCallback.onError and compared by isNewHtml; volatile makes a
     * write from any thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; non-null means a lookup is pending, and the item is then
     * saved as a Parcelable.
     */
    AudioItem pendingItem;
    /**
     * Running info task; the progress dialog's cancel and onDestroy cancel it, and each result
     * path clears it.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the last bad HTML uses its own
     * literal key in both places.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Builds the two managed dialogs. The info dialog wraps a freshly inflated trackInfoView. The
     * progress dialog is indeterminate and cancels the running lookup when it is cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                Dialog result = new AlertDialog.Builder(this)
                        .setTitle(R.string.Audio229117_activity_title).setView(this.trackInfoView)
                        .setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // Clearing the flag makes onPrepareDialog skip filling, and stops
                                // the dialog being saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return result;
            }
            case GET_TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                // removeDialog discards the managed dialog, so the next showDialog
                                // builds and prepares a new one.
                                if (trackInfoLoader != null) {
                                    trackInfoLoader.cancel(true);
                                    trackInfoLoader = null;
                                    pendingItem = null;
                                    removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                                }
                            }
                        });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing. For the progress dialog it starts the lookup for pendingItem: live
     * items use MetadataTask unless isNewHtml rejects the URI, assets use AssetInfoTask on an
     * opened file descriptor, and other items use RemoteInfoTask. For the info dialog it fills the
     * views from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case GET_TRACK_INFO_PROGRESS_DIALOG: {
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    if (item.type.isLive()) {
                        // A URI equal to lastBadHtml skips the fetch and shows the item with empty
                        // metadata at once.
                        boolean needNewInfo = isNewHtml(item.uri);
                        if (needNewInfo) {
                            pendingItem = item;
                            Audio229117MetadataCallback callback =
                            		new Audio229117MetadataCallback(this, item);
                            MetadataTask metadataTask = new MetadataTask(callback);
                            trackInfoLoader = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item,
                            		TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio229117TrackInfoCallback callback =
                        		new Audio229117TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask taskAsset =
                                    new AssetInfoTask(callback);
                            trackInfoLoader = taskAsset;
                            try {
                                String assetName = item.uri;
                                // Assets sit under the playlist folder: folder F and uri a.mp3
                                // give F/a.mp3, while a null or empty folder leaves the uri
                                // unchanged.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String assetPath = assetName;
                                if (assetFolder != null
                                        && !assetFolder.equals("")) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd =
                                        getAssets().openFd(assetPath);
                                taskAsset.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException s3) {
                                s3.printStackTrace();
                                trackInfoLoader = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio229117TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask =
                                    new RemoteInfoTask(callback);
                            trackInfoLoader = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Audio229117TrackInfoError(this));
                }
                break;
            }
            case TRACK_INFO_DIALOG: {
                // Each optional field hides its heading, divider and text together when empty, and
                // shows them with the text otherwise; the title falls back to a no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            String title =
                                    getString(R.string.track_has_no_title);
                            titleText.setText(title);
                        }
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                    View descHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descText = 
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && !trackInfoDescription.equals("")) {
                        if (descHeading != null) {
                        	descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the view has handled the new
                                // text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            // The description is the last section, so returning here skips only
                            // the break.
                            return;
                        }
                    } else {
                        if (descHeading != null) {
                        	descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                        	descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their labels; any other value throws
     * IllegalArgumentException. Callers pass the type that setAsRingtone receives, where menu
     * group 3 has already become 4.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Yields soundboard_event from the analytics activity type.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds the share label. With a title, any artist, album and year present are added in
     * parentheses, so title T, artist A and year Y give "T (A, Y)". A remote item then adds a
     * space and its URI. Without a title the URI is used, and a null item gives an empty name. The
     * result is wrapped in the listening_to string.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String displayName = "";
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
                    String metaNames = title + " (";
                    if (hasArtist) {
                        metaNames += artist;
                        if (hasAlbum) {
                            metaNames += ", " + album;
                        }
                        if (hasYear) {
                            metaNames += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metaNames += album;
                        if (hasYear) {
                            metaNames += ", " + year;
                        }
                    } else if (hasYear) {
                        metaNames += year;
                    }
                    metaNames += ")";
                    title = metaNames;
                }
                displayName = title;
                if (audioItem.isRemote()) {
                    String episode = audioItem.uri;
                    if (displayName.length() > 0) {
                        displayName += " ";
                    }
                    displayName += episode;
                }
            } else {
                String filenameTitle = audioItem.uri;
                if (filenameTitle != null && filenameTitle.length() > 0) {
                    displayName = audioItem.uri;
                }
            }
        }
        String formattedReturn =
            getString(R.string.listening_to, displayName);
        return formattedReturn;
    }

    /**
     * Called by the lookup callbacks when metadata arrives or fails. It clears the loader state at
     * once, then on the UI thread replaces the progress dialog with the info dialog built from the
     * item and the metadata.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoLoader = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
                    String titleText;
                    String shoutcastText;
                    // Only real metadata adds the song title and a listener summary; null, or the
                    // TrackMetadata.empty() value compared by reference, shows the item title
                    // alone.
                    if (metadata != null
                            && metadata != TrackMetadata.empty()) {
                        // For example, item title Radio and song Song give Radio, a blank line,
                        // then Song. The summary lines are joined with the same separator and
                        // start with offline for status 0 and online for any other status.
                        String delimiter = System.getProperty("line.separator");
                        String metaTitle = metadata.getSongTitle();
                        if (metaTitle.length() > 0) {
                            titleText = audioItem.title + delimiter + delimiter +
                                    metadata.getSongTitle();
                        } else {
                            titleText = audioItem.title;
                        }
                        shoutcastText = getString(metadata.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online) + delimiter +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + delimiter +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + delimiter +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + delimiter +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        titleText = audioItem.title;
                        shoutcastText = "";
                    }
                    trackInfoTitle = titleText;
                    // Album, artist and year are blanked, so only the title, summary and
                    // description show.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null string counts as new.
     */
    boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Remembers the text for saved state and looks up the title view lazily, since onStop drops
     * it.
     */
    private void showStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView =
            		(TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Asks the manager to load the saved playlist JSON if it is no older than refreshInterval
     * milliseconds. PlaylistManagerReceiver handles the loaded or not-loaded broadcast that
     * follows, and expands the list on not-loaded.
     */
    private void loadPlaylist(long refreshInterval) {
        Intent intent = new Intent(
                "com.brametia.scaryringtonestodays.Audio229117.PlaylistManager.action.LOAD", null,
                this, Audio229117_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
        		"Audio229117_playlist.json");
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS",
        		refreshInterval);
        startService(intent);
    }

    /**
     * The playlist goes into the manager's static slot before the service starts, so the SAVE
     * action finds it there.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.brametia.scaryringtonestodays.Audio229117.PlaylistManager.action.SAVE", null,
                this, Audio229117_PlaylistManager.class);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
        		"Audio229117_playlist.json");
        Audio229117_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track over into a reloaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Works only with both a service and a new list; a service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist equals the old one, only the playback state is carried
                // over. If it is on an unrelated playlist, nothing changes.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index can disagree with the item it is playing. The
                    // playing item is then looked up in the new list, first by equality and then
                    // by URI, so a track at index 3 before a reload and at index 5 after it is
                    // found at 5.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(playingIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem =
                                audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingIndex = newPlaylist.indexOf(playingItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's cursor as it was.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // Carries the service's playback state into the new list, also when the old list
                // was the service's own.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Attaches or updates the adapter and scrolls to the row saved by saveListPosition (0 by
     * default). It then runs the same one-time auto-play check that onServiceConnected runs when
     * the service arrives second.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio229117));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }

		}

		// Plays the first track when the service is stopped, or paused on another list; a service
		// paused on this list stays paused.
		if (autoPlayPending && playlist != null && audioService != null) {
            Playlist compareFrom =
                    audioService.getPlaylist();
            boolean serviceIsCurrentList = playlist.isSameAs(compareFrom);
            if (audioService.isStopped()
                    || (audioService.isPaused()
                            && !serviceIsCurrentList)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
	}

    /**
     * Expands the refresh item's action view to show progress; before the menu exists, the request
     * is kept in progressPending instead.
     */
    private void setRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the progress view, if any, and clears the pending request.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Moves the cursor, then plays only if the adapter returns an item for the index and the
     * service reference is set. When the connection is down, the play intent also serves as the
     * bind intent, so the activity binds to the service again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem =
        		adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
                    trackIndex);
			startService(intent);
            // Dropped so the title view is looked up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playlistServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save the result. An
     * empty builder with the same folder and modes is handed over first, as a template.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.brametia.scaryringtonestodays.Audio229117.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio229117_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.folder = "Audio229117/playlist_"
        		+ PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // Set before the service starts, as the template for the expanded list.
        Audio229117_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio229117_track_files);
        intent.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio229117_track_titles);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio229117_track_descriptions);
        intent.putExtra(
                "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio229117_track_types);
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
        		"Audio229117_playlist.json");
        intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Progress shows until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status calls
        // stopProgress.
        setRefreshProgress();
    }

    /**
     * Shuffle mode given to the playlist builders and applied to each loaded or expanded playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
        return mode;
    }

    /**
     * Reads REPEAT_MODE from shared preferences, with OFF when it is absent; Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a mode. The playlist, service and OFF
     * fallbacks apply only when no preferences are returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
		SharedPreferences pref = getSharedPreferences(
                "com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(
                    pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * From API 23 on, writing system settings needs a separate grant; earlier versions need none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, using 0 when no
     * row is fully visible (-1).
     */
    private void saveListPosition() {
    	if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
    		SharedPreferences settings =
				getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
    	}
    }

	/**
	 * True only when the service holds a list that this playlist treats as the same as itself.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(
						audioService.getPlaylist());
	}

    /**
     * A phone type of 0 (PHONE_TYPE_NONE) marks a device without telephony; a missing
     * TelephonyManager counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager service = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return service == null || service.getPhoneType() != 0;
    }

    /**
     * Second step of setting a sound, which needs external storage write permission. If it is
     * granted, the menu group maps to a ringtone type (1 to 1, 2 to 2, 3 to 4) and the sound is
     * set now. Otherwise permission is requested, after a rationale dialog when the system asks
     * for one, with the group as request code for onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionItem = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio229117.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                pendingPermissionType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                        );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system write settings screen for this package with
     * request code 50; cancel or back drops the pending request.
     */
    private void requestSettingsPermission(final int ringtoneType, final int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionItem = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }
                );
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                     DialogInterface.OnClickListener clickListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        AlertDialog.Builder messageBuilder =
                builder.setMessage(message);
        AlertDialog dialog = messageBuilder
                .setPositiveButton(R.string.confirm_ok_button, clickListener)
                .setNegativeButton(R.string.confirm_cancel_button, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 are the menu groups used in setRingtoneWithPermission, and a grant sets
     * the pending track with the mapped type. The pending fields are cleared after every result,
     * including results passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, 1);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, 2);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, 4);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Needs mounted external storage, a valid row and an item that is not live. Ringtones are
     * refused on devices without telephony, while other types are allowed. The item, playlist
     * folder and type then go to SetRingtoneService, whose result broadcasts SetRingtoneReceiver
     * is registered for.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
        	AudioItem audioItem = null;
            if (playlist != null) {
            	if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (isPhoneDevice() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores it under REPEAT_MODE, which
     * getRepeatMode reads back; a non-empty message is shown through the shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
		SharedPreferences pref = getSharedPreferences(
                "com.brametia.scaryringtonestodays.SoundBoardActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message == null || message.length() <= 0) {
                return;
            }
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
     * Updates the seek bar and time label from the service position, showing 0:00 for -1. It
     * reposts itself every 1000 ms while the service plays, and stops when playback stops or the
     * seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Negative positions are ignored.
     */
    @Override
	public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds entries under groups 1 to 4 with the row position as item id, which
     * onContextItemSelected decodes; the ringtone entry also needs a telephony device. Invalid
     * rows get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item =
            		playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Takes the manager's results. Loaded and expanded lists replace the playlist, get the stored
     * repeat and shuffle modes, are synced into the service and shown, and a loaded list is also
     * saved again. A not-loaded result starts an expansion, and expansion results or expansion
     * errors end the refresh progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio229117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's list
                // with the old one; it is also true when the service has no list.
                boolean serviceHasPlaylist =
                        audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(
                                        playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio229117_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.Audio229117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.brametia.scaryringtonestodays.Audio229117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlaylist =
                        audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(
                                        playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio229117_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopProgress();
            } else if ("com.brametia.scaryringtonestodays.Audio229117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.Audio229117.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra(
                                "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores each broadcast unless the service plays this list. State changes redraw the rows,
     * position changes update the seek bar and time, and errors show their message as status text.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean curPlaylist = isPlayingPlaylist();
            if (!curPlaylist) {
                return;
            }
            if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                int playerType = intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
                    int position =
                    		intent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView =
                        		(TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
				}
            } else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
				}
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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
	 * Reconciles cache records with files and playback off the main thread; owner must be set
	 * before execute, since doInBackground reads it. A true result, meaning some record changed,
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio229117 owner;
		@Override
		protected final Boolean doInBackground(Object... params) {
            boolean result = false;
            if (owner.playlist != null
                    && owner.audioCacheService != null) {
                // Read once per run, so a change during the loop is seen only on the next run.
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean mobile = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean servicePlaylist = owner.playlist.isSameAs(
                                        owner.audioService.getPlaylist());
                    // On another list, each track is compared against AudioItem.empty() instead.
                    AudioItem item = servicePlaylist
                    		? owner.audioService.getCurrentItem()
                    				: AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackName = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(item);
                            CacheItem itemStatus;
                            if (owner.audioCacheService.hasItem(trackName)) {
                            	itemStatus = owner.audioCacheService.getItem(trackName);
                                if (itemStatus.downloaded) {
                                    // A downloaded record is cleared when isCacheAvailable reports
                                    // false or the record's file no longer exists on disk.
                                    boolean networkChanged = !cacheAvailable
                                            || owner.audioCacheService == null
                                            || trackName == null
                                            || trackName.length() <= 0
                                            || !(new File(owner.audioCacheService.getFilePath(trackName)))
                                            	.exists();
                                    if (networkChanged) {
                                        owner.audioCacheService.setDownloaded(
                                                    trackName, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState trackStatus =
                        				itemStatus.state;
                                // Queued tracks start downloading when downloads are allowed,
                                // unless they are live or not downloadable.
                                if (mobile && trackStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLive()) {
                                        owner.audioCacheService.startDownload(audioItem.uri,
                                        		false, false);
                                    }
                                } else if ((CacheItem.CacheState.PLAYING == trackStatus
                                 		|| CacheItem.CacheState.STREAMING == trackStatus)
                                        && (!servicePlaylist || !isCurrent)) {
                                    owner.audioCacheService.setStatus(trackName,
                                    		CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (servicePlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(trackName,
                                        		CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(trackName,
                                        		CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(trackName,
                                    		CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackName = audioItem.uri;
                            boolean inCache = owner.audioCacheService.hasItem(trackName);
                            if (inCache) {
                            	CacheItem itemStatus = 
                                        owner.audioCacheService.getItem(trackName);
                                if (itemStatus.downloaded) {
                                    boolean networkChanged = !cacheAvailable
                                            || owner.audioCacheService == null
                                            || trackName == null
                                            || trackName.length() <= 0
                                            || !(new File(owner.audioCacheService
                                            		.getFilePath(trackName)))
                                            	.exists();
                                    if (networkChanged) {
                                        owner.audioCacheService.setDownloaded(
                                        		trackName, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // A cancelled run or an unchanged cache leaves the list as it is.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}

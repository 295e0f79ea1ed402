/*
 * Runs the audio playlist screen: it lists tracks in a RecyclerView, drives a bound AudioService
 * with play, pause, stop, previous and next intents, and offers ringtone, notification, alarm,
 * share and track-info actions per track from a context menu. The playlist is either built
 * straight from resource arrays in onCreate or loaded and expanded by Audio338550_PlaylistManager.
 * That manager reports back through broadcasts, and PlaylistManagerReceiver adopts the new list
 * and reconciles it with the service's own through restorePlaylistState. onStart binds the service
 * and registers the receivers, and onStop undoes both and saves the list. Shuffle and repeat modes
 * are kept in shared preferences and mirrored into both the activity's and the service's playlist.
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
import android.text.format.DateUtils;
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
import com.brametia.scaryringtonestodays.CacheItem.CacheState;
import com.brametia.scaryringtonestodays.Playlist.AdvanceMode;
import com.brametia.scaryringtonestodays.Playlist.PlaylistExpander;
import com.brametia.scaryringtonestodays.Playlist.PlaylistSource;
import com.brametia.scaryringtonestodays.Playlist.RepeatMode;
import com.brametia.scaryringtonestodays.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so taps and long presses on rows land in
 * onItemClick and onCreateItemContextMenu below.
 */
public class Audio338550 extends AndromoActivity
								implements View.OnClickListener,
								PlaylistAdapter.ItemClickListener,
								PlaylistAdapter.ContextMenuListener
{
	// App-specific constants
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	/**
	 * The three request codes 1 to 3 serve twice: as runtime-permission request codes and as
	 * pendingType values. applyWithPermission and onRequestPermissionsResult both switch on them
	 * to pick the RingtoneManager type.
	 */
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult matches on it to resume the pending ringtone action.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * Managed-dialog id of the progress dialog shown while track info is fetched. It shares the
	 * value 3 with REQUEST_ALARM_PERMISSION, but dialog ids and request codes are separate spaces.
	 * The finished info dialog uses the literal id 2.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	private static boolean sEnabled = true;
	/**
	 * A single static checker shared by every instance; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	// Member fields
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in the bundle and compared against the no_track string on stop.
	 */
	private String statusText;
	private AudioService service;
	private AudioServiceReceiver serviceReceiver;
	/**
	 * Set and cleared by cacheConnection; cacheService itself is what the rest of the code tests
	 * before use.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cache/state sync task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	// Track info dialog fields
	private View infoView;
	/**
	 * The info* fields hold the track info dialog's content: showTrackInfo fills them,
	 * onPrepareDialog copies them into infoView, and onSaveInstanceState and onCreate carry them
	 * across recreation.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info is being fetched. Non-null means the progress dialog is in flight; it is
	 * saved as a parcelable so onCreate can tell it is restarting mid-fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it; showTrackInfo clears it when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Saved and restored under the key LastBad7Html; isNewHtml compares a stream URI against it,
	 * and onPrepareDialog uses that to choose between fetching metadata and showing empty
	 * metadata.
	 */
	volatile String lastHtml;
	/**
	 * True when the resource arrays describe a playlist that Audio338550_PlaylistManager must load
	 * or expand. It decides the load path in onCreate, saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the service and the list are ready;
	 * onServiceConnected and updateList clear it after acting.
	 */
	private boolean pendingPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view is expanded as a busy indicator while the playlist
	 * expands; null when the menu is not built yet or the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh animation was requested before the menu existed, so
	 * onCreateOptionsMenu starts it; it is also saved in the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set in onCreate for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog (id 2) should be shown; its Done button and cancel clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getAppIndex, and the share paths
	 * pass it to AppUtils.getAppName.
	 */
	int appTitleRes = -1;
	/**
	 * pendingType and pendingIndex hold the ringtone action and list position waiting on a
	 * permission; -1 in both means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Semi-transparent white until applyColors derives the real tints from the theme or the
	 * toolbar swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * True between onServiceConnected and onStop's unbind; bindRequested covers the gap between
	 * bindService and the connection arriving.
	 */
	private boolean serviceBound = false;
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	private boolean showShareAction = true;
	/**
	 * Visibility the blink runnable applies next; flipped on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread; showTrackInfo and the info-fetch
	 * paths use it to touch dialogs from callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Receives the AudioService from its binder, then lines up the activity's playlist with the
	 * service's and refreshes the seek bar, blink timer and mode icons.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name,
													IBinder binder )
		{
			// The binder carries a reference to its service; the cast assumes the bound service is
			// an AudioService.
			service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The seek bar can only be enabled now, since refreshSeekBar disables it while service
			// is null.
			refreshSeekBar();

			// A paused service blinks the current time.
			if ( service.getState() == PlaybackState.Paused )
			{
				if ( blinkTimer != null )
				{
					blinkTimer.start();
				}
			}

			// No list in the service: ours is handed over. The same content: the activity switches
			// to the service's instance so both share one current index and order, and the adapter
			// is pointed at it too. Any other list is left playing in the service, and
			// isPlayingPlaylist then stays false, which keeps the seek bar and controls inactive.
			if ( playlist != null && service != null )
			{
				Playlist servicePlaylist = service.getPlaylist();
				if ( servicePlaylist == null ||
																servicePlaylist.size() == 0 )
				{
					service.setPlaylist( playlist );
					// Player type 0 and auto-play off are set every time this activity hands a
					// playlist to the service.
					service.playerType = 0;
					service.setAutoPlay( false );
				}
				else if ( playlist.isSameAs( servicePlaylist ) )
				{
					// Use the service's playlist instance
					playlist = servicePlaylist;
					service.playerType = 0;
					service.setAutoPlay( false );
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.setPlaylist( servicePlaylist );
					}
				}

				// A pending play request starts track 0 once both the playlist and the service
				// exist.
				if ( pendingPlay )
				{
					playTrack( 0 );
					pendingPlay = false;
				}
			}

			// Icons are redrawn after the connection, since getShuffleMode and getRepeatMode may
			// fall back to the service's modes.
			updateShuffleIcon( getShuffleMode() );
			updateRepeatIcon( getRepeatMode() );
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			// Only the flag is cleared; the service field keeps its last reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};
	/**
	 * On connection it takes the AudioCacheService from the binder and asks it to load the cache
	 * data file; disconnection clears the bound flag and the playlist loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName name,
														IBinder binder )
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			
			cacheService.requestLoad( "Audio338550_cache.dat" );
		}

		@Override
		public final void onServiceDisconnected( ComponentName name )
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};
	/**
	 * Each tick of the timer flips the current-time view between visible and invisible, which
	 * makes paused playback blink. It is started on Paused and stopped on Preparing, Playing,
	 * Stopped and in onStop, where the view is set back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
	{
		@Override
		public final void run()
		{
			if ( currentTimeView == null )
			{
				return;
			}

			if ( blinkVisible )
			{
				currentTimeView.setVisibility( View.VISIBLE );
			}
			else
			{
				currentTimeView.setVisibility( View.INVISIBLE );
			}
			blinkVisible = !blinkVisible;
		}
	} );
	/**
	 * Keeps the seek bar and current-time text in step with the service while it plays.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( service == null )
			{
				return;
			}
			
			if ( seekBar == null )
			{
				return;
			}
			
			int pos = service.getPosition();
			// A position of -1 means the service has none, so the text falls back to 0:00.
			if ( pos != -1 )
			{
				seekBar.setProgress( pos );
				setCurrentTime( TimeFormatter.format( pos ) );
			}
			else
			{
				seekBar.setProgress( pos );
				setCurrentTime( "0:00" );
			}

			if ( service.isPlaying() )
			{
				// Reposts itself every 1000 ms only while the service is playing; once playback
				// stops no further post is made, and refreshSeekBar posts the first tick again.
				seekBar.postDelayed( progressUpdater, 1000 );
			}
		}
	};

	/**
	 * Builds the share text for an item. With a title it appends the non-empty artist, album and
	 * year in parentheses, and for a remote item the URI; without a title the URI alone is used. A
	 * null item gives an empty title. The result is passed through the listening_to format string.
	 */
	private String getListeningText( AudioItem item )
	{
		String title = "";
		if ( item != null )
		{
			title = item.title;
			if ( title == null ||
																title.length() <= 0 )
			{
				if ( item.uri != null &&
																item.uri.length() > 0 )
				{
					title = item.uri;
				}
				else
				{
					title = "";
				}
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null &&
																				artist.length() > 0;
				boolean haveAlbum = album != null &&
																				album.length() > 0;
				boolean haveYear = year != null &&
																				year.length() > 0;
				// Example: title "Howl", artist "Ann", empty album, year "1999" gives "Howl (Ann,
				// 1999)"; with only an album it gives "Howl (album)", since separators are added
				// only after an earlier part.
				if ( haveArtist || haveAlbum ||
																haveYear )
				{
					title += " (";
					if ( haveArtist )
					{
						title += artist;
					}
					if ( haveAlbum )
					{
						if ( haveArtist )
						{
							title += ", ";
						}
						title += album;
					}
					if ( haveYear )
					{
						if ( haveArtist || haveAlbum )
						{
							title += ", ";
						}
						title += year;
					}

					title += ")";
				}
				// Remote items also carry their URI, separated from the title by one space.
				if ( item.isRemote() )
				{
					if ( title.length() > 0 )
					{
						title += " ";
					}
					title += item.uri;
				}
			}
		}

		return getString( R.string.listening_to, title );
	}

	/**
	 * Records the action and position as pending, then runs the ringtone action only when
	 * external-storage write permission is held. Otherwise it asks for the permission, first
	 * through a rationale dialog if the platform says one should be shown. The request code is the
	 * action type, so onRequestPermissionsResult can finish the job with pendingIndex.
	 */
	private void applyWithPermission( int type, int index )
	{
		pendingType = type;
		pendingIndex = index;
		if ( ContextCompat.checkSelfPermission( this,
										Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
										Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				// We need to explain why we need this permission
				showPermissionDialog(
												getString( R.string.file_save_permission_request ),
												new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(
													DialogInterface dialog,
													int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Audio338550.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingType );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or cancelling the rationale drops the pending action,
								// so a later grant does nothing.
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				} );
			}
			else
			{
				ActivityCompat.requestPermissions( this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												type );
			}
		}
		else
		{
			// Permission already held: the type maps straight to its RingtoneManager constant and
			// the pending state is cleared at once.
			switch ( type )
			{
				case REQUEST_RINGTONE_PERMISSION:
					setAsRingtone( index, RingtoneManager.TYPE_RINGTONE );
					break;
				case REQUEST_NOTIFICATION_PERMISSION:
					setAsRingtone( index, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case REQUEST_ALARM_PERMISSION:
					setAsRingtone( index, RingtoneManager.TYPE_ALARM );
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing an age limit. The
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
	 * PlaylistManagerReceiver, the latter falling back to expandPlaylist.
	 */
	private void requestLoadPlaylist(long ageMillisecs)
	{
		final Intent loadIntent = new Intent(
										"com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.action.LOAD",
										null, this,
										Audio338550_PlaylistManager.class );
		loadIntent.putExtra(
										"com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
										"Audio338550_playlist.json" );
		loadIntent.putExtra(
										"com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS",
										ageMillisecs);
		startService( loadIntent );
	}
	
	/**
	 * Called when an info fetch finishes. It clears the task and pending item first, so the
	 * progress dialog's cancel listener and onSaveInstanceState no longer see a fetch in flight,
	 * then does all dialog work in a runnable on the main-thread handler.
	 */
	void showTrackInfo( final AudioItem item,
													final TrackMetadata metadata )
	{
		trackInfoTask = null;
		pendingItem = null;

		if ( handler == null )
		{
			return;
		}

		handler.post( new Runnable()
		{
			@Override
			public final void run()
			{
				// Dismisses the progress dialog (id 3) before the result dialog opens.
				removeDialog( 3 );

				String shoutcastInfo = "";
				String newLine = System.getProperty( "line.separator" );

				// Only a non-null metadata that is not the very object returned by
				// TrackMetadata.empty() counts as real stream data; anything else shows just the
				// item title.
				if ( metadata != null &&
													metadata != TrackMetadata.empty() )
				{
					// With a song title the dialog title becomes the item title, a blank line,
					// then the song, for example "Station", newline, newline, "Night Song".
					if ( metadata.getSongTitle().length() > 0 )
					{
						infoTitle = item.title + newLine +
														newLine + metadata.getSongTitle();
					}
					else
					{
						infoTitle = item.title;
					}

					// A nonzero status value selects the online text.
					int resId = metadata.status != 0 ?
													R.string.metadata_status_online :
													R.string.metadata_status_offline;
					// Five lines: online or offline status, current and unique listeners, peak,
					// maximum and bitrate, each from its own format string.
					shoutcastInfo = getString( resId ) +
												newLine +
												getString(
																R.string.metadata_current_listeners,
																metadata.currentListeners,
																metadata.uniqueListeners ) +
												newLine +
												getString(
																R.string.metadata_peak_listeners,
																metadata.peakListeners ) +
												newLine +
												getString(
																R.string.metadata_max_listeners,
																metadata.maxListeners ) +
												newLine +
												getString(
																R.string.metadata_bitrate,
																metadata.bitrate );
				}
				else
				{
					// No stream metadata
					infoTitle = item.title;
				}

				infoShoutcast = shoutcastInfo;

				// This path never fills artist, album or year, so onPrepareDialog hides those
				// three sections.
				infoArtist = "";
				infoAlbum = "";
				infoYear = "";

				infoDescription = item.description;

				// A fresh result starts the description at the top; only a saved bundle restores a
				// scroll offset.
				infoScrollY = 0;

				showingTrackInfo = true;

				// The first showDialog(2) builds the dialog in onCreateDialog; every showing then
				// runs onPrepareDialog, which copies the info fields into it.
				showDialog( 2 );

				isNewHtml( item.uri );
			}
		} );
	}

	/**
	 * Updates the shuffle icon to reflect the specified shuffle mode
	 * 
	 * @param mode
	 *            Shuffle mode
	 */
	private void updateShuffleIcon( ShuffleMode mode )
	{
		// Looked up on each call; a layout without the shuffle indicator makes this a no-op.
		ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator == null )
		{
			return;
		}
		switch ( mode )
		{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable( getResources().getDrawable(
																R.drawable.ic_shuffle_black_24dp ) );
				shuffleIndicator.setColorFilter( secondaryColor,
																PorterDuff.Mode.SRC_IN );
				break;
			case SHUFFLE:
				// Shuffle keeps whatever drawable is set and only switches to the primary tint;
				// the other modes reset the drawable and use the dimmer secondary tint.
				shuffleIndicator.setColorFilter( primaryColor,
																PorterDuff.Mode.SRC_IN );
				break;
			default:
				shuffleIndicator.setImageDrawable( getResources().getDrawable(
																R.drawable.ic_shuffle_black_24dp ) );
				shuffleIndicator.setColorFilter( secondaryColor,
																PorterDuff.Mode.SRC_IN );
				break;
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's, redraws the icon,
	 * stores the mode and shows msg as a toast when it is non-empty. Menu items pass null so no
	 * toast appears.
	 */
	private void setShuffleMode( ShuffleMode mode, String msg )
	{
		Playlist servicePlaylist = null;
		if ( playlist != null )
		{
			playlist.shuffleMode = mode;
			// Switching to SHUFFLE reorders the list right away; switching back only changes the
			// mode field here.
			if ( mode == ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}
		if ( service != null )
		{
			servicePlaylist = service.getPlaylist();
		}
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = mode;
			if ( mode == ShuffleMode.SHUFFLE )
			{
				// When the service holds the same instance, it has already been shuffled above and
				// hasSameOrder lets it keep that order; a different list is shuffled on its own.
				if ( playlist == null ||
																!servicePlaylist.hasSameOrder( playlist ) )
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon( mode );
		// Stored as the enum name under PLAYLIST_MODE and parsed back with valueOf in
		// getShuffleMode.
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				// commit writes synchronously, so a following getShuffleMode call in the same
				// handler already sees the new value.
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( msg != null &&
																msg.length() > 0 )
		{
			showToast( msg );
		}
	}

	/**
	 * Updates the repeat icon to reflect the specified repeat mode
	 * 
	 * @param mode
	 *            Repeat mode
	 */
	private void updateRepeatIcon( RepeatMode mode )
	{
		// OFF shows the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon and
		// ALL_TRACKS the plain icon, both in the primary tint.
		ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatIndicator == null )
		{
			return;
		}
		switch ( mode )
		{
			case OFF:
				repeatIndicator.setImageDrawable( getResources().getDrawable(
																R.drawable.ic_repeat_black_24dp ) );
				repeatIndicator.setColorFilter( secondaryColor,
																PorterDuff.Mode.SRC_IN );
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable( getResources().getDrawable(
																R.drawable.ic_repeat_one_black_24dp ) );
				repeatIndicator.setColorFilter( primaryColor,
																PorterDuff.Mode.SRC_IN );
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable( getResources().getDrawable(
																R.drawable.ic_repeat_black_24dp ) );
				repeatIndicator.setColorFilter(
																ThemeUtils.resolveColor(
																								this,
																								R.attr.colorPrimary ) );
				repeatIndicator.setColorFilter( primaryColor,
																PorterDuff.Mode.SRC_IN );
				break;
			default:
				repeatIndicator.setImageDrawable( getResources().getDrawable(
																R.drawable.ic_repeat_black_24dp ) );
				repeatIndicator.setColorFilter( secondaryColor,
																PorterDuff.Mode.SRC_IN );
				break;
		}
	}

	/**
	 * Unlike setShuffleMode, the service is told through its own setRepeatMode call rather than by
	 * editing its playlist; the mode is then stored under REPEAT_MODE and the icon and toast
	 * updated.
	 */
	private void setRepeatMode( RepeatMode mode, String msg )
	{
		if ( service != null )
		{
			service.setRepeatMode( mode );
		}
		if ( playlist != null )
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon( mode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( msg != null &&
																msg.length() > 0 )
		{
			showToast( msg );
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers the back key and touches outside the dialog.
	 */
	private void showPermissionDialog( String msg,
													DialogInterface.OnClickListener listener,
													DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this ).setMessage( msg ).setPositiveButton( R.string.confirm_ok_button, listener ).setNegativeButton( R.string.confirm_cancel_button, listener ).setOnCancelListener( cancelListener ).create().show();
	}

	/**
	 * Shows pause and hides play when onOff is true and the service plays this playlist, and the
	 * reverse otherwise, so exactly one of the two is visible. Both buttons are looked up lazily
	 * and cached.
	 */
	private void updateControls( boolean onOff )
	{
		final boolean active = onOff && isPlayingPlaylist();

		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			if ( active )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			if ( active )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * True only when the cache service is connected, the URL is non-empty and the cache's file
	 * path for it exists on disk.
	 */
	private boolean isFileCached( String url )
	{
		return cacheService != null && url != null && url.length() > 0 &&
									new File( cacheService.getFilePath( url ) ).exists();
	}

	/**
	 * A null URI counts as not new; otherwise it is new when it differs from lastHtml.
	 */
	private boolean isNewHtml( String html )
	{
		return html != null &&
									!html.equals( lastHtml );
	}

	/**
	 * Records the pending action, then explains why write-settings access is needed. Accepting
	 * opens the system screen for this package with request code 50, and onActivityResult
	 * continues from there.
	 */
	private void requestWriteSettings( int settingsType, int index )
	{
		pendingType = settingsType;
		pendingIndex = index;
		showPermissionDialog(
										getString( R.string.write_settings_permission_request ),
										new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick( DialogInterface dialog,
													int which )
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
																		Settings.ACTION_MANAGE_WRITE_SETTINGS );
						// The package URI makes the system settings screen open for this app only.
						intent.setData( Uri.parse( "package:com.brametia.scaryringtonestodays" ) );
						startActivityForResult( intent,
																WRITE_SETTINGS_PERMISSION_REQUEST );
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel( DialogInterface dialog )
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		} );
	}

	/**
	 * Makes the service adopt a freshly loaded list without losing its place. It returns early
	 * when the service is missing, or when the service plays a list that is neither the one
	 * displayed nor the same content as the new one. Otherwise the current track and playback
	 * state are carried over and the new list is set on the service.
	 */
	private void restorePlaylistState( Playlist newPlaylist )
	{
		if ( service == null || newPlaylist == null )
		{
			return;
		}

		Playlist servicePlaylist = service.getPlaylist();
		if ( servicePlaylist != null )
		{
			Playlist.prepare();
			// When the service's list equals the one this activity displayed, index matching is
			// skipped. Only the state is copied and the list is swapped.
			if ( !servicePlaylist.equals( (Object) playlist ) )
			{
				// The service plays some unrelated list: it is left alone and keeps its own
				// playlist.
				if ( !servicePlaylist.isSameAs( newPlaylist ) )
				{
					return;
				}

				// Find the service's current track in the new playlist
				int index = servicePlaylist.getCurrentIndex();
				// The service's own index is used only when it still points at the item being
				// played; otherwise the item is searched in the new list, first as an item and
				// then by URI. Example: service index 4 holds a different item than
				// getCurrentItem, the item sits at 2 in the new list, so index becomes 2.
				if ( index == -1 ||
																!AudioItem.areSame( servicePlaylist.getItem( index ), service.getCurrentItem() ) )
				{
					AudioItem currentItem = service.getCurrentItem();
					if ( currentItem != null )
					{
						index = newPlaylist.indexOf( currentItem );
						if ( index == -1 )
						{
							index = newPlaylist.indexOfUri( currentItem.uri );
						}
					}
					else
					{
						index = -1;
					}
				}
				// An index of -1 from a failed search leaves the new list's current index
				// untouched.
				if ( newPlaylist.isValidIndex( index ) )
				{
					newPlaylist.setCurrentIndex( index );
				}
			}
			// Copies the service's playback state so row indicators match what is really playing.
			newPlaylist.playbackState = service.getState();
		}
		service.setPlaylist( newPlaylist );
		service.playerType = 0;
	}

	private void showToast( String msg )
	{
		if ( msg == null ||
																msg.length() <= 0 )
		{
			return;
		}

		// Created once with empty text and then retargeted with setText for each message.
		if ( toast == null )
		{
			toast = Toast.makeText( this, "",
																Toast.LENGTH_SHORT );
		}
		if ( toast != null )
		{
			toast.setText( msg );
			toast.show();
		}
	}

	/**
	 * Derives the control tints from a swatch color. Color.WHITE means no usable swatch, so the
	 * primary tint comes from the toolbar theme's text color; any other value becomes the primary
	 * tint. The secondary tint is the theme's inactive variant of the primary, or the primary
	 * itself when the theme attribute is missing. Primary goes to the transport buttons, title and
	 * times, secondary to the shuffle and repeat indicators.
	 */
	private void applyColors( int secondary )
	{
		if ( secondary == Color.WHITE )
		{
			final int theme = ThemeUtils.resolveResourceId( this,
															R.attr.toolbar_theme );
			// A resource id of 0 means the toolbar_theme attribute did not resolve, leaving
			// primaryColor as it was.
			if ( theme != 0 )
			{
				primaryColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this,
																theme ) );
			}
		}
		else
		{
			primaryColor = secondary;
		}

		// Init secondary color with primary color
		secondaryColor = primaryColor;
		final int theme = ThemeUtils.resolveResourceId( this,
														R.attr.toolbar_theme );
		if ( theme != 0 )
		{
			secondaryColor = ThemeUtils.getInactiveColor(
															ThemeUtils.getThemedContext( this, theme ),
															primaryColor );
		}

		ImageView play = (ImageView) findViewById( R.id.play );
		if ( play != null )
		{
			play.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView pause = (ImageView) findViewById( R.id.pause );
		if ( pause != null )
		{
			pause.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}

		TextView trackTitle = (TextView) findViewById( R.id.track_title );
		if ( trackTitle != null )
		{
			trackTitle.setTextColor( primaryColor );
		}

		TextView timeCurrent = (TextView) findViewById( R.id.time_current );
		if ( timeCurrent != null )
		{
			timeCurrent.setTextColor( primaryColor );
		}

		ImageView prev = (ImageView) findViewById( R.id.prev );
		if ( prev != null )
		{
			prev.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView next = (ImageView) findViewById( R.id.next );
		if ( next != null )
		{
			next.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}

		// Both mode indicators start in the secondary tint; updateShuffleIcon and updateRepeatIcon
		// later switch the active mode to the primary tint.
		ImageView shuffle = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffle != null )
		{
			shuffle.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeat != null )
		{
			repeat.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}
		
		TextView timeTotal = (TextView) findViewById( R.id.time_total );
		if ( timeTotal != null )
		{
			timeTotal.setTextColor( primaryColor );
		}
	}

	/**
	 * Validates, in order, mounted external storage, a playlist, a valid index with an item, a
	 * non-live track and, for ringtones only, a phone radio. Each failure shows a long toast and
	 * stops. On success SetRingtoneService is started with the item, the playlist folder and the
	 * RingtoneManager type, and its result comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone( int index, int type )
	{
		String state = Environment.getExternalStorageState();
		if ( !Environment.MEDIA_MOUNTED.equals( state ) )
		{
			Toast.makeText( this,
																getString(
																								R.string.unable_to_set_no_external_storage,
																								getTypeName( type ) ),
																Toast.LENGTH_LONG ).show();
			return;
		}

		if ( playlist == null )
		{
			Toast.makeText( this,
																R.string.error_no_playlist,
																Toast.LENGTH_LONG ).show();
			return;
		}

		AudioItem item = null;
		if ( playlist.isValidIndex( index ) )
		{
			item = playlist.getItem( index );
		}

		if ( item == null )
		{
			Toast.makeText( this,
																R.string.error_could_not_get_selected_item,
																Toast.LENGTH_LONG ).show();
			return;
		}

		// Check if this is a live stream
		if ( item.type.isLive() )
		{
			// A live stream has no file to save, so it cannot become a sound of any type.
			Toast.makeText( this,
																getString(
																								R.string.unable_to_set_live_stream,
																								getTypeName( type ) ),
																Toast.LENGTH_LONG ).show();
			return;
		}

		// Ringtones need a phone radio
		if ( !hasCellular() && type == RingtoneManager.TYPE_RINGTONE )
		{
			Toast.makeText( this,
																R.string.unable_to_set_ringtone_on_wifi,
																Toast.LENGTH_LONG ).show();
			return;
		}

		// The folder travels with the item because asset tracks are stored relative to it.
		Intent intent = new Intent( this,
												SetRingtoneService.class );
		intent.putExtra( "com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM",
																item );
		intent.putExtra( "com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER",
																playlist.folder );
		intent.putExtra( "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE",
																type );
		startService( intent );
	}

	private void setTotalTime( String total )
	{
		if ( totalTimeView == null )
		{
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		if ( totalTimeView != null )
		{
			totalTimeView.setText( total );
		}
	}

	/**
	 * Plays the track at a list position. The playlist's current index is set first, even when
	 * playback cannot start because the adapter has no item there or the service is not connected.
	 * Otherwise the list is handed to the service and a play intent carries the index.
	 */
	private void playTrack( int position )
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex( position );
		}

		// recyclerView is assigned in onCreate and is assumed to be there whenever a track is
		// played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem newItem = null;
		if ( adapter != null )
		{
			newItem = (AudioItem) adapter.getItem( position );
		}
		if ( newItem == null ||
																service == null )
		{
			return;
		}

		// Set up the service explicitly
		service.setPlaylist( playlist );
		service.playerType = 0;
		service.setAutoPlay( false );

		final Intent playIntent = new Intent(
														service.getPlayAction(),
														null, this,
														service.getClass() );
		playIntent.putExtra(
														"com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
														position );
		startService( playIntent );

		// refreshSeekBar writes the now-playing title only while trackTitleView is null, so
		// dropping the cached view makes the next refresh show the new track's title.
		trackTitleView = null;

		// Not bound yet: the play intent doubles as the bind intent, and bindRequested stops
		// onStart from binding a second time; onServiceConnected then refreshes the seek bar.
		if ( !serviceBound )
		{
			bindRequested = true;
			bindService( playIntent, serviceConnection,
																Context.BIND_AUTO_CREATE );
		}
		else
		{
			refreshSeekBar();
		}
	}

	private void setCurrentTime( String current )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null )
		{
			currentTimeView.setText( current );
		}
	}

	/**
	 * Lower-cases the type name and appends _event, giving audio_event.
	 */
	private static String getEventName()
	{
		return ("Audio").toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio338550_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * The empty override without a super call means leaving via the home key triggers nothing
	 * here.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; only the alarm, notification and
	 * ringtone constants are accepted, and any other value throws IllegalArgumentException.
	 */
	private String getTypeName( int type )
	{
		int resId = R.string.notification_sound;
		switch ( type )
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException(
																"Invalid type: " +
																				type );
		}

		return getString( resId );
	}

	private void setTrackTitle( String title )
	{
		// statusText is updated even when the title view cannot be found, so it can still be saved
		// and compared.
		statusText = title;
		if ( trackTitleView == null )
		{
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null )
		{
			trackTitleView.setText( title );
		}
	}

	/**
	 * Asks the playlist manager to build the playlist from the resource arrays and save it
	 * afterwards. A template list with the folder, current modes and this class name is placed in
	 * the manager's static slot first, so the service reads it when the intent arrives. The result
	 * comes back as PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the refresh
	 * animation started here.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent(
										"com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.action.EXPAND",
										null, getApplicationContext(),
										Audio338550_PlaylistManager.class );

		PlaylistExpander expander = new PlaylistExpander( this );
		// The folder must match the one set in onCreate. The service opens asset tracks
		// relative to it.
		expander.folder = "Audio338550/" +
														"playlist_711100_617121_338550";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio338550_PlaylistManager.setCurrentPlaylist( expander.build() );

		// The intent carries resource ids for the file, title, description and type arrays rather
		// than their contents; the manager resolves them itself.
		String key = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID";
		intent.putExtra( key,
																R.array.Audio338550_track_files );

		key = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID";
		intent.putExtra( key,
																R.array.Audio338550_track_titles );

		key = "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		intent.putExtra( key,
																R.array.Audio338550_track_descriptions );

		key = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		intent.putExtra( key,
																R.array.Audio338550_track_types );

		key = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
		intent.putExtra( key, "Audio338550_playlist.json" );

		key = "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		intent.putExtra( key, true );

		startService( intent );
		// Started after startService; if the menu is not built yet, the animation is deferred
		// through startProgressWhenReady.
		startRefreshAnimation();
	}

	/**
	 * Binds the current playlist to the RecyclerView, creating the adapter on the first call and
	 * swapping its playlist later. It then scrolls to the position savePosition stored, and acts
	 * on a pending play request.
	 */
	private void updateList()
	{
		if ( recyclerView == null )
		{
			return;
		}
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this,
															playlist,
															R.layout.audio_list_row_audio338550 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}

		// getPreferences is private to this activity and holds the list position, unlike getPrefs,
		// which holds the modes under a name other activities can share.
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			String key = "listIndex";
			final int listIndex = prefs.getInt( key, 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( listIndex );
			}
		}

		// A pending request plays track 0 only when the service is stopped, or paused on a
		// different playlist; it is cleared either way so it fires at most once.
		if ( pendingPlay && playlist != null &&
																service != null )
		{
			boolean serviceIsPlaying = playlist.isSameAs( service.getPlaylist() );
			if ( service.isStopped() ||
																(service.isPaused() &&
																				!serviceIsPlaying) )
			{
				playTrack( 0 );
			}
			pendingPlay = false;
		}
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; any activity opening the same
	 * name reads the same modes.
	 */
	private SharedPreferences getPrefs()
	{
		String key = "com.brametia.scaryringtonestodays.AudioActivity";
		return getSharedPreferences( key, MODE_PRIVATE );
	}

	@Override
	public final void onItemClick( int position )
	{
		// Negative positions are ignored so playTrack never sees an index below zero from a tap.
		if ( position < 0 )
		{
			return;
		}

		playTrack( position );

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Reads the repeat mode stored as an enum name, defaulting to OFF when none is stored; valueOf
	 * throws for a name that is not a RepeatMode constant. The playlist, the service and finally
	 * OFF are consulted only when no preferences object is available.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			String value = prefs.getString( "REPEAT_MODE",
															RepeatMode.OFF.name() );
			mode = RepeatMode.valueOf( value );
		}

		if ( mode == null )
		{
			if ( playlist != null )
			{
				mode = playlist.repeatMode;
			}
			else if ( service != null )
			{
				mode = service.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			String value = prefs.getString( "PLAYLIST_MODE",
															ShuffleMode.SEQUENTIAL.name() );
			mode = ShuffleMode.valueOf( value );
		}
		if ( mode == null )
		{
			if ( playlist != null )
			{
				mode = playlist.shuffleMode;
			}
			else if ( service != null )
			{
				mode = service.getShuffleMode();
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from the activity_000_classes resource array.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * True if this is a detail activity which should not show ads on first
	 * launch
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * @return <code>true</code> if parent class is available
	 */
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" argument.
		return parentChecker.isReachable( this, "material" );
	}

	/**
	 * Call to save the position of the song list
	 */
	private void savePosition()
	{
		// Stores the first fully visible row, falling back to 0 when no row is fully visible (the
		// layout manager returns -1), together with the playlist's playback state name and current
		// index. Called from onPause and before a refresh, and committed synchronously.
		if ( layoutManager != null )
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 )
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					String key = "listIndex";
					editor.putInt( key, listIndex );

					// Save playlist state
					if ( playlist != null )
					{
						key = "playerState";
						editor.putString( key, playlist.playbackState.name() );

						key = "currentTrack";
						editor.putInt( key,
																		playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service is connected and holds a playlist with the same content as the
	 * displayed one. Most service-directed UI work is gated on this, so controls for another list
	 * are left alone.
	 */
	private boolean isPlayingPlaylist()
	{
		return service != null &&
														playlist != null &&
														playlist.isSameAs( service.getPlaylist() );
	}

	private boolean canWriteSettings()
	{
		// From API 23 the WRITE_SETTINGS grant must be checked at run time with
		// Settings.System.canWrite.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			return Settings.System.canWrite( this );
		}

		// Previous SDK versions didn't require the
		//   WRITE_SETTINGS permission
		return true;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no radio; when TelephonyManager is unavailable the device is
	 * assumed to have one.
	 */
	private boolean hasCellular()
	{
		boolean hasCellular = true;

		TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		if ( tm != null )
		{
			int phoneType = tm.getPhoneType();
			switch ( phoneType )
			{
				case TelephonyManager.PHONE_TYPE_NONE:
					hasCellular = false;
					break;
				default:
					hasCellular = true;
					break;
			}
		}

		return hasCellular;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request, and onCreateOptionsMenu starts the animation once the item is found.
	 */
	private void startRefreshAnimation()
	{
		boolean msgRequired = true;
		if ( refreshItem != null )
		{
			MenuItemCompat.expandActionView( refreshItem );
			msgRequired = false;
		}

		startProgressWhenReady = msgRequired;
	}

	/**
	 * Collapses the action view and clears any deferred start, so a later menu rebuild does not
	 * restart it.
	 */
	private void stopRefreshAnimation()
	{
		if ( refreshItem != null )
		{
			MenuItemCompat.collapseActionView( refreshItem );
		}

		startProgressWhenReady = false;
	}

	/**
	 * Re-reads the seek bar and brings it, the time labels, the title and the play/pause buttons
	 * in line with the service. With no service, or another list playing, the bar is disabled and
	 * the rest is left as is. With a track loaded the bar's range is the duration and progress
	 * ticks start when playing; the change listener is installed each time.
	 */
	private void refreshSeekBar()
	{
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar == null )
		{
			return;
		}

		if ( service == null ||
																!isPlayingPlaylist() )
		{
			seekBar.setEnabled( false );
			return;
		}

		seekBar.setEnabled( true );
		if ( service.hasTrack() )
		{
			// The bar's maximum is the service's duration, in the same units as getPosition, so
			// progress values can be passed straight to seekTo.
			seekBar.setMax( service.getDuration() );

			if ( trackTitleView == null )
			{
				setTrackTitle( service.getNowPlayingText() );
			}

			int pos = service.getPosition();
			String text;
			if ( pos != -1 )
			{
				seekBar.setProgress( pos );
				text = TimeFormatter.format( pos );
			}
			else
			{
				seekBar.setProgress( 0 );
				text = "0:00";
			}
			setCurrentTime( text );

			// A duration of -1 means unknown and shows 0:00 as the total.
			int dur = service.getDuration();
			if ( dur != -1 )
			{
				text = TimeFormatter.format( dur );
			}
			else
			{
				text = "0:00";
			}
			setTotalTime( text );

			if ( service.isPlaying() )
			{
				seekBar.postDelayed( progressUpdater, 1000 );
			}
		}
		else
		{
			seekBar.setProgress( 0 );
		}

		seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged( SeekBar seekBar,
															int progress,
															boolean fromUser )
			{
				// Programmatic setProgress calls from the updater and broadcasts also reach this
				// method; only user drags may seek.
				if ( !fromUser )
				{
					return;
				}
				if ( service == null )
				{
					return;
				}

				// Seeking is sent only when the service plays this list, but the time label
				// follows the thumb either way.
				if ( isPlayingPlaylist() )
				{
					service.seekTo( progress );
				}
				String total = TimeFormatter.format( progress );
				setCurrentTime( total );
			}

			@Override
			public final void onStartTrackingTouch( SeekBar arg0 )
			{
			}

			@Override
			public final void onStopTrackingTouch( SeekBar arg0 )
			{
			}
		} );

		// service is non-null here because of the early return above.
		updateControls( service.isPlaying() );
	}

	/**
	 * Puts the displayed playlist into the manager's static slot and sends a SAVE intent with the
	 * file name; the manager answers with PLAYLIST_SAVED or an ERROR broadcast.
	 */
	private void savePlaylistToFile()
	{
		final Intent saveIntent = new Intent(
										"com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.action.SAVE",
										null, this,
										Audio338550_PlaylistManager.class );
		saveIntent.putExtra(
										"com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
										"Audio338550_playlist.json" );
		Audio338550_PlaylistManager.setCurrentPlaylist( playlist );
		startService( saveIntent );
	}

	/**
	 * Set when bindService is issued and cleared with the unbind in onStop, so onStart and
	 * playTrack do not bind twice while a connection is pending.
	 */
	private boolean bindRequested = false;

	/**
	 * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id the list position. Example: choosing the
	 * alarm entry on row 5 arrives in onContextItemSelected as group 3, id 5, and becomes
	 * applyWithPermission(3, 5).
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		if ( playlist == null || !playlist.isValidIndex( position ) )
		{
			return;
		}

		AudioItem item = playlist.getItem( position );
		if ( item != null )
		{
			menu.setHeaderTitle( item.title );

			// Group 6: track info
			menu.add( 6, position, 0,
													R.string.audio_context_menu_track_info );
		}
		else
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}
		// The ringtone entry needs both the flag and a phone radio; the other entries depend only
		// on their flags.
		if ( showRingtone && hasCellular() )
		{
			menu.add( 1, position, 0,
													R.string.audio_context_menu_ringtone );
		}
		if ( showNotification )
		{
			menu.add( 2, position, 0,
													R.string.audio_context_menu_notification_sound );
		}
		if ( showAlarm )
		{
			menu.add( 3, position, 0,
													R.string.audio_context_menu_alarm_sound );
		}
		if ( showShare )
		{
			menu.add( 4, position, 0,
													R.string.audio_context_menu_share );
		}
	}

	/**
	 * After the write-settings screen closes, a granted permission resumes the pending action
	 * through applyWithPermission, which may still ask for storage permission; a refusal drops it.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode,
													Intent data )
	{
		switch ( requestCode )
		{
			case WRITE_SETTINGS_PERMISSION_REQUEST:
				if ( canWriteSettings() )
				{
					if ( pendingType != -1 &&
																		pendingIndex != -1 )
					{
						applyWithPermission( pendingType, pendingIndex );
					}
				}
				else
				{
					// User didn't grant us permission
					pendingType = -1;
					pendingIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the transport and mode buttons by view id. Play hands the playlist to the service
	 * and starts its current index. Pause and stop just send the service's action. Previous and
	 * next go to the service only when it plays this list; otherwise they move the list's own
	 * current index and redraw. The shuffle indicator toggles and the repeat indicator cycles
	 * modes.
	 */
	@Override
	public void onClick( View v )
	{
		if ( v == null )
		{
			return;
		}

		int id = v.getId();
		if ( id == R.id.play )
		{
			if ( service != null )
			{
				service.setPlaylist( playlist );
				service.playerType = 0;
				Intent playIntent = new Intent(
																service.getPlayAction(),
																null, this,
																service.getClass() );

				// Starts from 0 when there is no playlist; otherwise the list's current index is
				// sent unchanged.
				int trackIndex = 0;
				if ( playlist != null )
				{
					trackIndex = playlist.getCurrentIndex();
				}
				playIntent.putExtra(
																"com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
																trackIndex );
				playIntent.putExtra(
																"com.brametia.scaryringtonestodays.extra.PLAYER_TYPE",
																0 );
				startService( playIntent );

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( id == R.id.pause )
		{
			if ( service != null )
			{
				final Intent pauseIntent = new Intent(
																service.getPauseAction(),
																null, this,
																service.getClass() );
				startService( pauseIntent );
			}
		}
		else if ( id == R.id.stop )
		{
			if ( service != null )
			{
				final Intent stopIntent = new Intent(
																service.getStopAction(),
																null, this,
																service.getClass() );
				startService( stopIntent );
			}
		}
		else if ( id == R.id.prev )
		{
			if ( isPlayingPlaylist() )
			{
				final Intent prevIntent = new Intent(
																service.getPrevAction(),
																null, this,
																service.getClass() );
				startService( prevIntent );
			}
			else if ( playlist != null )
			{
				// Nothing is playing this list, so stepping only moves its current index and
				// redraws rows to show the new selection.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this,
																R.string.error_no_playlist,
																Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.next )
		{
			if ( isPlayingPlaylist() )
			{
				final Intent nextIntent = new Intent(
																service.getNextAction(),
																null, this,
																service.getClass() );
				startService( nextIntent );
			}
			else if ( playlist != null )
			{
				playlist.advance( AdvanceMode.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this,
																R.string.error_no_playlist,
																Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.indicator_shuffle )
		{
			// Toggle: SEQUENTIAL turns shuffle on; any other mode turns it off.
			if ( getShuffleMode() == ShuffleMode.SEQUENTIAL )
			{
				setShuffleMode( ShuffleMode.SHUFFLE,
														getString( R.string.audio_shuffle_is_on ) );
			}
			else
			{
				setShuffleMode( ShuffleMode.SEQUENTIAL,
														getString( R.string.audio_shuffle_is_off ) );
			}
		}
		else if ( id == R.id.indicator_repeat )
		{
			// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF, with a
			// toast naming the new mode.
			RepeatMode mode = getRepeatMode();
			switch ( mode )
			{
				case OFF:
					setRepeatMode( RepeatMode.ONE_TRACK,
															getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( RepeatMode.ALL_TRACKS,
															getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( RepeatMode.OFF,
															getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Decodes a context-menu choice: group id picks the action, item id is the list position.
	 * Group 6 opens info, groups 1 to 3 set sounds, 4 shares, and groups 11 to 19 cover cache and
	 * playback actions. An id of -1 and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int id = item.getItemId();
		if ( id == -1 ) 
		{
			return super.onContextItemSelected( item );
		}

		// Ids without a matching group fall through to the inner switch in the default branch.
		int groupId = item.getGroupId();
		if ( groupId == 6 )
		{
			// Track info
			if ( playlist != null )
			{
				AudioItem audioItem = playlist.getItem( id );
				if ( audioItem != null )
				{
					boolean isRadio = audioItem.type.isLive();
					// Storing the item and then showing dialog 3 starts the fetch, since
					// onPrepareDialog for that id launches the task for pendingItem.
					pendingItem = audioItem;
					showDialog( DIALOG_TRACK_INFO_PROGRESS );
				}
			}
			return true;
		}

		Intent intent = null;
		boolean changed = false;
		// A break outer leaves both switches and reaches the final return true; a plain break
		// inside the inner switch instead reaches the lines after it before returning true.
		outer:
		switch ( groupId )
		{
			case 1:
				if ( showRingtone )
				{
					// Without write-settings access the action goes through requestWriteSettings
					// first; in both cases the menu event counts as handled.
					if ( canWriteSettings() )
					{
						applyWithPermission( REQUEST_RINGTONE_PERMISSION, id );
					}
					else
					{
						requestWriteSettings( REQUEST_RINGTONE_PERMISSION, id );
					}
					return true;
				}
				break;

			case 2:
				if ( showNotification )
				{
					if ( canWriteSettings() )
					{
						applyWithPermission( REQUEST_NOTIFICATION_PERMISSION, id );
					}
					else
					{
						requestWriteSettings( REQUEST_NOTIFICATION_PERMISSION, id );
					}
					return true;
				}
				break;

			case 3:
				if ( showAlarm )
				{
					if ( canWriteSettings() )
					{
						applyWithPermission( REQUEST_ALARM_PERMISSION, id );
					}
					else
					{
						requestWriteSettings( REQUEST_ALARM_PERMISSION, id );
					}
					return true;
				}
				break;

			// Shares the row's text with a plain-text send intent; a missing playlist or item
			// shows a toast and the event still counts as handled.
			case 4:
				if ( showShare )
				{
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( id );
						if ( audioItem != null )
						{
							String text = getListeningText( audioItem );
							// An empty listening text is replaced by the same format string filled
							// with the app's name.
							if ( text.length() == 0 )
							{
								text = getString( R.string.listening_to,
																				AppUtils.getAppName( this,
																								appTitleRes ) );
							}
							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, text );
						}
						else
						{
							Toast.makeText( this,
																				R.string.error_could_not_get_selected_item,
																				Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						Toast.makeText( this,
																			R.string.error_no_playlist,
																			Toast.LENGTH_LONG ).show();
					}

					if ( intent != null )
					{
						startActivity( intent );
						return true;
					}
				}
				break;

			default:
				switch ( groupId )
				{
					// Group 11 downloads a downloadable, non-live track with auto-play on. A
					// connected cache service starts it directly; otherwise a DOWNLOAD intent lets
					// the cache service queue it.
					case 11:
					{
						if ( playlist != null )
						{
							AudioItem audioItem = playlist.getItem( id );
							if ( audioItem != null &&
																			audioItem.isDownloadable() &&
																			!audioItem.type.isLive() )
							{
								if ( cacheService != null )
								{
									cacheService.startDownload( audioItem.uri, false,
																					true );
								}
								else
								{
									// Let the service queue the download
									final Intent downloadIntent = new Intent(
																					"com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
																					null,
																					getApplicationContext(),
																					AudioCacheService.class );
									downloadIntent.putExtra(
																					"com.brametia.scaryringtonestodays.extra.FROM_URI",
																					audioItem.uri );
									downloadIntent.putExtra( "com.brametia.scaryringtonestodays.extra.AUTOPLAY",
																					true );
									startService( downloadIntent );
								}
								break;
							}
						}
						break outer;
					}

					// Group 12 is the same download with auto-play off, returning as soon as the
					// request is made.
					case 12:
					{
						if ( playlist != null )
						{
							AudioItem audioItem = playlist.getItem( id );
							if ( audioItem != null &&
																			audioItem.isDownloadable() &&
																			!audioItem.type.isLive() )
							{
								if ( cacheService != null )
								{
									cacheService.startDownload( audioItem.uri, false,
																					false );
									return true;
								}
								// Let the service queue the download
								final Intent downloadIntent = new Intent(
																				"com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
																				null,
																				getApplicationContext(),
																				AudioCacheService.class );
								downloadIntent.putExtra(
																				"com.brametia.scaryringtonestodays.extra.FROM_URI",
																				audioItem.uri );
								downloadIntent.putExtra( "com.brametia.scaryringtonestodays.extra.AUTOPLAY",
																				false );
								startService( downloadIntent );
								return true;
							}
						}
						break outer;
					}

					// Group 13 cancels a download; it needs a connected cache service, since no
					// intent path exists for it.
					case 13:
					{
						if ( playlist != null && cacheService != null )
						{
							AudioItem audioItem = playlist.getItem( id );
							if ( audioItem != null )
							{
								cacheService.cancelDownload( audioItem.uri );
								return true;
							}
						}
						break outer;
					}

					// Groups 14 and 15 both play the row.
					case 14:
					case 15:
						playTrack( id );
						break;

					// Groups 16 and 17 pause or stop the service, but only when it plays this list
					// and the row is its current track; otherwise they only end the menu event.
					case 16:
						if ( service != null &&
																		playlist != null &&
																		playlist.isSameAs( service.getPlaylist() ) &&
																		playlist.isCurrentIndex( id ) )
						{
							service.playerType = 0;
							service.setAutoPlay( false );
							final Intent pauseIntent = new Intent(
																			service.getPauseAction(),
																			null,
																			this,
																			service.getClass() );
							startService( pauseIntent );
							return true;
						}
						break outer;

					case 17:
						if ( service != null &&
																		playlist != null &&
																		playlist.isSameAs( service.getPlaylist() ) &&
																		playlist.isCurrentIndex( id ) )
						{
							service.playerType = 0;
							service.setAutoPlay( false );
							final Intent stopIntent = new Intent(
																			service.getStopAction(),
																			null,
																			this,
																			service.getClass() );
							startService( stopIntent );
							return true;
						}
						break outer;

					// Group 18 rewinds the current track to 0 if this list is playing it, and
					// resets the cached size to 0 when the cache service is connected. A
					// non-current row only gets the size reset. Rows are redrawn when either
					// happened.
					case 18:
						if ( service != null && playlist != null )
						{
							if ( playlist.isSameAs( service.getPlaylist() ) &&
																			playlist.isCurrentIndex( id ) )
							{
								service.playerType = 0;
								service.setAutoPlay( false );
								service.seekTo( 0 );
								if ( cacheService != null )
								{
									cacheService.setSize( playlist.getUri( id ), 0 );
								}
								changed = true;
							}
							else if ( cacheService != null )
							{
								cacheService.setSize( playlist.getUri( id ), 0 );
								changed = true;
							}

							if ( changed )
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if ( adapter != null )
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break outer;

					// Group 19 deletes the cached copy directly when the cache service is
					// connected, otherwise through a DELETE intent it can queue.
					case 19:
					{
						if ( playlist != null )
						{
							AudioItem audioItem = playlist.getItem( id );
							if ( audioItem != null )
							{
								if ( cacheService != null )
								{
									cacheService.deleteItem( audioItem.uri );
									return true;
								}
								// Let the service queue the delete
								final Intent deleteIntent = new Intent(
																				"com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
																				null,
																				getApplicationContext(),
																				AudioCacheService.class );
								deleteIntent.putExtra(
																				"com.brametia.scaryringtonestodays.extra.FROM_URI",
																				audioItem.uri );
								startService( deleteIntent );
								return true;
							}
						}
						break outer;
					}

					default:
						return super.onContextItemSelected( item );
				}

				// Reached only from the plain breaks in groups 11, 14 and 15.
				getEventName();
				getActivityTitleForAnalytics();
				return true;
		}

		return true;
	}

	/**
	 * Sets up views, restores saved dialog and refresh state, then picks the playlist source. If
	 * the manager is not already busy, an expandable playlist is requested from its saved file and
	 * a plain one is built at once from resource arrays. If it is busy, the broadcast will deliver
	 * the list and only the refresh state is set up. Tints are applied last.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setToolbarTitle( R.string.Audio338550_activity_title );

		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// one from the stub.
			stub.setInflatedId( View.NO_ID );
			View inflated = stub.inflate();
			if ( inflated == null )
			{
				stub.setVisibility( View.GONE );
			}

		}

		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}

		ImageButton prev = (ImageButton) findViewById( R.id.prev );
		if ( prev != null )
		{
			prev.setOnClickListener( this );
		}

		ImageButton next = (ImageButton) findViewById( R.id.next );
		if ( next != null )
		{
			next.setOnClickListener( this );
		}

		ImageButton indicatorShuffle = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( indicatorShuffle != null )
		{
			indicatorShuffle.setOnClickListener( this );
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( indicatorRepeat != null )
		{
			indicatorRepeat.setOnClickListener( this );
		}

		// The layout must contain R.id.recycler; the next lines dereference it without a check.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// Rows do not change the RecyclerView's own size, so it can skip re-measuring when the
		// adapter changes.
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appTitleRes == -1 )
		{
			appTitleRes = AppUtils.getAppIndex( this );
		}

		boolean restartFromBundle = false;

		if ( savedInstanceState != null )
		{
			// Get status of track info dialog
			showingTrackInfo = savedInstanceState.getBoolean(
															"ShowingTrackInfo" );
			// The saved fields are read back under the same keys onSaveInstanceState writes.
			lastHtml = savedInstanceState.getString( "LastBad7Html" );

			String key = "GettingTrackInfo";
			// A saved pending item means the activity was recreated mid-fetch; restartFromBundle
			// then forces a fresh playlist load below.
			pendingItem = (AudioItem) savedInstanceState.getParcelable( key );
			if ( pendingItem != null )
			{
				restartFromBundle = true;
			}

			infoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			infoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			infoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			infoYear = savedInstanceState.getString( "TrackInfoYear" );
			infoShoutcast = savedInstanceState.getString(
															"TrackInfoShoutcast" );
			infoDescription = savedInstanceState.getString(
															"TrackInfoDescription" );
			infoScrollY = savedInstanceState.getInt(
															"TrackInfoScrollY", 0 );

			// A restored status text is written to the title view straight away.
			key = "StatusText";
			statusText = savedInstanceState.getString( key );
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}

			key = "StartProgressWhenActionReady";
			startProgressWhenReady = savedInstanceState.getBoolean(
															key );

			key = "NeedRefreshAction";
			needRefreshAction = savedInstanceState.getBoolean( key );

			key = "PlaylistIsExpandable";
			playlistExpandable = savedInstanceState.getBoolean( key );
		}

		// Don't try to resume playlist on activity creation
		pendingPlay = false;

		// The manager is idle, so this activity starts the work itself.
		if ( !Audio338550_PlaylistManager.isLoading( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this,
															R.array.Audio338550_track_types,
															R.array.Audio338550_track_files );
			if ( playlistExpandable )
			{
				needRefreshAction = true;

				// Refresh playlist only if it's more than one day old
				//   or if we're restarting
				long ageMillisecs = showingTrackInfo || restartFromBundle ? 0 : DateUtils.DAY_IN_MILLIS;
				// For a fresh start the limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, the same
				// value onRestart passes as a literal; a restart with track info pending passes 0.
				requestLoadPlaylist( ageMillisecs );
			}
			else
			{
				// A plain playlist is built synchronously from the four resource arrays, with the
				// same folder expandPlaylist uses and the stored modes, and shown through
				// updateList.
				PlaylistExpander expander = new PlaylistExpander( this );
				expander.folder = "Audio338550/" +
																"playlist_711100_617121_338550";
				PlaylistExpander resourceExpander = expander.withResources( this,
																R.array.Audio338550_track_files,
																R.array.Audio338550_track_titles,
																R.array.Audio338550_track_descriptions,
																R.array.Audio338550_track_types );
				resourceExpander.source = PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				updateList();
			}
		}
		else
		{
			// On recreation the bundle already restored both flags, so they are recomputed only on
			// a fresh start.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this,
																R.array.Audio338550_track_types,
																R.array.Audio338550_track_files );

				needRefreshAction = playlistExpandable;
			}

			if ( Audio338550_PlaylistManager.isExpanding( this ) )
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		AdManager.loadBanner( this,
												(LinearLayout) findViewById( R.id.contentAdLayout ) );
		
		Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if ( display != null )
		{
			lastRotation = display.getRotation();
		}
		
		// Color.WHITE makes applyColors take the tint from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyColors( Color.WHITE );
	}

	/**
	 * Builds the managed dialogs: id 3 is the indeterminate progress dialog for an info fetch, id
	 * 2 the info dialog around infoView. infoView is kept in a field so onPrepareDialog can fill
	 * it and onSaveInstanceState can read its scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id )
		{
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDlg = new ProgressDialog( this );
				progressDlg.setMessage(
															getString( R.string.getting_track_info ) );
				progressDlg.setIndeterminate( true );
				progressDlg.setOnCancelListener(
															new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface arg0 )
					{
						// Cancelling the progress dialog interrupts the running task and forgets
						// the item, so a recreated activity will not restart the fetch; with no
						// task running the dialog just closes.
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingItem = null;
							removeDialog( DIALOG_TRACK_INFO_PROGRESS );
						}
					}
				} );
				return progressDlg;
			case 2:
				// Inflated without a parent because the AlertDialog hosts it.
				infoView = LayoutInflater.from( this ).inflate(
																R.layout.audio_track_info, null );
				// The Done button and cancel both clear showingTrackInfo, so the dialog is not
				// reopened after recreation.
				return new AlertDialog.Builder( this ).setTitle(R.string.Audio338550_activity_title).setView( infoView ).setPositiveButton(R.string.confirm_done_button,
																new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog,
																	int which )
					{
						showingTrackInfo = false;
					}
				} ).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						showingTrackInfo = false;
					}
				} ).create();
			default:
				break;
		}

		return super.onCreateDialog( id );
	}

	/**
	 * Shows the share item as an always-visible action when enabled, else removes it. The refresh
	 * item is kept only when needRefreshAction is set, and is stored so the refresh animation can
	 * expand it; a deferred animation starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( showShareAction )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// The menu may be built after expandPlaylist has run, so a deferred refresh animation is
		// honoured here.
		if ( needRefreshAction )
		{
			refreshItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady )
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner( this,
												(LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A white primary color means no swatch: the controls background stays as it is. The secondary
	 * swatch color is passed to applyColors, where it becomes the primary tint of the controls
	 * unless it is white too.
	 */
	@Override
	protected void onToolbarSwatchReady( int primaryColor,
													int secondaryColor )
	{
		if ( primaryColor != Color.WHITE )
		{
			toolbarColor = primaryColor;

			LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
			if ( controls != null )
			{
				controls.setBackgroundColor( toolbarColor );
			}
		}
		applyColors( secondaryColor );		
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Cancels an info fetch and drops the pending item and the service reference; unbinding and
	 * receiver removal already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}		

		pendingItem = null;
		service = null;
	}

	/**
	 * Handles the options menu. Items that leave handled false, including the shuffle items and
	 * repeat items without a playlist, are also passed to super.onOptionsItemSelected, and its
	 * answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = true;
		String msg = null;

		switch ( item.getItemId() )
		{
			case R.id.goto_current_track:
				Toast.makeText( this,
																R.string.no_current_track,
																Toast.LENGTH_LONG ).show();
				handled = true;
				break;

			case R.id.refresh:
				savePosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The shuffle menu items pass a null message, so no toast appears, and handled stays
			// false so super also sees them.
			case R.id.shuffle_mode_on:
				setShuffleMode( ShuffleMode.SHUFFLE, null );
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode( ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;

			// Repeat items change the mode only when a playlist exists.
			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode( RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode( RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode( RepeatMode.OFF, null );
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.stop:
				if ( service != null )
				{
					final Intent stopIntent = new Intent(
																	service.getStopAction(),
																	null,
																	this,
																	service.getClass() );
					startService( stopIntent );
				}
				handled = true;
				break;

			// Share text comes from the service's now-playing text unless it equals the no_track
			// string, plus the URI for a remote track. Without a service track it comes from the
			// playlist's current item. If still empty it names the app. Example: now playing
			// "Howl" on a remote item gives the listening text, a space, then the URI.
			case R.id.share:
				msg = "";
				if ( service != null && service.hasTrack() )
				{
					String title = service.getNowPlayingText();
					if ( title != null &&
																		title.length() > 0 &&
																		!title.equals( getString( R.string.no_track ) ) )
					{
						msg = getString( R.string.listening_to, title );
					}
					AudioItem currentItem = service.getCurrentItem();
					if ( currentItem != null &&
																		currentItem.isRemote() )
					{
						if ( msg.length() > 0 )
						{
							msg += " ";
						}
						msg += currentItem.uri;
					}
				}
				else if ( playlist != null &&
																playlist.getCurrentIndex() != -1 )
				{
					// Used only when the service has no track and the playlist has a current
					// index.
					msg = getListeningText( playlist.getCurrentItem() );
				}

				if ( msg.length() == 0 )
				{
					msg = getString( R.string.listening_to,
																	AppUtils.getAppName( this,
																									appTitleRes ) );
				}

				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, msg );
				startActivity( intent );

				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		if ( !handled )
		{
			if ( super.onOptionsItemSelected( item ) )
			{
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Saves the list position so updateList can scroll back to it after a restart.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Store currently-displayed page in case we restart
		savePosition();

		configRetained = false;
	}

	/**
	 * For dialog 2, copies the info fields into infoView, showing each section only when its text
	 * is non-empty. For dialog 3, starts the fetch for pendingItem: live streams get a metadata
	 * task unless the URI is not new, assets an asset info task, other tracks a remote info task.
	 * A missing pending item or a failed asset open posts a runnable to the handler instead.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
			// Each showing runs this, so a recreated activity shows the restored fields; nothing
			// is filled unless showingTrackInfo is set.
			case 2:
				if ( showingTrackInfo &&
																		infoView != null )
				{
					TextView titleText = (TextView) infoView.findViewById( R.id.title_text );
					if ( titleText != null )
					{
						if ( infoTitle != null &&
																			infoTitle.length() > 0 )
						{
							titleText.setText( infoTitle );
						}
						else
						{
							titleText.setText( getString( R.string.track_has_no_title ) );
						}
					}

					View artistHeading = infoView.findViewById( R.id.artist_heading );
					View artistLine = infoView.findViewById( R.id.artist_line );
					TextView artistText = (TextView) infoView.findViewById( R.id.artist_text );
					if ( infoArtist != null &&
																		infoArtist.length() > 0 )
					{
						if ( artistHeading != null )
						{
							artistHeading.setVisibility( View.VISIBLE );
						}
						if ( artistLine != null )
						{
							artistLine.setVisibility( View.VISIBLE );
						}
						if ( artistText != null )
						{
							artistText.setText( infoArtist );
							artistText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( artistHeading != null )
						{
							artistHeading.setVisibility( View.GONE );
						}
						if ( artistLine != null )
						{
							artistLine.setVisibility( View.GONE );
						}
						if ( artistText != null )
						{
							artistText.setVisibility( View.GONE );
						}
					}

					View albumHeading = infoView.findViewById( R.id.album_heading );
					View albumLine = infoView.findViewById( R.id.album_line );
					TextView albumText = (TextView) infoView.findViewById( R.id.album_text );
					if ( infoAlbum != null &&
																		infoAlbum.length() > 0 )
					{
						if ( albumHeading != null )
						{
							albumHeading.setVisibility( View.VISIBLE );
						}
						if ( albumLine != null )
						{
							albumLine.setVisibility( View.VISIBLE );
						}
						if ( albumText != null )
						{
							albumText.setText( infoAlbum );
							albumText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( albumHeading != null )
						{
							albumHeading.setVisibility( View.GONE );
						}
						if ( albumLine != null )
						{
							albumLine.setVisibility( View.GONE );
						}
						if ( albumText != null )
						{
							albumText.setVisibility( View.GONE );
						}
					}

					View yearHeading = infoView.findViewById( R.id.year_heading );
					View yearLine = infoView.findViewById( R.id.year_line );
					TextView yearText = (TextView) infoView.findViewById( R.id.year_text );
					if ( infoYear != null &&
																		infoYear.length() > 0 )
					{
						if ( yearHeading != null )
						{
							yearHeading.setVisibility( View.VISIBLE );
						}
						if ( yearLine != null )
						{
							yearLine.setVisibility( View.VISIBLE );
						}
						if ( yearText != null )
						{
							yearText.setText( infoYear );
							yearText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( yearHeading != null )
						{
							yearHeading.setVisibility( View.GONE );
						}
						if ( yearLine != null )
						{
							yearLine.setVisibility( View.GONE );
						}
						if ( yearText != null )
						{
							yearText.setVisibility( View.GONE );
						}
					}

					View shoutcastHeading = infoView.findViewById( R.id.shoutcast_heading );
					View shoutcastLine = infoView.findViewById( R.id.shoutcast_line );
					TextView shoutcastText = (TextView) infoView.findViewById( R.id.shoutcast_text );
					if ( infoShoutcast != null &&
																		infoShoutcast.length() > 0 )
					{
						if ( shoutcastHeading != null )
						{
							shoutcastHeading.setVisibility( View.VISIBLE );
						}
						if ( shoutcastLine != null )
						{
							shoutcastLine.setVisibility( View.VISIBLE );
						}
						if ( shoutcastText != null )
						{
							shoutcastText.setText( infoShoutcast );
							shoutcastText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( shoutcastHeading != null )
						{
							shoutcastHeading.setVisibility( View.GONE );
						}
						if ( shoutcastLine != null )
						{
							shoutcastLine.setVisibility( View.GONE );
						}
						if ( shoutcastText != null )
						{
							shoutcastText.setVisibility( View.GONE );
						}
					}

					View descriptionHeading = infoView.findViewById( R.id.description_heading );
					View descriptionLine = infoView.findViewById( R.id.description_line );
					TextView descriptionText = (TextView) infoView.findViewById( R.id.description_text );
					if ( infoDescription != null &&
																		infoDescription.length() > 0 )
					{
						if ( descriptionHeading != null )
						{
							descriptionHeading.setVisibility( View.VISIBLE );
						}
						if ( descriptionLine != null )
						{
							descriptionLine.setVisibility( View.VISIBLE );
						}
						if ( descriptionText != null )
						{
							descriptionText.setText(
																			infoDescription );
							descriptionText.setVisibility(
																			View.VISIBLE );

							// The saved scroll offset is applied in a post, after the text has
							// been laid out.
							final ScrollView scroll = (ScrollView) infoView.findViewById( R.id.scrollview );
							if ( scroll != null )
							{
								// Restore the saved scroll position once laid out
								scroll.post(
																				new Runnable()
								{
									@Override
									public final void run()
									{
										scroll.scrollTo(
																						0,
																						infoScrollY );
									}
								} );
							}
						}
					}
					else
					{
						if ( descriptionHeading != null )
						{
							descriptionHeading.setVisibility( View.GONE );
						}
						if ( descriptionLine != null )
						{
							descriptionLine.setVisibility( View.GONE );
						}
						if ( descriptionText != null )
						{
							descriptionText.setVisibility( View.GONE );
						}
					}
				}
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				if ( pendingItem != null )
				{
					AudioItem item = pendingItem;
					// Live streams have no file to read, so the stream's metadata is fetched
					// instead.
					if ( item.type.isLive() )
					{
						if ( isNewHtml( item.uri ) )
						{
							pendingItem = item;
							MetadataTask.MetadataCallback metadataCallback = new Audio338550$16(
																			this, item );
							MetadataTask metadataTask = new MetadataTask(
																			metadataCallback );
							trackInfoTask = metadataTask;
							metadataTask.execute( new String[] { item.uri } );
						}
						else
						{
							// A URI that is not new skips the network fetch and shows the dialog
							// at once with empty metadata.
							showTrackInfo( item,
																	TrackMetadata.empty() );
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoCallback infoCallback = new Audio338550$17(
																		this, item );
						// Assets are opened through the AssetManager; any other non-live track is
						// fetched by URI.
						if ( item.isAsset() )
						{
							AssetInfoTask localTask = new AssetInfoTask(
																			infoCallback );
							trackInfoTask = localTask;
							try
							{
								String filePath = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset URIs are relative to the playlist folder when one is set,
								// for example folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
								if ( folder != null &&
																					!"".equals( folder ) )
								{
									filePath = folder +
																				"/" +
																				filePath;
								}
								// openFd throws IOException when the asset cannot be opened as a
								// file descriptor, for example when it is missing.
								AssetFileDescriptor fd = this.getAssets()
																												.openFd( filePath );
								localTask.execute( new AssetFileDescriptor[] { fd } );
							}
							catch ( IOException e )
							{
								e.printStackTrace();
								
								// On failure the fetch state is cleared so saving and the cancel
								// listener see nothing running.
								trackInfoTask = null;
								pendingItem = null;
								if ( handler != null )
								{
									handler.post(
																					new Audio338550$18(
																									this,
																									item ) );
								}
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(
																			infoCallback );
							trackInfoTask = remoteTask;
							remoteTask.execute( new String[] { item.uri } );
						}
					}
				}
				else
				{
					// Dialog 3 was shown with no item to fetch; the posted runnable handles that
					// on the main thread.
					if ( handler != null )
					{
						handler.post( new Audio338550$19( this ) );
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Marks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem shuffleModeItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleModeItem != null )
		{
			SubMenu submenu = shuffleModeItem.getSubMenu();
			if ( submenu != null )
			{
				int resId = R.id.shuffle_mode_on;
				ShuffleMode mode = getShuffleMode();
				if ( mode == ShuffleMode.SEQUENTIAL )
				{
					resId = R.id.shuffle_mode_off;
				}
				MenuItem modeItem = submenu.findItem( resId );
				if ( modeItem != null )
				{
					modeItem.setChecked( true );
				}
			}
		}

		// OFF is the default choice; ONE_TRACK and ALL_TRACKS select their own entries.
		MenuItem repeatModeItem = menu.findItem( R.id.repeat_mode );
		if ( repeatModeItem != null )
		{
			SubMenu submenu = repeatModeItem.getSubMenu();
			if ( submenu != null )
			{
				int resId = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch ( mode )
				{
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = submenu.findItem( resId );
				if ( modeItem != null )
				{
					modeItem.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Finishes a storage-permission request started by applyWithPermission: codes 1 to 3 set the
	 * matching sound for pendingIndex when the first result is a grant. Pending state is cleared
	 * afterwards whatever the outcome, including for codes handled by super.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode,
													String[] permissions, int[] grantResults )
	{
		// If request is cancelled, the result arrays are empty.
		switch ( requestCode )
		{
			case REQUEST_RINGTONE_PERMISSION:
			{
				if ( grantResults.length > 0 &&
																	grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsRingtone( pendingIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}
			case REQUEST_NOTIFICATION_PERMISSION:
			{
				if ( grantResults.length > 0 &&
																	grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsRingtone( pendingIndex,
																	RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}
			case REQUEST_ALARM_PERMISSION:
			{
				if ( grantResults.length > 0 &&
																	grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsRingtone( pendingIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			}
			default:
				super.onRequestPermissionsResult( requestCode, permissions,
																grantResults );
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Back from the background, an expandable playlist is refreshed: one that was just expanded is
	 * expanded again, and a saved one is reloaded with a one-day age limit. Other statuses and
	 * plain playlists are left alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if ( playlistExpandable )
		{
			AdManager.refresh();
			
			PlaylistStatus status = Audio338550_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				// Reload if the saved playlist is a day or more old
				requestLoadPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the state onCreate reads back: the pending info item, the info dialog fields and
	 * flag, the refresh flags, expandability and the status text.
	 */
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );

		if ( pendingItem != null )
		{
			savedInstanceState.putParcelable( "GettingTrackInfo",
															pendingItem );
		}

		savedInstanceState.putString( "LastBad7Html", lastHtml );
		savedInstanceState.putBoolean( "ShowingTrackInfo",
														showingTrackInfo );

		// The scroll offset is taken from the live dialog view only while it is showing; otherwise
		// the key is not written and onCreate's default of 0 applies.
		if ( showingTrackInfo &&
														infoView != null )
		{
			View scroller = infoView.findViewById( R.id.scrollview );
			if ( scroller != null )
			{
				infoScrollY = scroller.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY",
																infoScrollY );
			}
		}

		savedInstanceState.putString( "TrackInfoTitle", infoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", infoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", infoArtist );
		savedInstanceState.putString( "TrackInfoYear", infoYear );
		savedInstanceState.putString( "TrackInfoShoutcast",
																infoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription",
																infoDescription );

		String key = "StartProgressWhenActionReady";
		savedInstanceState.putBoolean( key, startProgressWhenReady );

		key = "NeedRefreshAction";
		savedInstanceState.putBoolean( key, needRefreshAction );

		key = "PlaylistIsExpandable";
		savedInstanceState.putBoolean( key, playlistExpandable );

		key = "StatusText";
		savedInstanceState.putString( key, statusText );
	}

	/**
	 * Binds the audio service unless bound or already asked, registers the three receivers once
	 * each, then refreshes the seek bar. Before the connection arrives the bar stays disabled, and
	 * onServiceConnected refreshes it again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(
										this );

		if ( !serviceBound && !bindRequested )
		{
			bindRequested = true;
			// The START intent is used only for bindService here; playTrack and onClick send the
			// start commands themselves.
			Intent startIntent = new Intent(
											"com.brametia.scaryringtonestodays.audio.action.START",
											null, this,
											AudioService.class );
			startIntent.putExtra(
											"com.brametia.scaryringtonestodays.extra.PLAYER_TYPE",
											0 );
			bindService( startIntent, serviceConnection,
															Context.BIND_AUTO_CREATE );
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, keeping one registration per start.
		if ( serviceReceiver == null )
		{
			IntentFilter filter = new IntentFilter(
											"com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED" );
			filter.addAction(
											"com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction(
											"com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.brametia.scaryringtonestodays.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			serviceReceiver = new AudioServiceReceiver();
			if ( serviceReceiver != null )
			{
				registerReceiver( serviceReceiver, filter );
			}
		}

		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter(
										"com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.brametia.scaryringtonestodays.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				registerReceiver( ringtoneReceiver, filter );
			}
		}

		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter(
										"com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction(
										"com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction(
										"com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction(
										"com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
			{
				registerReceiver( playlistReceiver, filter );
			}
		}

		// Called here as well as on connection, so a bound service that stayed connected still
		// updates the bar.
		refreshSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Unless the manager is saving or expanding, the list is saved before going to the background.
		if ( playlistExpandable && !Audio338550_PlaylistManager.isSaving( this ) )
		{
			savePlaylistToFile();
		}

		// The running sync task is cancelled; its loop checks isCancelled between items.
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again.
		if ( serviceBound )
		{
			unbindService( serviceConnection );
			serviceBound = false;
			bindRequested = false;
		}

		if ( serviceReceiver != null )
		{
			unregisterReceiver( serviceReceiver );
			serviceReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// The blink timer would keep ticking on this stopped screen. onServiceConnected starts it
		// again after the rebind in onStart if the service is still paused.
		if ( blinkTimer != null )
		{
			// Stopping leaves the current-time text visible even if it was mid-blink.
			blinkTimer.stop();
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility( View.VISIBLE );
			}
		}

		// Cached views are dropped so the next start looks them up again, and refreshSeekBar
		// rewrites the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	
	/**
	 * Registered in onStart for SetRingtoneService's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(
																			action ) )
			{
				
			}
			else if ( "com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(
																			action ) )
			{
				
			}
		}
	}
	
	/**
	 * Adopts playlists delivered by Audio338550_PlaylistManager and reacts to its failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
																			action ) )
			{
				// Should be safe to load playlist now
				boolean samePlaylist = service != null &&
																(service.getPlaylist() == null ||
																service.getPlaylist().isSameAs( playlist ));
				
				// samePlaylist is computed above against the old list, before it is replaced; it
				// is true when the service has no list or the same content, and decides whether
				// the service gets the new instance.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list takes the stored repeat and shuffle modes instead of those saved
				// with it.
				Playlist newPlaylist = Audio338550_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// restorePlaylistState may already set the list on the service; the
					// samePlaylist branch below sets it again along with the player type.
					restorePlaylistState( playlist );
					
					updateList();
					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );

					// The adopted list is saved back to the file straight after loading.
					savePlaylistToFile();

					if ( samePlaylist )
					{
						service.setPlaylist( playlist );
						service.playerType = 0;
					}
					refreshSeekBar();
					
					// A paused service playing this list makes the time blink, matching what
					// onServiceConnected does.
					if ( service != null && isPlayingPlaylist() && service.getState() == PlaybackState.Paused )
					{
						if ( blinkTimer != null )
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ( "com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
																			action ) )
			{
				// No saved file could be used, so the playlist is built from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ( "com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
																			action ) )
			{
				// Should be safe to load playlist now
				boolean samePlaylist = service != null &&
																(service.getPlaylist() == null ||
																service.getPlaylist().isSameAs( playlist ));
				
				// Same adoption as PLAYLIST_LOADED without the save, since the expand intent asked
				// the manager to save after expanding; the refresh animation is stopped even when
				// no list arrived.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio338550_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					restorePlaylistState( playlist );
					
					updateList();
					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );

					if ( samePlaylist )
					{
						service.setPlaylist( playlist );
						service.playerType = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ( "com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
																			action ) )
			{
			}
			else if ( "com.brametia.scaryringtonestodays.Audio338550.PlaylistManager.broadcast.ERROR".equals(
																			action ) )
			{
				// The failing stage arrives as a PlaylistStatus name; valueOf throws for a name
				// that is not a constant.
				String sPlaylistStatus = intent.getStringExtra(
																				"com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS" );
				if ( sPlaylistStatus != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf( sPlaylistStatus );
					switch ( status )
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
							
						// Only a failed expansion needs the refresh animation stopped; load and
						// save errors change nothing here.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Updates the transport UI from the service's broadcasts; every broadcast is ignored unless
	 * the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( !isPlayingPlaylist() )
			{
				return;
			}

			if ( "com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals( action ) )
			{
				String sState = intent.getStringExtra(
																"com.brametia.scaryringtonestodays.extra.STATE" );

				int pt = intent.getIntExtra(
																"com.brametia.scaryringtonestodays.extra.PLAYER_TYPE",
																0 );

				// The state arrives as a PlaybackState name and is parsed with valueOf.
				switch ( PlaybackState.valueOf( sState ) )
				{
					// Preparing a new track shows its title, switches to the pause button, stops
					// blinking and resets the time to 0:00.
					case Preparing:
						if ( service != null )
						{
							String title = service.getNowPlayingText();
							setTrackTitle( title );
						}
						updateControls( true );
						if ( blinkTimer != null && currentTimeView != null )
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(
																			View.VISIBLE );
						}
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;

					// Playing refreshes the whole seek bar, which also restarts the one-second
					// progress ticks.
					case Playing:
						refreshSeekBar();
						updateControls( true );
						if ( blinkTimer != null && currentTimeView != null )
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(
																			View.VISIBLE );
						}
						break;

					// Paused shows the play button and blinks the current time until another state
					// stops it.
					case Paused:
						updateControls( false );
						if ( blinkTimer != null )
						{
							blinkTimer.start();
						}
						break;

					// Stopped resets the bar and time, shows the play button and stops blinking.
					// The title is blanked unless it already reads the no_track text: "Howl"
					// becomes "", while the no_track text stays.
					case Stopped:
						if ( seekBar == null )
						{
							seekBar = (SeekBar) findViewById(
																			R.id.seekbar );
						}
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						updateControls( false );
						if ( blinkTimer != null && currentTimeView != null )
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(
																			View.VISIBLE );
						}

						if ( statusText != null )
						{
							String noTrack = getString( R.string.no_track );
							if ( !statusText.equals( noTrack ) )
							{
								setTrackTitle( "" );
							}
						}
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so their play indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// Position updates are skipped when the seek bar is not cached; a missing extra
				// counts as position 0.
				if ( seekBar != null )
				{
					int seekPos = intent.getIntExtra(
																	"com.brametia.scaryringtonestodays.extra.SEEK_POSITION",
																	0 );
					seekBar.setProgress( seekPos );
					String progress = TimeFormatter.format( seekPos );
					setCurrentTime( progress );
				}
			}
			else if ( "com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
																			action ) )
			{
				// An empty or missing text shows the no_track string. While the service is
				// stopped, a new text blanks the title unless the title already reads no_track,
				// matching the Stopped handling above.
				String title = intent.getStringExtra(
																"com.brametia.scaryringtonestodays.extra.NOW_PLAYING_TEXT" );

				if ( title == null ||
																title.length() == 0 )
				{
					title = getString( R.string.no_track );
				}
				else if ( service != null &&
																service.getState() == PlaybackState.Stopped &&
																statusText != null )
				{
					String noTrack = getString( R.string.no_track );
					if ( !statusText.equals( noTrack ) )
					{
						title = "";
					}
				}

				setTrackTitle( title );
			}
			else if ( "com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.brametia.scaryringtonestodays.broadcast.ERROR".equals( action ) )
			{
				// The error message replaces the title; a missing message leaves the title as it
				// was.
				String errMsg = intent.getStringExtra(
																"com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE" );

				if ( errMsg != null )
				{
					setTrackTitle( errMsg );
				}
			}
		}
	}
	
	/**
	 * Brings the cache's per-track states in line with playback. Downloaded items lacking a full
	 * file are marked not downloaded. Queued items start downloading when downloads are allowed.
	 * Tracks that are not current lose a stale playing or streaming state, and the current track
	 * gets its real state. The list is redrawn only when something changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * doInBackground and onPostExecute read everything through this field without a null
		 * check, so it has to be set before execute.
		 */
		Audio338550 activity;
		
		@Override
		protected final Object doInBackground( Object[] arrayOfObject )
		{
			boolean hadChanges = false;

			if ( activity.playlist != null &&
																		activity.cacheService != null )
			{
				// Both network checks are read once before the loop, so every item is judged
				// against the same snapshot.
				boolean cacheAvailable = NetworkState.isCacheAvailable();
				boolean cellular = NetworkState.isDownloadAllowed();

				if ( activity.service != null )
				{
					boolean samePlaylist = activity.playlist.isSameAs( activity.service.getPlaylist() );
					// When the service plays another list, the current item is AudioItem.empty(),
					// and samePlaylist alone already keeps every row from being treated as
					// current.
					AudioItem currentItem = samePlaylist ? activity.service.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					// The loop ends early once the task is cancelled, returning whatever changes
					// were found so far.
					for ( int i = 0;
																									i < itemCount &&
																									!isCancelled();
																									++i )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
						{
							continue;
						}
						String url = item.uri;
						boolean current = item.isSameAs( currentItem );

						// Only tracks the cache service knows about have cache states to correct.
						if ( activity.cacheService.hasItem( url ) )
						{
							CacheItem cacheItem = activity.cacheService.getItem( url );

							// A downloaded item must have its full file
							if ( cacheItem.downloaded && !(cacheAvailable && activity.isFileCached( url )) )
							{
								// Example: an entry marked downloaded whose file is gone from
								// disk, or any downloaded entry while the cache is unavailable, is
								// set back to not downloaded.
								activity.cacheService.setDownloaded( url, false );

								hadChanges = true;
							}

							CacheState state = cacheItem.state;
							// Queued items start only when downloads are allowed and the track is
							// downloadable and not live.
							if ( cellular && state == CacheState.QUEUED )
							{
								if ( item.isDownloadable() && !item.type.isLive() )
								{
									activity.cacheService.startDownload( item.uri, false, false );
								}
							}
							// Don't show a track as playing if it isn't
							else if ( (state == CacheState.PLAYING ||
																					state == CacheState.STREAMING) &&
																							(!samePlaylist || !current) )
							{
								// A row that is not the service's current track of this list
								// cannot be playing or streaming, so it is shown as stopped.
								activity.cacheService.setStatus( url, CacheState.STOPPED );
								
								hadChanges = true;
							}
						}

						// The current track gets STREAMING or PLAYING while playing and PAUSED
						// while paused; in any other state continue leaves its cache state
						// untouched.
						if ( samePlaylist && current )
						{
							CacheState newState;
							if ( activity.service.isPlaying() )
							{
								newState = activity.service.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
							}
							else if ( activity.service.isPaused() )
							{
								newState = CacheState.PAUSED;
							}
							else
							{
								continue;
							}
							activity.cacheService.setStatus( url, newState );
							
							hadChanges = true;
						}
					}
				}
				else
				{
					// Service not started
					int itemCount = activity.playlist.size();
					// Without a service only the downloaded flags are checked, since no track can
					// be current.
					for ( int i = 0;
																									i < itemCount &&
																									!isCancelled();
																									++i )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
						{
							continue;
						}
						String url = item.uri;

						if ( activity.cacheService.hasItem( url ) &&
																		activity.cacheService.getItem( url ).downloaded &&
																		!(cacheAvailable && activity.isFileCached( url )) )
						{
							activity.cacheService.setDownloaded( url, false );

							hadChanges = true;
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
				AudioCacheService cache = activity.cacheService;
			}
			// The result is boxed because the task's types are raw Object.
			return new Boolean( hadChanges );
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread after the background pass; a cancelled task leaves the list
		 * alone.
		 */
		@Override
		protected final void onPostExecute( Object result )
		{
			if ( isCancelled() )
			{
				return;
			}

			boolean hadChanges = ((Boolean) result).booleanValue();

			// Rows are redrawn only when some cache state changed.
			if ( hadChanges )
			{
				if ( activity.recyclerView != null )
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}

/*
 * Runs a screen that lists the audio tracks of one playlist and drives a separately running
 * AudioService through intents. A control bar (play, pause, previous, next, shuffle, repeat and a
 * seek bar) sits above the list. The playlist is either built at once from resource arrays or,
 * when those resources call for it, loaded, expanded and saved by Audio338556_PlaylistManager,
 * whose results come back as broadcasts handled by PlaylistManagerReceiver. Shuffle and repeat
 * choices are stored in shared preferences and pushed both to the local Playlist and to the
 * service's copy. A long press on a row offers track info, sharing, or setting the track as
 * ringtone, notification or alarm sound after a settings-write and a storage permission check.
 * onStart binds the service and registers three receivers; onStop unbinds and unregisters them, so
 * the two methods must stay paired.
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
import android.widget.AdapterView;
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; the adapter reports row positions, which every handler below treats as
 * playlist indexes.
 */
public class Audio338556 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// GroupIDs for context menu
	static final int GROUP_RINGTONE           = 1;
	/**
	 * The ringtone, notification and alarm group values (1, 2, 3) also serve as runtime-permission
	 * request codes in setSoundWithPermission and onRequestPermissionsResult, so they must stay
	 * distinct from each other and from WRITE_SETTINGS_REQUEST_CODE.
	 */
	static final int GROUP_NOTIFICATION_SOUND = 2;
	static final int GROUP_ALARM_SOUND        = 3;
	static final int GROUP_SHARE              = 4;
	static final int GROUP_TRACK_INFO         = 6;
	/**
	 * The cache and playback groups are handled by onContextItemSelected, which reads the target
	 * row from the menu item's id in the same way as for the other groups.
	 */
	static final int GROUP_CACHE_STREAM       = 11;
	static final int GROUP_CACHE_DOWNLOAD     = 12;
	static final int GROUP_CACHE_CANCEL       = 13;
	static final int GROUP_PLAY               = 14;
	static final int GROUP_PLAY_SELECTED      = 15;
	static final int GROUP_PAUSE              = 16;
	static final int GROUP_STOP               = 17;
	static final int GROUP_START_OVER         = 18;
	static final int GROUP_CACHE_DELETE       = 19;

	// Constants for the dialog identifiers
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Used with the managed showDialog/removeDialog calls: onCreateDialog builds each dialog once,
	 * and onPrepareDialog fills it in or starts its work on every show.
	 */
	private static final int DIALOG_NETWORK_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * resumes the pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * True while the track info dialog is open; saved across recreation, and onCreate uses it to
	 * avoid reloading the playlist while the dialog is being restored.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written by populateTrackInfo, read by onPrepareDialog and carried
	 * through onSaveInstanceState, so a recreated dialog shows the same text without a new lookup.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds whichever lookup is running (MetadataTask, AssetInfoTask or RemoteInfoTask); the
	 * progress dialog's cancel handler and onDestroy cancel it, and showTrackInfo clears it when a
	 * result arrives.
	 */
	TrackInfoTask shoutcastTask;
	/**
	 * Item whose info is being fetched; saved as "GettingTrackInfo" so onPrepareDialog can restart
	 * the lookup after recreation, and cleared when results arrive or the lookup is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Compared with a live item's URI in isDifferentFromLastBadHtml; when they match, the metadata
	 * fetch is skipped and only the item's own data is shown.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getAppIndex and the share text
	 * uses it to look up the app name.
	 */
	int themeId = -1;
	/**
	 * The pending request code and the pending row are -1 when nothing is pending; they hold a
	 * set-as-sound request across the permission dialogs and the settings-screen round trip, and
	 * every exit path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackType = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private static boolean sAutoPlay = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track resources need the playlist manager; it selects loading over direct
	 * building in onCreate and enables saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Whether the options menu keeps its refresh item; set with playlistExpandable and restored
	 * from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can replay it.
	 */
	private boolean startProgressPending;
	/**
	 * When true, the next service connection or list refresh starts track 0 and then clears the
	 * flag.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, or when the menu has no refresh
	 * action.
	 */
	private MenuItem refreshMenuItem;
	// View for track info dialog
	private View trackInfoView;
	// Music controls
	private Playlist playlist;
	/**
	 * Set when playlistConnection connects; onServiceDisconnected clears only serviceBound, so a
	 * non-null service with serviceBound false means the connection dropped.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set by cacheConnection; isFilePresent and the cache menu actions fall back to plain intents
	 * while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Each receiver is non-null exactly while registered, from onStart to onStop; the null checks
	 * in onStart keep it from registering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop so a background pass cannot outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Views cached on first lookup; onStop resets titleView and seekBar so they are looked up
	 * again after the controls are shown anew.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private int toolbarSwatchColor;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; it is saved in
	 * instance state and compared with the "no track" string when playback stops.
	 */
	private String statusText;
	/**
	 * One reused Toast, so a new message replaces the one on screen instead of queuing behind it.
	 */
	private Toast toast = null;

	// Setting ringtones
	private boolean ringtoneEnabled = true;
	/**
	 * Feature switches that decide which context menu entries appear and which menu actions do
	 * anything.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Replaced by applyThemeColors once the toolbar theme or palette colour is known.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;
	/**
	 * Guards against a second bindService while the first connection is still pending; onStop
	 * clears it after unbinding.
	 */
	private boolean serviceStartRequested = false;
	private PlaylistLoader trackInfoLoader;
	/**
	 * Toggled by each blink tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here can touch views and
	 * dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation at creation time.
	 */
	private int displayRotation = -1;

	/**
	 * Each tick flips the current-time label, making it blink while playback is paused; callers
	 * that stop the timer set the label back to visible, because it may stop mid-blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// Flipping after applying makes successive ticks alternate, e.g. visible,
				// invisible, visible.
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself one second later only while the service reports playing, so a
			// pause ends the chain; updateSeekBar starts it.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int seekPos = audioService.getPosition();

					// -1 means the service has no position; the bar then shows the start and the
					// label "0:00".
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					else
					{
						// A negative progress is clamped by the bar to its minimum, so this shows
						// an empty bar.
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Posting on the seek bar ties the callback to that view's message queue.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Only the icon's look changes here; the mode itself lives in the playlists and preferences.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
	{
		// Update the option in the Action Bar
		final ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null)
		{
			switch (shuffleMode)
			{
				// Sequential puts back the plain shuffle drawable in the inactive tint.
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;

				// Shuffle keeps the current drawable and only switches to the active tint.
				case SHUFFLE:
					shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, refreshes the icon,
	 * stores the choice under PLAYLIST_MODE and shows the message if one is given. Menu callers
	 * pass null to suppress the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// Update the playlist
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			// Turning shuffle on builds a fresh random order; turning it off only changes the
			// mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Generate a new shuffle play order for the playlist
				playlist.shuffle();
			}
		}

		// Update the service
		Playlist serviceList = null;

		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Generate a new shuffle play order for the playlist
				if (playlist != null)
				{
					// Skips a second shuffle when the service list already has the local list's
					// order, for example when both are the same object after onServiceConnected
					// took over the service's list; otherwise the two orders could differ.
					if (!serviceList.hasSameOrder(playlist))
					{
						serviceList.shuffle();
					}
				}
				else
				{
					// With no local playlist, the service list shuffles on its own.
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);
		// Save changes in preferences
		final SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Stored by enum name; getShuffleMode reads it back with valueOf, so renaming a
				// constant breaks stored values.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the value is on disk before the toast appears.
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Repeat-one uses its own drawable; off and all-tracks share the plain repeat drawable and
	 * differ only in tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// Update the option in the Action Bar
		final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIcon != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					final int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIcon.setColorFilter(primaryColor);
					repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same flow as setShuffleMode, but the service takes the mode through setRepeatMode and the
	 * choice is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// Update the service
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		// Update the playlist
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		// Save changes in preferences
		final SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Ignores null or empty messages; otherwise reuses the single Toast so rapid toggles replace
	 * each other.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				// Created with empty text; the real message is set on the next step, which also
				// covers later reuse.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A fixed, private preferences file holding the shuffle and repeat modes; it is separate from
	 * getPreferences, which savePlaybackPosition and refreshPlaylistView use for the scroll index.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.brametia.scaryringtonestodays.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the request, then explains why settings access is needed. OK opens the system screen
	 * and the answer arrives in onActivityResult, which resumes the request; Cancel, any other
	 * button and dismissal clear the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackType)
	{
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                            	// Schedule the operation to happen when we return from the launched activity
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings page for this app alone.
								intent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Clear pending request
                            	pendingRequestCode = -1;
                            	pendingTrackType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
						// Clear pending request
						pendingRequestCode = -1;
						pendingTrackType = -1;
                    }
                });
	}

	/**
	 * One click listener serves both buttons and tells them apart by its 'which' argument.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.confirm_ok_button, onClickListener)
				.setNegativeButton(R.string.confirm_cancel_button, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Second stage after the settings-write check: it needs storage write permission. If already
	 * granted it applies the sound at once; otherwise it asks, and the permission result comes
	 * back with requestCode so onRequestPermissionsResult can map it to a sound type. trackType
	 * carries the row position from the context menu and is passed to setAsRingtone as its index.
	 */
	private void setSoundWithPermission(int requestCode, int trackType)
	{
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// A rationale dialog is shown when the platform says the user denied before; OK then
			// makes the same permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
		                {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which)
		                    {
		                        switch (which)
		                        {
		                            case DialogInterface.BUTTON_POSITIVE:
		                            {
		                                // Uses the stored pendingRequestCode, set at the top of
		                                // this method, as the permission request code.
		                                ActivityCompat.requestPermissions(Audio338556.this,
		                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                                        pendingRequestCode);
		                                break;
		                            }

		                            case DialogInterface.BUTTON_NEGATIVE:
		                            default:
		                            {
										// Clear pending request
		                            	pendingRequestCode = -1;
		                            	pendingTrackType = -1;
		                                break;
		                            }
		                        }
		                    }
		                },
		                new DialogInterface.OnCancelListener()
		                {
		                    @Override
		                    public void onCancel(DialogInterface dialog)
		                    {
								// Clear pending request
		                    	pendingRequestCode = -1;
		                    	pendingTrackType = -1;
		                    }
		                });
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Maps the menu group to the RingtoneManager type; any other request code does nothing
			// but still clears the pending request below.
			switch (requestCode)
			{
				case GROUP_RINGTONE:
				{
					setAsRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case GROUP_NOTIFICATION_SOUND:
				{
					setAsRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case GROUP_ALARM_SOUND:
				{
					setAsRingtone(trackType, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Clear pending request
			pendingRequestCode = -1;
			pendingTrackType = -1;
		}
	}

	/**
	 * Request codes 1 to 3 are the sound groups passed by setSoundWithPermission. An empty
	 * grantResults array, which the platform sends when a request is interrupted, counts as a
	 * denial. The pending request is cleared on every path, including codes handed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
        {
            case GROUP_RINGTONE:
            {
                // Only the first result is checked because each request asks for a single
                // permission.
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                		setAsRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case GROUP_NOTIFICATION_SOUND:
            {
				if (grantResults.length > 0 &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
				}

                break;
            }

            case GROUP_ALARM_SOUND:
            {
				if (grantResults.length > 0 &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
				}

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

		// Clear pending request
    	pendingRequestCode = -1;
    	pendingTrackType = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Coming back from the settings screen, canWrite is checked again because the user may
		// leave without granting; when granted, the request continues into the storage-permission
		// stage.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackType != -1))
				{
					setSoundWithPermission(pendingRequestCode, pendingTrackType);
				}
			}
			else
			{
				// Clear pending request
				pendingRequestCode = -1;
				pendingTrackType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends the manager a LOAD request for the saved playlist file together with an age limit,
	 * which the manager interprets; the outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast. Callers pass 86400000 ms (24 hours) or, when restoring dialog
	 * state in onCreate, 0.
	 */
	private void loadPlaylistIfStale(final long maxAgeMillis)
	{
		// Load the playlist from disk if it is older than the given age
		Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.action.LOAD", null, this,
				Audio338556_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338556_playlist.json");
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private boolean isDifferentFromLastBadHtml(final String html)
	{
		// False for null; true for any other URI that differs from lastBadHtml, including when
		// lastBadHtml is still null.
		return (html != null) && (!html.equals(lastBadHtml));
	}

	private boolean isFilePresent(final String path)
	{
		// Needs the cache service to map the URI to a storage path; with the service unbound, or
		// an empty path, it reports the file as absent.
		return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
				new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Fills the dialog fields from the item and the fetched metadata. Metadata counts as missing
	 * when null or the very object returned by TrackMetadata.empty(). With metadata, a non-empty
	 * song title is added under the item title after a blank line, and a five-line stream block is
	 * built. Artist, album and year are always cleared, so onPrepareDialog hides those sections.
	 */
	private void populateTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		if ((metadata != null) && (metadata != TrackMetadata.empty()))
		{
			final String lineSeparator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			StringBuilder shoutcastSb = new StringBuilder();
			// Add status
			shoutcastSb.append(getString(metadata.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline));
			shoutcastSb.append(lineSeparator);
			shoutcastSb.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners));
			shoutcastSb.append(lineSeparator);
			shoutcastSb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
			shoutcastSb.append(lineSeparator);
			shoutcastSb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
			shoutcastSb.append(lineSeparator);
			shoutcastSb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
			trackInfoShoutcast = shoutcastSb.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Clears the task and pending item first, so a later cancel or state save does not refer
		// to the finished lookup.
		shoutcastTask = null;
		pendingItem = null;

		if (handler != null)
		{
			// The dialog work is posted to the main-thread handler, so callers on other threads
			// can reach this method.
			Runnable r =  new Runnable()
			{
				public void run()
				{
					// Must remove track info dialog if it's showing to prepare it
					removeDialog(DIALOG_NETWORK_PROGRESS);
					populateTrackInfo(item, metadata);
					// New info starts at the top of the scroll view instead of the position
					// restored for the previous dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBadHtml(item.uri);
				}
			};
			handler.post(r);
		}
	}

	/**
	 * Stores the first fully visible row under "listIndex" (0 when no row is fully visible) in
	 * this activity's preferences, plus the playback state name and the current track index when a
	 * playlist exists. refreshPlaylistView reads listIndex to scroll back, e.g. after rotation.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int index = 0;
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (scrollPosition != RecyclerView.NO_POSITION)
			{
				index = scrollPosition;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service is connected and its playlist is the same as the one on this
		// screen according to Playlist.isSameAs.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// From API 23 settings writes need a per-app grant; older versions grant it with the
		// manifest, so true is returned.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Runs when the bind from onStart or playTrack completes. It caches the service, refreshes the
	 * seek bar, starts blinking if paused and reconciles playlists: a non-empty matching service
	 * list replaces the local one because it holds the live position, while an empty service gets
	 * the local list. It then honours refreshPending and redraws the mode icons.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className,
				IBinder service)
		{
			// Unwraps the service instance from the binder's reference.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Update the seekbar
			updateSeekBar();

            AudioService.PlaybackState state = audioService.getState();

			if (state == AudioService.PlaybackState.Paused)
			{
				// Start blinking the time label
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				final Playlist servicePlaylist = audioService.getPlaylist();

				// A null or empty service list means the service has nothing to play, so the local
				// list is handed over below.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Use the playlist from the service, which is up to date
						playlist = servicePlaylist;
						// Player type 0 (audio player), and auto-play off keeps the service
						// from starting a track by itself when it is handed a playlist.
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						// Update the list view correctly
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Player type 0 and auto-play off are set with the list, as in the matching
					// branch.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}

				// A refresh requested before the connection existed starts from the first track
				// now.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			// Update playlist button icons
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Once connected, the cache index file is loaded so cache state is available to the
			// rest of the screen.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// Load the cache
			audioCacheService.requestLoad("Audio338556_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Clears the track info loader reference along with the flag.
			trackInfoLoader = null;
		}
	};

	/**
	 * Expands the refresh item's action view to show progress; when the item does not exist yet,
	 * startProgressPending is set so onCreateOptionsMenu can repeat the call.
	 */
	private void updateShouldShowAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}

		// If the action has not been created yet, make a note to start the spinner later
		startProgressPending = refreshMenuItem == null;
	}

	/**
	 * Collapses the refresh action view and drops any pending spinner request, covering a stop
	 * that arrives before the menu exists.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// If the action has not been created yet, clear note to start the spinner later
		startProgressPending = false;
	}

	/**
	 * Looks the seek bar up again on every call, since onStop drops the cached one. The bar is
	 * enabled only while the service plays this playlist; with a loaded track it takes the
	 * duration as its range, shows position and total time, starts the progress updater while
	 * playing and gets a user-seek listener.
	 */
	private void updateSeekBar()
	{
		// Update the seekbar
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			boolean isThisPlaylist = isPlayingThisPlaylist();

			if ((audioService != null) && isThisPlaylist)
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is set here only after it was dropped, e.g. by playTrack or
					// onStop, so a title set by the state broadcasts is not overwritten.
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int seekPos = audioService.getPosition();
					String text;

					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						text = TimeFormatter.format(seekPos);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}

					setCurrentTimeText(text);
					final int duration = audioService.getDuration();
					// A duration of -1 means unknown and shows as "0:00".
					text = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(text);

					// We must send progress messages while we're playing
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Listen for changes by user
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Do nothing
					}
				});
				// Update the buttons
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows pause only when playback is running and the service has this playlist; in every other
	 * case play shows. When both buttons are found, exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean enableButtons = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (enableButtons)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (enableButtons)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void applyThemeColors(int color)
	{
		// -1 means no colour was supplied, so the active colour comes from the toolbar theme's
		// text colour; when there is no toolbar theme the previous active colour stays.
		if (color == -1)
		{
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			activeIconColor = color;
		}

		// The inactive colour starts equal to the active one and is dimmed only when a toolbar
		// theme exists.
		inactiveIconColor = activeIconColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					activeIconColor);
		}

		// Playback controls, title and times take the active colour; shuffle and repeat start
		// inactive until updateShuffleIcon and updateRepeatIcon apply the real modes.
		ImageView image = (ImageView)findViewById(R.id.play);

		if (image != null)
		{
			image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.pause);

		if (image != null)
		{
			image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title);

		if (text != null)
		{
			text.setTextColor(activeIconColor);
		}

		text = (TextView)findViewById(R.id.time_current);

		if (text != null)
		{
			text.setTextColor(activeIconColor);
		}

		image = (ImageView)findViewById(R.id.prev);

		if (image != null)
		{
			image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.next);

		if (image != null)
		{
			image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_shuffle);

		if (image != null)
		{
			image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_repeat);

		if (image != null)
		{
			image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total);

		if (text != null)
		{
			text.setTextColor(activeIconColor);
		}
	}

	private void setTotalTimeText(String text)
	{
		// Like the other text setters, this looks the view up lazily and does nothing when the
		// layout lacks it.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded even when the view is missing, so saved state and the Stopped
		// handling still see the latest text.
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
	{
		// -1 means the palette gave no background colour; the title colour goes to
		// applyThemeColors, where -1 falls back to the theme.
		if (backgroundColor != -1)
		{
			// Update the music controls background
			toolbarSwatchColor = backgroundColor;
			LinearLayout mc = (LinearLayout)findViewById(R.id.music_controls);

			if (mc != null)
			{
				mc.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColors(titleColor);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Uses the shared static checker with the "material" key to decide whether Up navigation
		// can reach a parent screen.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent screen classes come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// No back navigation
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class sets up the layout and toolbar, so the view lookups below depend on it
		// running first.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio338556_activity_title);
		// Must inflate the controls here because they are needed by onCreateOptionsMenu
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which leaves the inflated root with the id from its own layout.
			stub.setInflatedId(-1);
			View newView = stub.inflate();

			// If stub inflate failed for some reason, hide it so we don't see the raw stub
			if (newView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			// Every control button shares this activity as its listener; onClick tells them apart
			// by view id.
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// The same local variable is reused for the previous, next, shuffle and repeat buttons.
		ImageButton nextButton = (ImageButton)findViewById(R.id.prev);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		nextButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		nextButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row content changes do not resize the list, which lets the RecyclerView skip remeasuring
        // itself.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = AppUtils.getAppIndex(this);
		}

		boolean restoreSeekBar = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Restored dialog state (an open track info dialog or a pending lookup) later makes
			// onCreate pass an age limit of 0 instead of 24 hours.
			restoreSeekBar = showingTrackInfo;
			// The bundle keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
			{
				restoreSeekBar = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Status text
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				// Puts the restored title back into the control bar.
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A new instance never inherits a pending refresh.
		refreshPending = false;

		// When the manager is already loading, for example after a rotation mid-load, no second
		// request is sent; the result broadcast fills the list later. The expandable flags are
		// computed only on a fresh start, because restored state already holds them.
		if (Audio338556_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio338556_track_types, R.array.Audio338556_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The spinner shows only while the manager is expanding, not while it is merely
			// loading.
			if (Audio338556_PlaylistManager.isExpanding(this))
			{
				// Show spinner
				updateShouldShowAction();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio338556_track_types, R.array.Audio338556_track_files);

			if (playlistExpandable)
			{
				boolean needLoad = !showingTrackInfo && !restoreSeekBar;
				needRefreshAction = true;
				// Example: a fresh start passes 86400000 ms (24 hours); a start restoring an open
				// info dialog passes 0.
				loadPlaylistIfStale(needLoad ? 86400000L : 0L);
			}
			else
			{
				// Expand playlist file or resource
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Without the manager, the playlist is built synchronously from the four resource
				// arrays and shown at once.
				expander.folder = "Audio338556/playlist_711100_617121_338556";
				expander = expander.withResources(this, R.array.Audio338556_track_files, R.array.Audio338556_track_titles,
						R.array.Audio338556_track_descriptions, R.array.Audio338556_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				// Cache the playlist and send it to adapter
				playlist = expander.build();
				refreshPlaylistView();
			}
		}

		// Lets the hardware volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load ad if necessary
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Set initial display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Theme colours are applied now and again when the toolbar palette is ready.
		applyThemeColors(-1);
	}

	/**
	 * Preferences take precedence. Enum.valueOf never returns null (it throws
	 * IllegalArgumentException for an unknown stored name), so the playlist, service and OFF
	 * fallbacks apply only when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// Use the preference if available
		final SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			// Get the playlist repeat mode
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, using PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// Use the preference if available
		final SharedPreferences prefs = getAppPreferences();

		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			// Get the playlist shuffle mode
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Creates the adapter on first use, with this activity as its three listeners, or swaps in the
	 * current playlist. It then scrolls to the saved list index and, when a refresh is pending and
	 * the service is bound, starts track 0 before clearing the flag.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(Audio338556.this, Audio338556.this,
					Audio338556.this, playlist, R.layout.audio_list_row_audio338556));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to previous position e.g. after rotating
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (refreshPending && (playlist != null) && (audioService != null))
		{
			boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

			// Playback restarts only when the service is stopped, or paused on another playlist; a
			// paused track of this playlist is left alone.
			if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist))
			{
				playTrack(0);
			}

			refreshPending = false;
		}
	}

	private static String getEventName()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Background pass that checks each playlist item's cache record against storage and the
	 * service's playback state, returning whether anything changed so the list can be redrawn.
	 * host must be set before execute, and its fields are read from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio338556 host;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// Check cached items against the files on storage
			final Playlist hostPlaylist = host.playlist;

			if ((hostPlaylist != null) && (host.audioCacheService != null))
			{
				// When isCacheAvailable is false, the file check below is skipped and every record
				// marked downloaded is reset.
				final boolean evictionEnabled = NetworkState.isCacheAvailable();
				final boolean prefetchingEnabled = NetworkState.isDownloadAllowed();

				// Get current audio item if playing
				if (host.audioService != null)
				{
					final boolean playingThis = host.playlist.isSameAs(host.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item, and no record is tied to the playback state.
					final AudioItem currentItem;

					if (playingThis)
					{
						currentItem = host.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}

					final int size = host.playlist.size();

					// The loop checks isCancelled each step, so the cancel in onStop ends it
					// early.
					for (int i = 0; (i < size) && !isCancelled(); i++)
					{
						final AudioItem listItem = host.playlist.getItem(i);

						if (listItem != null)
						{
							String filepath = listItem.uri;
							boolean isCurrentItem = listItem.isSameAs(currentItem);

							if (host.audioCacheService.hasItem(filepath))
							{
								final CacheItem cacheItem = host.audioCacheService.getItem(filepath);

								// Don't rely on the cache alone
								if (cacheItem.downloaded &&
										!(evictionEnabled && host.isFilePresent(filepath)))
								{
									host.audioCacheService.setDownloaded(filepath, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued items start downloading only when prefetching is on, and
								// only for downloadable (remote) non-live tracks.
								if (prefetchingEnabled && (state == CacheItem.CacheState.QUEUED))
								{
									// This item is queued for caching
									if (listItem.isDownloadable() && !listItem.type.isLive())
									{
										host.audioCacheService.startDownload(listItem.uri,
												false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) ||
										 (state == CacheItem.CacheState.STREAMING))
								{
									// Wrong item for this state
									if (!playingThis || !isCurrentItem)
									{
										host.audioCacheService.setStatus(filepath,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's record follows the service: streaming, playing
							// or paused. In any other state the loop moves on and leaves the
							// record unchanged.
							if (playingThis && isCurrentItem)
							{
								// Update status of download record for current item
								CacheItem.CacheState state;

								if (host.audioService.isPlaying())
								{
									if (host.audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (host.audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}

								host.audioCacheService.setStatus(filepath,
										state);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded flags are checked, since nothing can
					// be playing.
					final int size = host.playlist.size();

					for (int i = 0; (i < size) && !isCancelled(); i++)
					{
						final AudioItem listItem = host.playlist.getItem(i);

						if (listItem != null)
						{
							String filepath = listItem.uri;

							if (host.audioCacheService.hasItem(filepath) &&
									host.audioCacheService.getItem(filepath).downloaded &&
									!(evictionEnabled && host.isFilePresent(filepath)))
							{
								host.audioCacheService.setDownloaded(filepath, false);
								changed = true;
							}
						}
					}
				}
			}
			else if (host.playlist != null)
			{
				AudioCacheService acs = host.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			final Boolean changed = (Boolean)result;

			// A cancelled or unchanged pass leaves the list alone; otherwise all rows are redrawn.
			if (!isCancelled() && changed && (host.recyclerView != null))
			{
				final RecyclerView.Adapter adapter = host.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	// Implementation of ContextMenuListener
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry stores the row position as its item id and the action as its group id;
		// onContextItemSelected reads both back. An invalid position gives an empty menu, and the
		// ringtone entry appears only on devices with telephony.
		AudioItem item = null;

		if ((playlist != null) && playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				// A null item still gets the sound and share entries but no track info entry.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(GROUP_RINGTONE, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(GROUP_ALARM_SOUND, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	// Implementation of ItemClickListener
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0)
		{
			return;
		}

		// Start playing the track immediately
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position)
	{
		// Setting the index first makes the playlist handed to the service point at the chosen
		// track.
		if (playlist != null)
		{
			// Make sure the next track to play is the one the user chose
			playlist.setCurrentIndex(position);
		}

		// Get the track to play
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
		{
			// The item is taken from the adapter, so the row must still exist there; without it,
			// or without a connected service, nothing happens.
			item = (AudioItem)adapter.getItem(position);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				// Make sure the service has the correct playlist
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);
				// Set the current track and start the service
				final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				serviceIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", position);
				startService(serviceIntent);
				// Dropping the cached title view makes the next updateSeekBar show the new track's
				// title.
				titleView = null;

				// Bind after starting so the service current track position is updated
				if (!serviceBound)
				{
					serviceStartRequested = true;
					bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	// Implementation of View.OnClickListener interface
	@Override
	public void onClick(View v)
	{
		// Dispatches the control-bar buttons by view id; ids without a branch are ignored.
		if (v != null)
		{
			final int id = v.getId();

			if (id == R.id.play)
			{
				// Play resumes at the playlist's current index, or 0 without a playlist, after
				// handing the service this playlist.
				if (audioService != null)
				{
					// Make sure the service has the correct list
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					// Set the current track and start the service
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					serviceIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// With this playlist playing, the service skips; otherwise only the local
				// selection moves and the rows are redrawn.
				if (isPlayingThisPlaylist())
				{
					// Skip to previous track immediately
					startService(new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass()));
				}
				else
				{
					// Change selection in the list
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					// Skip to next track immediately
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				}
				else
				{
					// Change selection in the list
					if (playlist != null)
					{
						// MANUAL is the advance mode used for user skips; how it differs from
						// other modes is up to Playlist.
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Shuffle toggles between its two states.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its own
				// toast.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Turns a RingtoneManager type into its label; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getSetTypeLabel(final int setType)
	{
		int resId = 0;

		switch (setType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + setType);
			}
		}

		return getString(resId);
	}

	private boolean hasTelephony()
	{
		// Without a TelephonyManager, telephony is assumed; a phone type of PHONE_TYPE_NONE means
		// the device has no phone radio.
		boolean has = true;
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null)
		{
			has = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return has;
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and,
	 * for ringtones, telephony, and shows a toast for the first check that fails. When all pass,
	 * the item, its folder and the sound type go to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int setType)
	{
		// Check storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// Get selected audio item from playlist
				AudioItem audioItem = null;

				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null)
				{
					// Disallow setting of streams
					if (audioItem.type.isLive())
					{
						// Live streams have no file to copy, so they are refused for every sound
						// type.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(setType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Disallow ringtone on WiFi-only
						if (hasTelephony() || (setType != RingtoneManager.TYPE_RINGTONE))
						{
							// Start the worker Service immediately
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							// Send the item to the service
							serviceIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", audioItem);
							// Send the folder to the service
							serviceIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							// Identify the ringtone
							serviceIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", setType);
							// The service reports back through RINGTONE_SET and ERROR broadcasts,
							// which SetRingtoneReceiver receives.
							startService(serviceIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSetTypeLabel(setType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position stored by onCreateItemContextMenu; INVALID_POSITION (-1)
		// means no row, so the superclass gets the item.
		final int trackType = item.getItemId();

		if (trackType == AdapterView.INVALID_POSITION)
		{
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();

		switch (groupId)
		{
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual lookup.
			case GROUP_TRACK_INFO:
			{
				// Look up track info for this item
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackType);

					if (audioItem != null)
					{
						audioItem.type.isLive();
						// Show waiting dialog
						pendingItem = audioItem;
						showDialog(DIALOG_NETWORK_PROGRESS);
					}
				}

				break;
			}

			case GROUP_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					// Settings-write access is checked before storage permission; without it, the
					// request waits for the system settings screen.
					if (canWriteSettings())
					{
					    setSoundWithPermission(GROUP_RINGTONE, trackType);
					}
					else
					{
						requestWriteSettingsPermission(GROUP_RINGTONE, trackType);
					}
				}

				break;
			}

			case GROUP_NOTIFICATION_SOUND:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(GROUP_NOTIFICATION_SOUND, trackType);
                    }
                    else
                    {
						requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, trackType);
					}
				}

				break;
			}

			case GROUP_ALARM_SOUND:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(GROUP_ALARM_SOUND, trackType);
                    }
                    else
                    {
						requestWriteSettingsPermission(GROUP_ALARM_SOUND, trackType);
					}
				}

				break;
			}

			case GROUP_SHARE:
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackType);

						if (audioItem != null)
						{
							// The share text comes from describeItem and goes out as plain text
							// through the system chooser.
							String currentlyPlaying = describeItem(audioItem);

							if (currentlyPlaying.length() == 0)
	                        {
								currentlyPlaying = getString(R.string.listening_to,
										AppUtils.getAppName(Audio338556.this, themeId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, currentlyPlaying);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}

				break;
			}

			// Streaming and downloading differ only in the flag passed as the third startDownload
			// argument when bound and as the AUTOPLAY extra when not (true here, false for
			// download). Remote, non-live tracks qualify.
			case GROUP_CACHE_STREAM:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackType);

					if ((audioItem != null) && audioItem.isDownloadable() &&
							!audioItem.type.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri, false, true);
						}
						else
						{
							// Without a bound cache service, the request goes as an intent with
							// the application context.
							Intent serviceIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null,
									Audio338556.this.getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI",
									audioItem.uri);
							serviceIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}

				break;
			}

			case GROUP_CACHE_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackType);

					if ((audioItem != null) && audioItem.isDownloadable() &&
							!audioItem.type.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri, false, false);
						}
						else
						{
							Intent serviceIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null,
									Audio338556.this.getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI",
									audioItem.uri);
							serviceIntent.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}

				break;
			}

			case GROUP_CACHE_CANCEL:
			{
				// Cancelling needs the bound cache service; without it the choice does nothing.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(trackType);

					if (audioItem != null)
					{
						// Cancel the download
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			case GROUP_PLAY:
			case GROUP_PLAY_SELECTED:
			{
				playTrack(trackType);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause and stop act only when this playlist is in the service and the chosen row is
			// its current track, so other rows cannot interrupt playback.
			case GROUP_PAUSE:
			{
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackType))
				{
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}

				break;
			}

			case GROUP_STOP:
			{
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackType))
				{
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}

			// For the current track of this playlist, playback seeks to 0 and the cached size
			// resets; for any other row only the cached size resets, and only when the cache
			// service is bound. The rows are redrawn when either happened.
			case GROUP_START_OVER:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean resetDone = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackType))
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						// Start at the beginning
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setSize(playlist.getUri(trackType), 0);
						}

						resetDone = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setSize(playlist.getUri(trackType), 0);
						resetDone = true;
					}

					if (resetDone)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case GROUP_CACHE_DELETE:
			{
				// Deletion goes to the bound cache service, or as a DELETE intent when unbound.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackType);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE", null, Audio338556.this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Every group handled above reports the item as consumed.
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio338556_activity_title);
	}

	@Override
	protected void onStart()
	{
		// The player type is re-read on each start in case the preference changed while stopped.
		super.onStart();
		// Check for default player type for this activity
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind creates the service if needed; onServiceConnected finishes the set-up when it
		// arrives.
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent intent = new Intent("com.brametia.scaryringtonestodays.audio.action.START", null, this, AudioService.class);
			// Send the player type
			intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
        // Register audio receiver
        if (audioServiceReceiver == null)
        {
            // Receives the service's state, title, position, track and error broadcasts; each
            // receiver is registered once per start and removed in onStop.
            IntentFilter intentFilter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register ringtone receiver
		if (setRingtoneReceiver == null)
		{
		    IntentFilter intentFilter = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
		}

		if (playlistManagerReceiver == null)
		{
			// Register receiver for playlist loading
		    IntentFilter intentFilter = new IntentFilter("com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
		}
		// Update the seekbar
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless a save is already running.
		if (playlistExpandable)
		{
			if (!Audio338556_PlaylistManager.isSaving(this))
			{
	            savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			// The sync task is cancelled before unbinding so it stops touching the service.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(playlistConnection);
			serviceBound = false;
			// Clearing the request flag lets the next onStart bind again.
			serviceStartRequested = false;
		}

		if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Stop blinking the time label. The timer would keep ticking on this stopped screen;
		// onServiceConnected starts it again after the rebind in onStart if still paused.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// Cached views are dropped and the spinner collapsed so the next start looks them up
		// again.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Coming back to an expandable playlist: an EXPANDED status re-runs the expansion, and a
		// SAVED status reloads the file with the 24-hour age limit.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio338556_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running track info lookup so its callback cannot open a dialog on a
		// destroyed screen.
		super.onDestroy();

		if (shoutcastTask != null)
		{
			shoutcastTask.cancel(true);
			shoutcastTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the list menu, shows or removes share, and keeps refresh only when
		// needRefreshAction is set. The menu is created after onCreate, so a spinner requested
		// earlier is replayed here.
		MenuInflater menuInflater = getMenuInflater();
		// Add the options for this activity (like refresh)
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;
        // Must set show/hide after inflating to prevent auto resize
        if (shareVisible)
        {
            item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    // Shows share as a toolbar action with its own icon.
			    if (item != null)
	            {
	                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			        item.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start refresh if action is ready
			if (startProgressPending)
			{
				updateShouldShowAction();
			}
		}
		else
		{
			// Without a refresh action, the reference is cleared so spinner calls do nothing.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				// Checks the sub-menu entries that match the stored modes, read through
				// getShuffleMode and getRepeatMode, each time the menu opens.
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Set repeat mode
		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case OFF:
					{
						id = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
				}

				item = subMenu.findItem(id);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The shuffle entries apply their mode but still report unhandled, so the superclass also
		// gets them; unknown ids do the same.
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat entries act only once a playlist exists; otherwise the superclass gets
				// the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			}

			// The scroll position and play state are saved before the manager rebuilds the list,
			// so they can be restored afterwards.
			case R.id.refresh:
			{
				// Save playlist play state before refreshing
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.share:
			{
				// The share text prefers the service's now-playing text (unless it is the "no
				// track" string) plus the URI of a remote track, then the local current item, then
				// a line naming the app.
				String currentlyPlaying = "";

				if ((audioService != null) && audioService.hasTrack())
				{
					String stationName = audioService.getNowPlayingText();

					if ((stationName != null) && (stationName.length() > 0))
					{
						if (!stationName.equals(getString(R.string.no_track)))
						{
							currentlyPlaying = getString(R.string.listening_to, stationName);
						}
					}

					// Get data for current track
					AudioItem audioItem = audioService.getCurrentItem();

					if ((audioItem != null) && audioItem.isRemote())
					{
						if (currentlyPlaying.length() > 0)
						{
							currentlyPlaying += " ";
						}

						currentlyPlaying += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					currentlyPlaying = describeItem(playlist.getCurrentItem());
				}

				if (currentlyPlaying.length() == 0)
				{
					currentlyPlaying = getString(R.string.listening_to,
							AppUtils.getAppName(this, themeId));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentlyPlaying);
				startActivity(shareIntent);
				break;
			}

			default:
			{
				handled = false;
				break;
			}
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		// Saves the scroll position and play state on every pause, so refreshPlaylistView can
		// scroll back.
		super.onPause();
		// Save state
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Every broadcast is dropped unless the service is playing this playlist, so another
	 * playlist's state never touches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action))
			{
				// Update state and buttons
				final String stateString = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
				intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					// Playing refreshes the seek bar, which also restarts the progress updater,
					// and ends any blinking.
					case Playing:
					{
					    updateSeekBar();
						updatePlayPauseButtons(true);
						// Stop blinking the time label
						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					case Paused:
					{
						// Paused shows the play button and makes the time label blink.
						updatePlayPauseButtons(false);
						// Start blinking the time label
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}

						break;
					}

					case Stopped:
					{
						// Stopped resets the bar and time and blanks the title unless it already
						// shows the "no track" text.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						// Stop blinking the time label
						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Blank the track label if it's not already
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					case Preparing:
					{
						// Preparing shows the new title and the pause button before playback
						// begins.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						// Stop blinking the time label
						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}
				}

				// Rows are redrawn after any state change so each row's indicator can follow.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position broadcasts move the bar only while it is cached.
				if (seekBar != null)
				{
					final int seekPosition = intent.getIntExtra(
							"com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String str = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.NOW_PLAYING_TEXT");

				// Empty text shows the "no track" string; real text is blanked while the service
				// is stopped and a real title is showing, matching the Stopped handling.
				if ((str == null) || (str.length() == 0))
				{
					str = getString(R.string.no_track);
				}
				else
				{
					if ((audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(
									getString(R.string.no_track)))
					{
						// Blank the current status
						str = "";
					}
				}

				// Display the text in the track title
				setTrackTitle(str);
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action))
			{
				final String message = intent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");

				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both result actions are received but need no action on this screen.
			final String action = intent.getAction();

			if ("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do
			}
			else if ("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The manager's results arrive here: LOADED and EXPANDED adopt the manager's playlist,
			// NOT_LOADED starts an expansion, and ERROR stops the spinner when expanding failed.
			final String action = intent.getAction();

			if ("com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Configure the adapter for this playlist
				boolean playThisPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// Preserve repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist playlistManagerPlaylist = Audio338556_PlaylistManager.getPlaylist();

				if (playlistManagerPlaylist != null)
				{
					playlist = playlistManagerPlaylist;
					// Set playlist modes e.g. after rotating
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Attach to service
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The adopted list is passed back to the manager to be saved.
					savePlaylist();

					if (playThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateSeekBar();

			        // A paused track of this playlist resumes blinking once the new list is in
			        // place.
			        if ((audioService != null) && isPlayingThisPlaylist() &&
			        		(audioService.getState() == AudioService.PlaybackState.Paused))
			        {
						// Start blinking the time label
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
			        }
				}
			}
			else if ("com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist because it was not saved before
				expandPlaylist();
			}
			else if ("com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as for LOADED, without the save (the expand request asks the
				// manager to save) or the seek bar refresh.
				boolean playThisPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// Preserve repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist playlistManagerPlaylist = Audio338556_PlaylistManager.getPlaylist();

				if (playlistManagerPlaylist != null)
				{
					playlist = playlistManagerPlaylist;
					// Set playlist modes e.g. after rotating
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Attach to service
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Stop refresh spinner
				stopRefreshSpinner();
			}
			else if ("com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String status = intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws if the status string is not a PlaylistStatus name.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						// Only a failed expansion needs UI work; load and save errors are ignored.
						case ERROR_EXPANDING:
						{
							// Stop refresh spinner
							stopRefreshSpinner();
							break;
						}

						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_SAVING:
						{
							break;
						}
					}
				}
			}
		}
	}

	// Save the playlist to disk and retain in memory in case activity is
	// restarting
	private void savePlaylist()
	{
		// The manager's static playlist is set before the SAVE request starts, together with the
		// file name; the result comes back as PLAYLIST_SAVED.
		final Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.action.SAVE", null, this,
				Audio338556_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338556_playlist.json");
		Audio338556_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Expand the playlist
		final Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio338556.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio338556_PlaylistManager.class);
		// Expand the playlist and retain in the manager
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Builds a playlist carrying only folder, source, modes and class name, places it in the
		// manager, and sends the four resource ids for the manager to expand; the save-after flag
		// writes the result to the playlist file. The spinner starts at once and PLAYLIST_EXPANDED
		// or an ERROR status stops it.
		expander.folder = "Audio338556/playlist_711100_617121_338556";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio338556_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio338556_track_files);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio338556_track_titles);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio338556_track_descriptions);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio338556_track_types);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio338556_playlist.json");
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateShouldShowAction();
	}

	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// Hands a new playlist to the service while keeping playback on the same track. Callers
		// assign playlist before calling, so this branch runs whenever the service holds a
		// different object. A service list not matching the new one per isSameAs is left alone.
		// Otherwise the service's index is used, or the current item is searched by item and then
		// by URI; e.g. if the service's index is 3 but that item now sits at 5, the new list's
		// current index becomes 5.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Get the current track from the service
					int currentTrack = servicePlaylist.getCurrentIndex();

					if ((currentTrack == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						// Find an equivalent track in the new playlist
						AudioItem currentTrackItem = audioService.getCurrentItem();

						if (currentTrackItem != null)
						{
							currentTrack = newPlaylist.indexOf(currentTrackItem);

							if (currentTrack == -1)
							{
								currentTrack = newPlaylist.indexOfUri(currentTrackItem.uri);
							}
						}
						else
						{
							// No current item means no track to carry over.
							currentTrack = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// Set the state to match existing state
				newPlaylist.playbackState = audioService.getState();
			}

			// Set the playlist
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			// The track info view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.Audio338556_activity_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener()
	                    {
							public void onClick(DialogInterface dialog, int id)
							{
	                        	// Done and dismissal both clear showingTrackInfo, so recreation
	                        	// does not reopen the dialog.
	                        	showingTrackInfo = false;
							}
	                    })
						.setOnCancelListener(new DialogInterface.OnCancelListener()
	                    {
	                        public void onCancel(DialogInterface dialog)
	                        {
	                        	showingTrackInfo = false;
	                        }
	                    })
						.create();
				break;
			}

			case DIALOG_NETWORK_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Enable cancellation of the search
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel running task
						if (shoutcastTask != null)
						{
							shoutcastTask.cancel(true);
							shoutcastTask = null;
							pendingItem = null;
							// Remove the dialog
							removeDialog(DIALOG_NETWORK_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Runs on every show: the track info dialog fills its title and five optional sections,
		// each showing heading, line and text only when its field is non-empty; the progress
		// dialog starts the lookup.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					// Set track title
					TextView titleText = (TextView)trackInfoView
							.findViewById(R.id.title_text);

					if (titleText != null)
					{
						String trackTitle;

						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							trackTitle = trackInfoTitle;
						}
						else
						{
							// An empty title falls back to the "no title" string instead of a
							// blank heading.
							trackTitle = getString(R.string.track_has_no_title);
						}
						titleText.setText(trackTitle);
					}

					// Set track artist if available
					View labelContainer = trackInfoView.findViewById(R.id.artist_heading);
					View labelLine = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (labelContainer != null)
						{
							labelContainer.setVisibility(View.VISIBLE);
						}

						if (labelLine != null)
						{
							labelLine.setVisibility(View.VISIBLE);
						}

						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// Hide the labels
						if (labelContainer != null)
						{
							labelContainer.setVisibility(View.GONE);
						}

						if (labelLine != null)
						{
							labelLine.setVisibility(View.GONE);
						}

						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					// Set track album if available
					labelContainer = trackInfoView.findViewById(R.id.album_heading);
					labelLine = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (labelContainer != null)
						{
							labelContainer.setVisibility(View.VISIBLE);
						}

						if (labelLine != null)
						{
							labelLine.setVisibility(View.VISIBLE);
						}

						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// Hide the labels
						if (labelContainer != null)
						{
							labelContainer.setVisibility(View.GONE);
						}

						if (labelLine != null)
						{
							labelLine.setVisibility(View.GONE);
						}

						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					// Set track year if available
					labelContainer = trackInfoView.findViewById(R.id.year_heading);
					labelLine = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (labelContainer != null)
						{
							labelContainer.setVisibility(View.VISIBLE);
						}

						if (labelLine != null)
						{
							labelLine.setVisibility(View.VISIBLE);
						}

						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// Hide the labels
						if (labelContainer != null)
						{
							labelContainer.setVisibility(View.GONE);
						}

						if (labelLine != null)
						{
							labelLine.setVisibility(View.GONE);
						}

						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					// Set track shoutcast data if available
					labelContainer = trackInfoView.findViewById(R.id.shoutcast_heading);
					labelLine = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (labelContainer != null)
						{
							labelContainer.setVisibility(View.VISIBLE);
						}

						if (labelLine != null)
						{
							labelLine.setVisibility(View.VISIBLE);
						}

						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						// Hide the labels
						if (labelContainer != null)
						{
							labelContainer.setVisibility(View.GONE);
						}

						if (labelLine != null)
						{
							labelLine.setVisibility(View.GONE);
						}

						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					// Set track description
					labelContainer = trackInfoView.findViewById(R.id.description_heading);
					labelLine = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (labelContainer != null)
						{
							labelContainer.setVisibility(View.VISIBLE);
						}

						if (labelLine != null)
						{
							labelLine.setVisibility(View.VISIBLE);
						}

						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// Restore scroll position
							final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (sv != null)
							{
								// Posted so the scroll applies after the view is laid out; done
								// earlier it would be lost.
								sv.post(new Runnable()
								{
									@Override
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						// Hide the labels
						if (labelContainer != null)
						{
							labelContainer.setVisibility(View.GONE);
						}

						if (labelLine != null)
						{
							labelLine.setVisibility(View.GONE);
						}

						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_NETWORK_PROGRESS)
		{
			// The progress dialog starts the lookup here. Live streams use MetadataTask, packaged
			// assets AssetInfoTask and other files RemoteInfoTask. Each one ends in
			// showTrackInfo.
			final AudioItem theItem = pendingItem;

			if (theItem != null)
			{
				if (theItem.type.isLive())
				{
					// Live streams get their track data from the stream URL
					if (isDifferentFromLastBadHtml(theItem.uri))
					{
						pendingItem = theItem;
						MetadataTask.MetadataCallback infoListener = new Audio338556$16(this, theItem);
						MetadataTask task = new MetadataTask(infoListener);
						// Storing the task lets the progress dialog's cancel handler stop it.
						shoutcastTask = task;
						task.execute(new String[] {theItem.uri});
					}
					else
					{
						// Use existing info
						showTrackInfo(theItem, TrackMetadata.empty());
					}
				}
				else
				{
					pendingItem = theItem;
					// Show file track info
					TrackInfoCallback infoListener = new Audio338556$17(this, theItem);

					if (theItem.isAsset())
					{
						// Request asset file data
						AssetInfoTask task = new AssetInfoTask(infoListener);
						shoutcastTask = task;

						try
						{
							String filename = theItem.uri;
							// Asset names are relative to the playlist folder; e.g. folder "F" and
							// file "a.mp3" open "F/a.mp3", and an empty folder leaves the name
							// unchanged.
							String path = playlist != null ? playlist.folder : null;

							if ((path != null) && !"".equals(path))
							{
								filename = path + "/" + filename;
							}

							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, which leads to the catch below.
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();
							// The info dialog shows the item's own title and description only
							shoutcastTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Audio338556$18(this, theItem));
							}
						}
					}
					else
					{
						// Request remote file data
						RemoteInfoTask task = new RemoteInfoTask(infoListener);
						// Any non-live track that is not an asset is looked up from its URI.
						shoutcastTask = task;
						task.execute(new String[] {theItem.uri});
					}
				}
			}
			else
			{
				// With no pending item, for example after recreation, the empty progress dialog is
				// dismissed with a toast.
				if (handler != null)
				{
					// The posted work runs on the main thread after this method returns.
					handler.post(new Audio338556$19(this));
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending lookup is saved so onCreate and onPrepareDialog can restart it after
		// recreation.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo",
					pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Must pass track info because they are temporary
		if (showingTrackInfo && (trackInfoView != null))
		{
			// Get scroll position as well
			View sv = trackInfoView.findViewById(R.id.scrollview);

			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Save last dialog data
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Expandable playlist
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Status
		outState.putString("StatusText", statusText);
	}

	/**
	 * Builds "title (album, artist, year)" from the fields present, appends the URI for remote
	 * items, and uses the URI alone when there is no title. Example: title T, artist A, year Y and
	 * no album give "T (A, Y)". The result is wrapped in the listening-to string; a null item
	 * gives it an empty description.
	 */
	private String describeItem(final AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			final String name = item.title;

			if ((name != null) && (name.length() > 0))
			{
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);
				// Add extra metadata if available
				description = name;

				if (hasAlbum || hasArtist || hasYear)
				{
					description += " (";

					if (hasAlbum)
					{
						description += album;

						if (hasArtist)
						{
							description += ", " + artist;
						}

						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasArtist)
					{
						description += artist;

						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasYear)
					{
						description += year;
					}

					description += ")";
				}

				// Append the link if the item has one
				if (item.isRemote())
				{
					// A separating space is added only when text precedes the URI.
					description = ((description.length() > 0) ? description + " " : description) + item.uri;
				}
			}
			else
			{
				final String url = item.uri;

				if ((url != null) && (url.length() > 0))
				{
					description = item.uri;
				}
			}
		}

		// Add the message prefix and return
		return getString(R.string.listening_to, description);
	}
}

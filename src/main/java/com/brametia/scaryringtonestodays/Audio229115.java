/*
 * Shows one list of audio tracks and plays them through a bound playback service. It also sends
 * other work to helper services: loading, expanding and saving the playlist, caching downloads,
 * and setting a track as a system sound. In onCreate the playlist is either built straight from
 * resource arrays or requested from the playlist manager service, whose broadcasts
 * PlaylistManagerReceiver turns into the shared playlist field. That field is then passed to the
 * playback service and the list adapter. onStart binds the playback service and registers the
 * receivers, and onStop undoes both. Setting a sound can pass through a write-settings screen and
 * a storage permission prompt, so pendingType and pendingItemIndex carry the request across those
 * callbacks.
 */
package com.brametia.scaryringtonestodays;

import android.Manifest;
import android.annotation.TargetApi;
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

import com.brametia.scaryringtonestodays.CacheItem.CacheState;
import com.brametia.scaryringtonestodays.Playlist.AdvanceMode;
import com.brametia.scaryringtonestodays.Playlist.RepeatMode;
import com.brametia.scaryringtonestodays.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * View clicks drive the transport buttons and indicators. The two PlaylistAdapter interfaces
 * report row taps and build each row's context menu.
 */
public class Audio229115 extends AndromoActivity 
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean autoStarted = true;
	/**
	 * Static, so every instance of the activity shares one checker; only isParentReachable uses
	 * it.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	/**
	 * Set when the playback service connects and cleared in onDestroy. It is null until binding
	 * completes, so each use checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Created and registered in onStart, then unregistered and nulled in onStop, so a later
	 * onStart registers a fresh one.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean audioCacheBound;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated when dialog 2 is created. onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text the info dialog shows. Callbacks fill them before
	 * showDialog(2), onSaveInstanceState saves them and onCreate restores them, so the dialog
	 * survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running info or metadata task. The progress dialog's cancel listener and onDestroy
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched. It is set before showDialog(3) and consumed by
	 * onPrepareDialog(3). It is saved as a parcelable so a recreated activity can restart the
	 * fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Written by the metadata task's error callback and compared against a live item's uri before
	 * a new fetch; volatile makes a write visible to every thread that reads it.
	 */
	volatile String lastBadHtml;
	
		/**
		 * Whether playlist for this activity has a list of 
		 * resources from which it can be expanded.
		 */
	private boolean playlistExpandable;
	
		/**
		 * Whether the first track should be played once the 
		 * playlist and the audio service are ready.
		 */
	private boolean autoPlayPending;
	
		/** Whether configuration is currently being retained */
	private boolean retainingConfig;
	
		/** The list of tracks */
	protected RecyclerView recyclerView;
	
		/** The layout manager for the recycler view */
	protected LinearLayoutManager layoutManager;
	
		/** Menu item for refresh, for animating refresh button */
	private MenuItem refreshMenuItem;
	
		/** Whether the refresh spinner should start once the menu item exists */
	private boolean progressStarted;
	
		/** Whether the refresh action is shown */
	private boolean needRefresh;

		/** Whether currently showing track info */
	boolean showingTrackInfo;
	
		/** the playlist object */
	private Playlist playlist;
	
		/** the playlist loader task */
	private PlaylistLoader loadTask;
	
		/** the seek bar */
	private SeekBar seekBar; 
	
		/** view displaying current time */
	private TextView currentTimeView;
	
		/** view displaying title of playing track */
	private TextView trackTitleView;
	
		/** color of toolbar */
	private int toolbarColor;
	
		/** 
		 * Request code of the sound (1 ringtone, 2 notification 
		 * sound, 3 alarm sound) waiting for a permission (-1 if none).
		 */
	private int pendingType = -1;
	
		/** Index of item for which to set ringtone, notification sound, or alarm */
	private int pendingItemIndex = -1;
	
	/** 
	 * The current status text for the activity 
	 */
	private String statusText;
	
	/** Value passed to AppInfo for the app name (-1 until read) */
	int statusColor = -1;
	
		/** The type of player being used */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Created lazily and reused, so repeat-mode messages update one toast instead of making a new
	 * one each time.
	 */
	private Toast toast = null;
	
	private int unsetMarkerA = -536870913;
	private int unsetMarkerB = -536870913;
	/**
	 * audioBound is true only between onServiceConnected and the unbind in onStop.
	 */
	private boolean audioBound = false;
	/**
	 * Set before bindService is called so that onStart and playTrack do not bind a second time
	 * while a bind is in flight; cleared with audioBound in onStop.
	 */
	private boolean audioBindRequested = false;
	/**
	 * These flags gate both which context menu entries are added and whether a selected entry
	 * acts.
	 */
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = false;
	
		/** Whether share is shown as an action in the toolbar */
	private boolean showShareAction = false;
	
		/**
		 * Whether the time current view should be visible (used
		 * for making the current time blink).
		 */
	private boolean blinkVisible = false;
    
		/** handler for delayed messages */
	private final Handler handler = new Handler();
	
	/** The display rotation when the activity was created */
    private int lastRotation = -1;
    
		/** the audio service connection */
    private ServiceConnection audioServiceConnection = 
    		new ServiceConnection() 
    {
    	// Reconciles the activity's playlist with whatever the service already holds. An empty
    	// service gets ours. A service holding the same content keeps its own instance, which
    	// becomes ours. A service playing some other list is left alone.
    	@Override
    	public final void onServiceConnected(ComponentName className, IBinder service) 
    	{
    		// This is called when the connection with the service has been
    		// established, giving us the service object we can use to
    		// interact with the service.  Because we have bound to a explicit
    		// service that we know is running in our own process, we can
    		// cast its IBinder to a concrete class and directly access it.
    		audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
    		// Marks the bind as done so playTrack and onStop know whether to bind or unbind.
    		audioBound = true;
    		// Nothing is reconciled while the playlist has not loaded; PlaylistManagerReceiver
    		// later hands it over through syncServicePlaylist.
    		if ((playlist != null) && (audioService != null))
    		{
    			// isSameAs compares contents, so a playlist loaded anew from file still matches
    			// the instance the service kept from an earlier visit.
    			final Playlist playlist2 = audioService.getPlaylist();
    			if ((playlist2 == null) || (playlist2.size() == 0))
    			{
        				// Audio service has no playlist, so set it to one
        			audioService.setPlaylist(playlist);
    				
        			audioService.playerType = 1;
    				audioService.setAutoPlay(false);
    			}
    			else if (playlist.isSameAs(playlist2))
    			{
    					// Audio service has a matching playlist: use that 
    					// instead
    				playlist = playlist2;
    				// The service's instance carries the live current index and state, so the
    				// adapter is pointed at it too; otherwise the rows would show a stale
    				// selection.
    				audioService.playerType = 1;
    				audioService.setAutoPlay(false);
    				final PlaylistAdapter adapter = 
    						(PlaylistAdapter)recyclerView.getAdapter();
    				if (adapter != null)
    					adapter.setPlaylist(playlist2);
    			}
    			// autoPlayPending is true only for a fresh launch. Whichever of this callback or
    			// refreshList first sees both a playlist and a service consumes it.
    			if (autoPlayPending)
    			{
        				// Play the first item on auto start 
    				final boolean playlistEquals = playlist.isSameAs(audioService.getPlaylist());
    				// Example: stopped starts track 0; paused on a different playlist starts track
    				// 0; paused on this same playlist or already playing leaves playback as it is.
    				if ((audioService.isStopped()) ||
    					(audioService.isPaused() && !playlistEquals))
    				{
    					playTrack(0);
    				}
    				autoPlayPending = false;
    			}
    		}
    	}
    
    	// Only the flag is cleared; audioService keeps its reference, so later calls still reach
    	// the old object.
    	@Override
    	public final void onServiceDisconnected(ComponentName className) 
    	{
    		// This is called when the connection with the service has been
    		// unexpectedly disconnected -- that is, its process crashed.
    		// Because it is running in our same process, we should never
    		// see this happen.
    		audioBound = false;
    	}
    };
    
		/** connection to the audio cache service */
    private ServiceConnection audioCacheServiceConnection = 
    		new ServiceConnection() 
    {
    	// Once connected, the cache service is asked to load this activity's own cache file by
    	// name.
    	@Override
    	public final void onServiceConnected(ComponentName className, IBinder service) 
    	{
    		// This is called when the connection with the service has been
    		// established, giving us the service object we can use to
    		// interact with the service.  Because we have bound to a explicit
    		// service that we know is running in our own process, we can
    		// cast its IBinder to a concrete class and directly access it.
    		audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
    		audioCacheBound = true;
    		audioCacheService.requestLoad("Audio229115_cache.dat");
    	}
    
    	@Override
    	public final void onServiceDisconnected(ComponentName className) 
    	{
    		// This is called when the connection with the service has been
    		// unexpectedly disconnected -- that is, its process crashed.
    		// Because it is running in our same process, we should never
    		// see this happen.
    		audioCacheBound = false;
    		// Dropping loadTask here means no loader outlives the cache service connection.
    		loadTask = null;
    	}
    };
    
		/**
		 * The blink controller for making the track current time blink
		 */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
    	// Each run shows or hides the time view and then flips blinkVisible, so successive runs
    	// alternate.
    	@Override
    	public final void run()
    	{
    		if (currentTimeView != null)
    		{
    			currentTimeView.setVisibility(blinkVisible ?
    				View.VISIBLE : View.INVISIBLE);
    			blinkVisible = !blinkVisible;
    		}
    	}
    });
    
		/** A task for updating the progress of the currently playing item */
    private Runnable progressUpdater = new Runnable()
    {
    	// Copies the service's playback position into the seek bar and the time label, then
    	// reschedules itself every 1000 ms only while the service reports playing. Once playback
    	// pauses or stops, the chain ends until it is posted again.
    	@Override
    	public final void run()
    	{
    		// Both are needed: the position comes from the service, and the repost goes through
    		// the seek bar's queue.
    		if ((audioService == null) || (seekBar == null))
    			return;
    		
    		final int position = audioService.getPosition();
    		// A position of -1 means the service has none; the label then reads 0:00 rather than a
    		// formatted time.
    		if (position != -1)
    		{
    			seekBar.setProgress(position);
                String text = TimeFormatter.format(position);
                if (currentTimeView == null)
                    currentTimeView = (TextView)findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText(text);
    		}
    		else
    		{
    			seekBar.setProgress(position);
    			
                if (currentTimeView == null)
                    currentTimeView = (TextView)findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText("0:00");
    		}
    		// Posting through the seek bar ties the repeat to that view's message queue.
    		if (audioService.isPlaying())
    			seekBar.postDelayed(progressUpdater, 1000);
    	}
   };
    
    /**
     * Describes the specified audio item
     * @param item the audio item 
     * @return a string description of the item 
     */
    private String describeItem(AudioItem item)
    {
        // Builds the share text. It is title then an optional parenthesised list of artist, album
        // and year, each present only if non-empty and joined by ", ". Example: title "Wind",
        // artist "Artist", no album, year "1999" gives "Wind (Artist, 1999)". A remote item also
        // gets " " plus its uri. With no title only the uri is used. The result is always wrapped
        // in the listening_to string.
        String desc = "";
        if (item != null)
        {
            String title = item.title;
            // An empty title counts as no title and falls through to the uri-only branch, which
            // does not add the remote suffix.
            if ((title != null) && (title.length() > 0))
            {
                String desc2 = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));
                // Without artist, album or year no brackets are added at all, so the text is just
                // the title.
                if (hasArtist || hasAlbum || hasYear)
                {
                    desc2 += " (";
                    if (hasArtist)
                    {
                        desc2 += artist;
                        if (hasAlbum)
                            desc2 += ", " + album;
                        if (hasYear)
                            desc2 += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        desc2 += album;
                        if (hasYear)
                            desc2 += ", " + year;
                    }
                    else if (hasYear)
                        desc2 += year;
                    desc2 += ")";
                }
                // When the item is remote (a web address), the URI is appended after a space.
                if (item.isRemote())
                {
                    // desc2 always holds the title here, so the space is always added before the
                    // uri.
                    if (desc2.length() > 0)
                        desc2 += " ";
                    desc2 += item.uri;
                }
                desc = desc2;
            }
            else
            {
                // A null or empty uri leaves desc as "", and the format string then receives an
                // empty argument.
                final String desc2 = item.uri;
                if ((desc2 != null) && (desc2.length() > 0))
                    desc = item.uri;
            }
        }
        return getString(R.string.listening_to, desc);        
    }
    
    /**
     * Sets the specified item as a ringtone / notification sound / 
     * alarm sound if the storage permission is granted, otherwise 
     * requests that permission and remembers the values in 
     * pendingType and pendingItemIndex.
     * @param type the request code of the sound (1 ringtone, 
     *        2 notification sound, 3 alarm sound)
     * @param itemIndex the index of the item to be set
     */
    private void setRingtoneOrRequestPermission(
    	final int type, final int itemIndex)
    {
        // Stored before any prompt, because the grant arrives later in onRequestPermissionsResult,
        // which reads only these fields.
        pendingType = type;
        pendingItemIndex = itemIndex;
        // Without the storage grant the type doubles as the request code, so
        // onRequestPermissionsResult can switch on 1, 2 or 3 to pick the sound type.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
            PackageManager.PERMISSION_GRANTED)
        {
            // The system reports true here after an earlier refusal, so an explanation dialog is
            // shown first and asks again only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, 
                        final int which) 
                    {
                        // One listener serves both buttons, so which tells them apart; cancel and
                        // any other button drop the pending request.
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingType equals type here, so the request code is still 1, 2 or
                            // 3.
                            ActivityCompat.requestPermissions(Audio229115.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingItemIndex = -1;
                            break;
                        default:
                            pendingType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog) 
                    {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
            {
                // First request or permanently refused: ask directly without an explanation.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type); 
            }
        }
        else
        {
            // Already granted: map the request code to the RingtoneManager type and act now. A
            // code outside 1 to 3 does nothing.
            switch (type)
            {
                default:
                    break;
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }                    
            // Cleared so a later permission result cannot reuse this request.
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }
    
		/** Loads the playlist */
    private void loadPlaylist(final long maxAgeMilliseconds)
    {
		// Asks the playlist manager service to load the saved playlist file. The outcome comes
		// back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver;
		// the latter falls back to expandPlaylist.
		final Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229115.PlaylistManager.action.LOAD", 
			null, this, Audio229115_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", 
			"Audio229115_playlist.json");
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			maxAgeMilliseconds);
        // startService rather than bind: the service reports only by broadcast.
        startService(intent);
    }
    
    /**
     * Shows track info for the specified track
     * @param item the track item info
     * @param metadata the metadata info (may be null)
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
    	// Cleared first so the activity no longer treats the fetch as running, even before the
    	// posted work runs.
    	trackInfoTask = null;
    	pendingItem = null;
        if (handler != null)
        {
            // Callers include task callbacks, so the dialog work is posted to the handler created
            // with the activity rather than done in place.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismisses and discards the "getting track info" progress dialog before the
                    // result dialog appears.
                    removeDialog(3);
                    String shoutcastStr = "";
                    String separatorStr = System.getProperty("line.separator"); 
                    // The empty sentinel is compared by identity, so any other metadata object is
                    // shown, even one with blank fields.
                    if ((metadata != null) && (metadata != TrackMetadata.empty()))
                    {
                        String titleStr;
                        titleStr = item.title;
                        // The song title follows the item title after a blank line, since two
                        // separators are added. Example: "Radio" plus song "Tune" becomes "Radio",
                        // an empty line, then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                            titleStr += separatorStr + separatorStr + metadata.getSongTitle();
                        trackInfoTitle = titleStr;
                        // Five lines are built: online or offline status from a non-zero status,
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcastStr = getString(metadata.status != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                                    separatorStr +
                                getString(R.string.metadata_current_listeners, 
                                	metadata.currentListeners, metadata.uniqueListeners) +
                                separatorStr +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                separatorStr +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                separatorStr +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastStr = "";
                    }
                    trackInfoShoutcast = shoutcastStr;
                    // Artist, album and year are not fetched on this path, so they are blanked to
                    // keep the previous track's values out of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                    // dialog view.
                    showDialog(2);
                    hasNewLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Sets the repeat mode
     * @param mode the repeat mode
     * @param displayText the display text to show as toast if not null
     */
    private void setRepeatMode(final RepeatMode mode, final String displayText)
    {
        // The mode is applied to the running service and the in-memory playlist. It is then stored
        // under REPEAT_MODE, which getRepeatMode reads back on later launches.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
        	playlist.repeatMode = mode;
        
        // This preferences file name is shared with getRepeatMode; both must use the same name.
        final SharedPreferences prefs = getSharedPreferences(
        	"com.brametia.scaryringtonestodays.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) 
		{	
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the new mode is on disk before the method
				// returns.
				editor.commit();
			}
		}
        // The options menu passes null, so menu changes are silent; only the repeat indicator
        // shows a toast.
        if ((displayText != null) && (displayText.length() > 0))
    	{
        	if ((displayText != null) && (displayText.length() > 0))
        	{
                    // Show display text via a toast  
	            if (toast == null)
	                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	            if (toast != null)
	            {
	                toast.setText(displayText);
	                toast.show();
	            }
        	}
    	}
    }
    
    /** 
     * Shows a confirm dialog.
     * @param message the dialog message to display.
     * @param buttonListener the button listener.
     * @param cancelListener the cancel listener.
     */
    private void showConfirmDialog(final String message, 
        final DialogInterface.OnClickListener buttonListener,
        final DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which must check the button id. Dismissing by back or
        // outside touch goes to cancelListener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.confirm_ok_button, buttonListener)
            .setNegativeButton(R.string.confirm_cancel_button, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }   
    
    private boolean hasNewLastBad(final String html)
    {
    	// True when html is non-null and differs from the last recorded bad value. Example:
    	// lastBadHtml "x" with html "y" gives true, with "x" gives false, and with null always
    	// gives false.
    	return
	    	((html != null) &&
	    	(!html.equals(lastBadHtml)));
    }
    
    private void setStatusText(final String z)
    {
    	// Stored so onSaveInstanceState can write it out; onCreate restores the text through this
    	// method.
    	statusText = z;
        // Cached after the first lookup; playTrack and onStop null the cache so the next call
        // looks the view up again.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(z);
    }
    
    private void requestWriteSettingsPermission(
            final int type, final int itemIndex)
    {
        // Remembered across the settings screen. onActivityResult with code 50 resumes from these
        // fields once the permission has been granted.
        pendingType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener()
        {
            @Override
            @TargetApi(23)
            public final void onClick(final DialogInterface dialog, 
                final int which) 
            {
                // Only OK leaves the pending values in place; the other buttons and cancel clear
                // them so onActivityResult does nothing.
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // The package URI opens the system write-settings screen on this app's own
                    // entry.
                    final Intent writeSettingsIntent = new
                        Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    writeSettingsIntent.setData(
                        Uri.parse("package:com.brametia.scaryringtonestodays"));
                    // Request code 50 is the only one onActivityResult handles, so the two values
                    // must stay in step.
                    startActivityForResult(writeSettingsIntent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingItemIndex = -1;
                    break;
                default:
                    pendingType = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialog) 
            {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        });
    }
     
		/**
		 * Sets the specified track in the playlist to play
		 * @param index the index of the track to play
		 */
	private void playTrack(final int index)
	{
	    	// Update in-memory playlist
	    if (playlist != null)
	        playlist.setCurrentIndex(index);
		
		// The current index is set on the playlist first, so the service receives a playlist
		// already pointing at the chosen track.
		final PlaylistAdapter adapter = 
			(PlaylistAdapter)recyclerView.getAdapter();
		// The item is fetched from the adapter only to check that the index exists. A missing
		// adapter or a null item sends nothing.
		final AudioItem item = (adapter != null)?
			(AudioItem)adapter.getItem(index) : null; 
	    if (item != null)
	    {
	        // Before the service has connected nothing is sent; a fresh launch relies on
	        // autoPlayPending to start later instead.
	        if (audioService != null)
	        {
	        	// The service always gets this activity's playlist, which replaces whatever it was
	        	// playing.
	        	audioService.setPlaylist(playlist);	        	
		    	audioService.playerType = 1;
				audioService.setAutoPlay(false); 
		    	// Playback is started through startService with the track index, not a direct
		    	// call, so the service keeps playing while unbound.
		    	final Intent intent = new Intent(
		    		audioService.getPlayAction(), 
		    		null, this, audioService.getClass());
				intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
	            startService(intent);
	            // Forces setStatusText to look the title view up again.
	            trackTitleView = null;
	            // The same play intent is used to bind when no bind exists yet, and
	            // audioBindRequested blocks a second bind from onStart.
	            if (!audioBound)
	            {
	            	audioBindRequested = true;
	                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	            }
	        }
	    }
	}
	
	/**
     * Sets the specified index position element as a sound, if possible. 
     * @param index the index of the item to be set as a ringtone / 
     *        notification sound / alarm sound
     * @param type the sound type (i.e. RingtoneManager.TYPE_RINGTONE,
     *        RingtoneManager.TYPE_NOTIFICATION,
     *        RingtoneManager.TYPE_ALARM)
     */
    private void setAsSound(final int index, final int type)
    {
    	// The checks run in order: media mounted, playlist present, valid index, not a live
    	// stream, then telephony for ringtones. Only an item that passes them all reaches
    	// SetRingtoneService.
    	final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, 
                getString(R.string.unable_to_set_no_external_storage, 
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();            
            return;
        }
    	
        // An invalid index gives a null item, which shows the "could not get selected item" toast.
        if (playlist != null)
        {
            final AudioItem item = playlist.isValidIndex(index) ? 
                playlist.getItem(index) : null;
            if (item != null)
            {
                // A live item gets its own toast, named by its sound type through getTypeLabel.
                if (item.type.isLive())
                {
                    Toast.makeText(this, 
                        getString(R.string.unable_to_set_live_stream, 
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    // Ringtones need telephony. Notification and alarm sounds are allowed on
                    // devices without a phone.
                    Toast.makeText(this, 
                        R.string.unable_to_set_ringtone_on_wifi, 
                            Toast.LENGTH_LONG).show();
                }
                else 
                {
                	// Set via a service
                	final Intent intent = new Intent(Audio229115.this, SetRingtoneService.class);
                    // The service gets the item, the playlist folder and the type, and does the
                    // file work there.
                    intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", item);
                    String folder = playlist.folder;
                    intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", folder); 
                    intent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                	Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist,
            	Toast.LENGTH_LONG).show();
    }

    /** Returns a label for a sound type. */
    private String getTypeLabel(final int type)
    {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException. Every caller here passes one of the three.
        int typeNameResId;
        switch (type)
        {
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        case RingtoneManager.TYPE_RINGTONE:
            typeNameResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeNameResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeNameResId = R.string.alarm_sound;
            break;
        }
        return getString(typeNameResId);
    }
	
	private static String getAnalyticsEvent()
	{
		// Gives "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}
    	
		/**
		 * Starts the expand progress spinner and causes the 
		 * playlist to be expanded
		 */
	private void expandPlaylist()
	{
		// The EXPAND request uses the application context, as the intent is not tied to this
		// activity instance.
		final Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229115.PlaylistManager.action.EXPAND", 
			null, this.getApplicationContext(), Audio229115_PlaylistManager.class);
		String fileName;
		int filesResId;
		int titlesResId;
		int descsResId;
		int trackTypesResId;
		
		// The expander describes the playlist the manager will fill: asset folder, manual source,
		// current repeat and shuffle modes, and this class name.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio229115/playlist_711100_617121_229115";
		fileName = "Audio229115_playlist.json";
			filesResId = R.array.Audio229115_track_files;
			titlesResId = R.array.Audio229115_track_titles;
			descsResId = R.array.Audio229115_track_descriptions;
			trackTypesResId = R.array.Audio229115_track_types;
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The template goes into the manager's static slot before the intent is sent, so it is in
		// place when the service handles EXPAND.
		Audio229115_PlaylistManager.setPlaylist(expander.build());	
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", filesResId);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descsResId);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", fileName);
		// With this flag set the manager also saves the expanded list, which is why the
		// PLAYLIST_EXPANDED handler does not call savePlaylist.
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
		// The spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
		startRefreshSpinner();
	}
    	
	/** Refreshes the list */
    private void refreshList()
    { 
    	// Without a list view there is nothing to refresh, and auto-play is not tried either.
    	if (recyclerView == null)
    		return;
    	
    	// The adapter is created once; later refreshes only swap its playlist, so the list view
    	// keeps its adapter.
    	if (recyclerView.getAdapter() == null)
        	recyclerView.setAdapter(new PlaylistAdapter(this, 
                this, this, playlist, R.layout.audio_list_row_audio229115));
    	else
    	{
			final PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
    	}
    	// getPreferences is private to this activity, and saveListIndex writes the same
    	// "listIndex" key. Example: saved row 7 scrolls back to row 7, and a missing key gives row
    	// 0.
    	final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    	if (prefs != null)
    	{
    		final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);        		
    	}

        // Auto-play starts track 0 only if the service is stopped, or paused on a different
        // playlist; the flag is cleared either way so it fires at most once.
        if (autoPlayPending && (playlist != null) && (audioService != null))
        {
     	   final boolean playlistEquals = playlist.isSameAs(audioService.getPlaylist());
    	   if ((audioService.isStopped()) || 
   			   (audioService.isPaused() && !playlistEquals))
       	   {
       		   	playTrack(0);
       	   }
    	   autoPlayPending = false;
        }
    }
    
    	/** Returns the repeat mode */
	private RepeatMode getRepeatMode()
	{
		// The stored name is read with OFF as default and turned back into the enum; valueOf
		// throws if the stored text is not a constant name.
		RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSharedPreferences(
        	"com.brametia.scaryringtonestodays.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) 
		{	
        	// Example: a stored "ONE_TRACK" gives RepeatMode.ONE_TRACK, and a missing key gives
        	// OFF.
        	final String s = prefs.getString("REPEAT_MODE", 
        		RepeatMode.OFF.name());
        	repeatMode = RepeatMode.valueOf(s);
		}
		// This fallback is reached only when the preferences object is null. It tries the
		// playlist, then the service, then OFF.
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
	        else if (audioService != null)
	            repeatMode = audioService.getRepeatMode();
			else 
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}
	
		/** Returns the shuffle mode */
	private ShuffleMode getShuffleMode()
	{
        // Gives SEQUENTIAL; this activity keeps no shuffle setting.
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
	        if (playlist != null)
	            shuffleMode = playlist.shuffleMode;
	        else if (audioService != null)
	            shuffleMode = audioService.getShuffleMode();
	        else 
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
    
		/** Saves the first visible row index in the list */
	private void saveListIndex()
	{
		if (layoutManager != null)
		{
			// Only a fully visible row counts. A list with no such row gives NO_POSITION, which is
			// stored as 0.
			int position =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
		    // Written to activity-private preferences and read back by refreshList on the next
		    // load.
		    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    if (prefs != null)
		    {
			    final SharedPreferences.Editor editor =
			    	prefs.edit();
			    	if (editor != null)
			    	{
				    	editor.putInt("listIndex", position);
				    	editor.commit();
			    	}
		    }
		}
	}
    
		/**
		 * Returns true if this playlist is being played
		 * @return true if this playlist is being played
		 */
	private boolean isPlayingThisPlaylist()
	{
		// True only when the service holds a playlist with the same contents, even a different
		// instance. Transport buttons and broadcasts are gated by this.
		return
			(audioService != null) &&
			(playlist != null) &&
			(playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Returns true if the device can write settings. This is 
	 * always true below API 23.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings()
	{
		// Below API 23 an app with the manifest permission can always write settings, so only API
		// 23 and later ask the system.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
			Settings.System.canWrite(this) : true);
	} 
	
	/** Returns true if the phone has telephony. */
	private boolean hasTelephony()
	{
	    // A null TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as
	    // absent, which hides and blocks the ringtone option.
	    final TelephonyManager tm =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    return
    		(tm == null) ||
	    	(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	} 
	
	/** Starts the refresh spinner */
	private void startRefreshSpinner()
	{
		// Before the options menu exists the start is deferred: progressStarted tells
		// onCreateOptionsMenu to start the spinner once the refresh item is found.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressStarted = false;
		}
		else
			progressStarted = true;
	}
	
	/** Stops the refresh spinner */
	private void stopRefreshSpinner()
	{
		// Clears the deferred flag too, so a menu built later does not start a finished spinner.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressStarted = false;
	}
	
	/** Saves the playlist */
	private void savePlaylist()
	{
		// Like expand, the playlist is placed in the manager's static slot before the SAVE request
		// is sent.
		final Intent intent = new Intent("com.brametia.scaryringtonestodays.Audio229115.PlaylistManager.action.SAVE", 
			null, this, Audio229115_PlaylistManager.class);
		intent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", 
			"Audio229115_playlist.json");
		Audio229115_PlaylistManager.setPlaylist(playlist);
        startService(intent);
	}
	
		/**
		 * Hands the specified playlist to the audio service, keeping 
		 * its current track in step with the playlist being played
		 */
	private void syncServicePlaylist(final Playlist data)
	{
		// Called with the freshly loaded playlist. It carries the service's current track and
		// playback state into data, then hands data to the service. When the service holds no
		// playlist, data is handed over as it is.
		if ((audioService != null) && (data != null))
		{
			// Without a service playlist the block is skipped and data goes straight to
			// setPlaylist at the end.
			final Playlist playlist2 = audioService.getPlaylist();
			if (playlist2 != null)
			{
				Playlist.prepare();
				// equals here is reached with data already stored in the playlist field; for any
				// other instance the track position is worked out below.
				if (!playlist2.equals(playlist))
				{
					// A service playing different contents is left untouched and keeps its own
					// playlist.
					if (!playlist2.isSameAs(data))
						return;
					// The service's own index is trusted only if the item there is the one
					// actually playing.
					int index = playlist2.getCurrentIndex();
					// Otherwise the playing item is found in data by item, then by uri. Example:
					// the service plays item X at index 4, but X sits at index 2 in data, so
					// indexOf gives 2.
					if ((index == -1) ||
						!AudioItem.areSame(
							playlist2.getItem(index), 
							audioService.getCurrentItem()))
					{
						final AudioItem currentItem = 
            				audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = data.indexOf(currentItem);
							// Falls back to matching by uri when item equality fails, for example
							// after the list was rebuilt.
							if (index == -1)
								index = data.indexOfUri(currentItem.uri); 
						}
						else
							index = -1;
					}
					// An index of -1 or out of range leaves data's own current index unchanged.
					if (data.isValidIndex(index))
						data.setCurrentIndex(index);
				}
				// Playback state is copied even when the index was not, so the rows show the
				// service's state.
				data.playbackState = audioService.getState();
			}
			// Every path that reaches here hands data to the service, replacing its old instance.
			audioService.setPlaylist(data);
			audioService.playerType = 1;
		}
	}
	
		/** Called when an item is clicked */
    @Override
	public final void onItemClick(final int index)
	{
        // Negative indices, such as RecyclerView's -1 for no position, are ignored.
        if (index < 0)
        	return;

        // A tap always plays at once; it does not toggle pause.
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
	}
    
    /** Called to create the context menu */
    @Override
	public final void onCreateItemContextMenu(
        final ContextMenu menu, final int index)
    {
    	// Each entry is added with group = action and item id = row index, so
    	// onContextItemSelected can recover both. Groups: 1 ringtone, 2 notification, 3 alarm, 4
    	// share.
    	if ((playlist != null) && playlist.isValidIndex(index))
    	{
            final AudioItem item = playlist.getItem(index);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (showRingtone && hasTelephony())
                menu.add(1, index, 0, 
                    R.string.audio_context_menu_ringtone);
            if (showNotification)
                menu.add(2, index, 0, 
                    R.string.audio_context_menu_notification_sound);
            if (showAlarm)
                menu.add(3, index, 0, 
                    R.string.audio_context_menu_alarm_sound);
            if (showShare)
                menu.add(4, index, 0, 
                    R.string.audio_context_menu_share);
    	}
    }

    /** Returns the activity title for analytics */
    @Override
    protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio229115_activity_title);
	}

    /** Returns the activity type for analytics */
    @Override
    protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/** Returns the parent activity classes as fully qualified names */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
	   return false;
	}
	
		/** Returns whether the parent activity was reachable */
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static checker shared by all instances.
		return activityHelper.isReachable(this, "material");		
	}
	
	/** Returns whether toolbar enabled */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, 
        final Intent data)
    {
		// Only code 50, from the write-settings screen, is handled. resultCode is not used: the
		// grant is read again through canWriteSettings.
		switch (requestCode)
		{
		case 50:
			if (canWriteSettings())
			{	
				// With write access granted the flow moves on to the storage-permission step,
				// which may prompt again.
				if ((pendingType != -1) && (pendingItemIndex != -1))
					setRingtoneOrRequestPermission(pendingType, pendingItemIndex);
			}
			else
			{
	            // Still not granted, so the pending request is dropped.
	            pendingType = -1;
	            pendingItemIndex = -1;
			}
			break;
		}
		// super still receives every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
    }
    
    	/** Called when the back button is pressed */
	@Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }
	
		/** Called then the activity is clicked */
	@Override
	public void onClick(final View v)
	{
		// Dispatches the transport and indicator controls by view id.
		if (v == null)
			return;
        final int id = v.getId();
        // Play always hands this activity's playlist to the service, so pressing play while
        // another list plays switches to this one.
        if (id == R.id.play)
        {
            if (audioService != null)
            { 
            	audioService.setPlaylist(playlist);
		    	audioService.playerType = 1;
		    	final Intent intent = new Intent(
		    		audioService.getPlayAction(), 
		    		null, this, audioService.getClass());
                // Plays the playlist's current index; without a playlist index 0 is sent.
                final int index = (playlist != null) ? 
                    playlist.getCurrentIndex() : 0;
				intent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", index);
	            intent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
	            startService(intent);
	            getAnalyticsEvent();
	            getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
        	// While the service plays this list, previous and next go to the service. Otherwise
        	// only the local current index moves, and the rows are redrawn to show the new
        	// selection without sound.
        	if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getPrevAction(),
        			null, this, audioService.getClass()));
        	else 
        	{
                if (playlist != null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    	adapter.notifyDataSetChanged();
                }
                else
			        Toast.makeText(this, R.string.error_no_playlist,
			        	Toast.LENGTH_LONG).show();
        	}
        }
        else if (id == R.id.next)
        {
        	if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getNextAction(),
        			null, this, audioService.getClass()));
        	else 
        	{
                if (playlist != null)
                {
                    // advance with MANUAL marks the step as user-initiated for the playlist's own
                    // rules.
                    playlist.advance(AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    	adapter.notifyDataSetChanged();
                }
                else
			        Toast.makeText(this, R.string.error_no_playlist,
			        	Toast.LENGTH_LONG).show();
        	}
        }
        else if (id == R.id.indicator_shuffle)
        {
        		// The new shuffle mode is not applied here
        	final ShuffleMode mode = getShuffleMode();
    		if (mode == ShuffleMode.SEQUENTIAL)
    		{
    			final ShuffleMode newMode = ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
    		}
    		else
    		{
    			final ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
    		}
        }
        else if (id == R.id.indicator_repeat)
        {
        	// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Each step is saved and shown as a
        	// toast.
        	final RepeatMode mode = getRepeatMode();
        	switch (mode)
    		{
        	case OFF:
        		setRepeatMode(RepeatMode.ONE_TRACK, 
    	    		getString(R.string.repeating_current_song));
        		break;
        	case ONE_TRACK:
        		setRepeatMode(RepeatMode.ALL_TRACKS, 
    	    		getString(R.string.repeating_all_songs));
        		break;
        	case ALL_TRACKS:
        		setRepeatMode(RepeatMode.OFF, 
    	    		getString(R.string.repeat_is_off));
        		break;
    		}
        }
	}
	
	@Override
    public boolean onContextItemSelected(final MenuItem item)
    {
    	// The menu item id holds the playlist index of the row, as added in
    	// onCreateItemContextMenu.
    	final int index = item.getItemId();
        // Item id -1 does not come from the row menu, so it goes to super.
        if (index != -1)
        {
        	final int groupId = item.getGroupId();
        	// Group 6 is track info, handled in the else branch. Every other group goes through
        	// the switch. A break there still ends at the return true below; only unknown groups
        	// reach super.
        	if (groupId != 6)
        	{
	        	String analyticsEvent = null;
	        	Intent intent;
	            switch (groupId)
	            {
	            // For the three sound types write-settings access is checked first. Without it the
	            // settings screen is requested, and the storage check follows in onActivityResult.
	            case 1: // Set as ringtone
	                if (!showRingtone)
	                	break;  
	
	                if (canWriteSettings())
	                	setRingtoneOrRequestPermission(1, index);
	                else
	                    requestWriteSettingsPermission(1, index);
	                return true;
	            case 2: // Set as notification sound
	                if (!showNotification)
	                	break;  
	                
	                if (canWriteSettings())
	                	setRingtoneOrRequestPermission(2, index);
	                else
		                requestWriteSettingsPermission(2, index);
	                return true;
	            case 3: // Set as alarms sound
	                if (!showAlarm)
	                	break;  
	                
	                if (canWriteSettings())
	                	setRingtoneOrRequestPermission(3, index);
	                else
	                    requestWriteSettingsPermission(3, index);
	                return true;
	            // Share sends describeItem's text as plain text. Missing playlist or item shows a
	            // toast instead, and the break then ends at the final return true.
	            case 4: // Share
	            {
	                if (!showShare)
	                	break;  
	                
	                intent = null;
	                int resId = 0;
	                if (playlist != null)
	                {
	                	final AudioItem audioItem = playlist.getItem(index);
	                    if (audioItem != null)
	                    {
	                    	String desc = describeItem(audioItem);
	                    	if (desc.length() == 0)
	                    	    desc = getString(R.string.listening_to, 
	                    	        AppUtils.getAppName(this, statusColor));
	                        intent = new Intent(Intent.ACTION_SEND);
	                        intent.setType("text/plain");
	                        intent.putExtra(Intent.EXTRA_TEXT, desc);
	                    }
	                	else
	                        resId = R.string.error_could_not_get_selected_item;
	                }
	                else
	                	resId = R.string.error_no_playlist;
	                if (resId != 0)
	                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	    
	                if (intent != null)
	                {
	                    startActivity(intent);
	                    return true;
	                }
	                break;
	            }            
	            // Only downloadable, non-live items are fetched. The bound cache service is used
	            // directly; otherwise a DOWNLOAD intent starts it, with AUTOPLAY true so playback
	            // follows the download.
	            case 11: // Download and play
	        		if (playlist != null)
	        		{
						final AudioItem item2 = playlist.getItem(index);
						if ((item2 != null) && item2.isDownloadable() && !item2.type.isLive())
						{
							if (audioCacheService != null)
								audioCacheService.startDownload(item2.uri, false, true);
							else
							{
								final Intent intent2 = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
								    null, this.getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);					
								intent2.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);					
								startService(intent2);
							}
		                    analyticsEvent = getAnalyticsEvent();
						}
	        		}
	        		break;
	            // Same as download-and-play but with autoplay off in both paths.
	            case 12: // Download
	        		if (playlist != null)
	        		{
						final AudioItem item2 = playlist.getItem(index);
						if ((item2 != null) && item2.isDownloadable() && !item2.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(item2.uri, false, false);
		                        return true;
							}
							else
							{
								final Intent intent2 = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD",
								    null, this.getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);					
								intent2.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);					
								startService(intent2);
		                        return true;
							}
						}
	        		}
	        		break;
	            // Cancelling needs the bound cache service; there is no intent fallback.
	            case 13: // Cancel download
	        		if ((playlist != null) && (audioCacheService != null))
	        		{
						final AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							audioCacheService.cancelDownload(item2.uri);
	                        return true;
						}
	        		}
	        		break;
	            // Both play entries start the row at once through playTrack.
	            case 14: // Play
	            case 15: // Play now
	            	playTrack(index);
	            	analyticsEvent = getAnalyticsEvent();
		            break;
				// Pause and stop act only on the row that is current in the playlist the service
				// is playing; otherwise the selection has no effect.
				case 16: // Pause
	        		if ((audioService != null) && (playlist != null) &&
	        			playlist.isSameAs(audioService.getPlaylist()) &&
	        			playlist.isCurrentIndex(index))
	        		{
	        			audioService.playerType = 1;
	        			audioService.setAutoPlay(false);
	        			intent = new Intent(audioService.getPauseAction(), 
	                   		null, this, audioService.getClass());
	        		    startService(intent); // Set paused state
	            		return true;
			        }
			        break;
				case 17: // Stop
	        		if ((audioService != null) && (playlist != null) &&
	        			playlist.isSameAs(audioService.getPlaylist()) &&
	        			playlist.isCurrentIndex(index))
	        		{
	        			audioService.playerType = 1;
	        			audioService.setAutoPlay(false);
	        			intent = new Intent(audioService.getStopAction(), 
	                   		null, this, audioService.getClass());
	        		    startService(intent); // Set stopped state
	            		return true;
	            	}
		            break;
			    // Rewind seeks to the start when this row is playing. With a cache service the
			    // cached size is also set to 0, whether or not the row is playing. The rows are
			    // redrawn only when something changed.
			    case 18: // Rewind
	        		if ((audioService != null) && (playlist != null))
	        		{
	        			boolean flag = false;
	        			if (playlist.isSameAs(audioService.getPlaylist()) &&
	        				playlist.isCurrentIndex(index))
	        			{
	        				audioService.playerType = 1;
	        				audioService.setAutoPlay(false);
	        				audioService.seekTo(0);
	        				if (audioCacheService != null)
	        					audioCacheService.setSize(playlist.getUri(index), 0);
		                    flag = true;
					    }
	        			else if (audioCacheService != null)
	        			{
	        				audioCacheService.setSize(playlist.getUri(index), 0);
		                    flag = true;
	        			}
		                if (flag)
		                { 
			                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			                if (adapter != null)
			                {
			                	adapter.notifyDataSetChanged();
			                	return true;
			                }
		                }
	        		}
	        		break;
	            // Delete goes to the bound cache service, or else to a DELETE intent that starts
	            // it.
	            case 19: // Delete
	        		if (playlist != null)
	        		{
						final AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							if (audioCacheService != null)
							{	
								audioCacheService.deleteItem(item2.uri);
		                        return true;
							}
							else
							{
								final Intent intent2 = new Intent(
									"com.brametia.scaryringtonestodays.AudioCache.action.DELETE",
								    null, this.getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", item2.uri);					
								startService(intent2);
		                        return true;
							}
						}
	        		}
	        		break;
	            default:
	            	return super.onContextItemSelected(item);
	            }
				if (analyticsEvent != null)	
					getActivityTitleForAnalytics();
        	}
        	else if (playlist != null)
        	{
        			// Track info
        		final AudioItem audioItem = playlist.getItem(index);
        		// The item is stored for onPrepareDialog(3), which starts the fetch once the
        		// progress dialog is shown.
        		if (audioItem != null)
        		{
        			audioItem.type.isLive();
        			pendingItem = audioItem;
        			showDialog(3);
        		}
        	}
	        // Any known group, handled or not, reports the selection as consumed.
	        return true;
        }
        return super.onContextItemSelected(item);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(action))
            	"com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(action);
        }
    }
    		
		/** 
		 * A receiver for receiving broadcasts from 
		 * AudioService (e.g. to update UI when state changes
		 * or when playing a new track). 
		 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Updates the UI from playback service broadcasts, but only while the service plays this
		 * activity's playlist.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
	        final String action = intent.getAction();
	        
				// Only take action if this playlist is being played
			if (!isPlayingThisPlaylist())
				return;
			
			// A state change redraws every row, so the playing row's indicator follows the
			// service.
			if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateStr = 
					intent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
				final int playerType =
						intent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
	            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null)
	            	adapter.notifyDataSetChanged();
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(action))
			{
	            // The broadcast position is written straight to the seek bar and time label, like
	            // progressUpdater does.
	            if (seekBar != null)
	            {
					final int position = intent.getIntExtra(
						"com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(position);
                    final String text = TimeFormatter.format(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(text);
		    	}
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(action))
			{
				// Error text replaces the title line through setStatusText, so it is also saved
				// across recreation.
				final String message = intent.getStringExtra(
					"com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
				if (message != null)
					setStatusText(message);
			}
		}
	}
	
		/**
		 * A receiver for broadcasts from the audio cache service
		 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}
	
		/**
		 * A receiver for receiving broadcasts from the playlist 
		 * manager service
		 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Installs playlists delivered by the playlist manager service and drives the refresh
		 * spinner from its broadcasts.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.brametia.scaryringtonestodays.Audio229115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
		        // serviceSync is computed before playlist is replaced, because afterwards isSameAs
		        // would compare the new data against the service's playlist instead of the old
		        // one.
		        final boolean serviceSync = 
	    			((audioService != null) &&
	    			((audioService.getPlaylist() == null) ||
    				(audioService.getPlaylist().isSameAs(playlist))));
				// Repeat mode comes from preferences and overrides any mode stored in the loaded
				// file.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager returns the loaded list through its static slot, not through the
				// intent.
				final Playlist data = Audio229115_PlaylistManager.getPlaylist();
				if (data != null)
				{
					playlist = data;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing first copies the service's current index into the new list before
					// refreshList draws it.
					syncServicePlaylist(playlist);

					refreshList();
					// The loaded list is saved straight back, so any index and modes applied above
					// are written to the file.
					savePlaylist();
					// serviceSync was true when the service had no playlist or the previous one;
					// in that case the new instance replaces it there.
					if (serviceSync)
					{
		    			audioService.setPlaylist(playlist);
		    			audioService.playerType = 1;
					}
				}
			}
			else if ("com.brametia.scaryringtonestodays.Audio229115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
			else if ("com.brametia.scaryringtonestodays.Audio229115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
				// Same flow as a load, minus the save, which the manager already did because
				// SAVE_AFTER_EXPANDING was set.
				final boolean serviceSync = 
	    			((audioService != null) &&
	    			((audioService.getPlaylist() == null) ||
    				(audioService.getPlaylist().isSameAs(playlist))));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				final Playlist data = Audio229115_PlaylistManager.getPlaylist();
				if (data != null)
				{
					playlist = data;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
	
					refreshList();
					if (serviceSync)
					{
		    			audioService.setPlaylist(playlist);
		    			audioService.playerType = 1;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();
            }
			else if ("com.brametia.scaryringtonestodays.Audio229115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.brametia.scaryringtonestodays.Audio229115.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusStr = 
					intent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The status extra is an enum name. Only an expanding failure affects the UI,
					// by stopping the spinner started in expandPlaylist.
					final PlaylistStatus status = 
						PlaylistStatus.valueOf(statusStr);
			        switch (status)
			        {
			        default:
			        	break;
			        case ERROR_LOADING:
			        case ERROR_SAVING:
			        	break;
					case ERROR_EXPANDING:
		        		stopRefreshSpinner();
		        		break;
			        }
				}
			}
		}
	}

	/**
	 * A background task for synchronizing the cache states
	 * with the playlist and the player.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads every field through it.
		 */
		Audio229115 owner;
		
		/**
		 * Reconciles each playlist item's cache entry with the file system and with the player,
		 * then reports whether any entry changed.
		 */
		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean changed = false;
			if ((owner.playlist != null) &&
			    (owner.audioCacheService != null))
			{
		        // When the cache is reported unavailable, fileExists below is false for every
		        // item, so each downloaded entry is marked not downloaded.
		        final boolean cleanup = NetworkState.isCacheAvailable();
		        final boolean allowQueue = NetworkState.isDownloadAllowed();
				// With a playback service the loop also corrects play states; without one only the
				// file check runs.
				if (owner.audioService != null)
				{
			        final boolean isPlayingPlaylist = owner.playlist.isSameAs(
			        	owner.audioService.getPlaylist());
			        // When another playlist is playing the empty item stands for the current one,
			        // so no row here counts as current.
			        final AudioItem currentItem = (isPlayingPlaylist) ? 
			        	owner.audioService.getCurrentItem() : AudioItem.empty();
					final int size = owner.playlist.size();
					// Checked per item, so cancel(true) from onStop ends the loop between items.
					for (int i = 0; (i < size) && !isCancelled(); i++)
					{
						final AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;
						final String uri = item.uri;
						final boolean isCurrentItem = item.isSameAs(currentItem);
						// Only items already in the cache are checked for files and states; the
						// current item's play state below is set even if it has no entry.
						if (owner.audioCacheService.hasItem(uri))
						{
							final CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							if (cacheItem.downloaded)
							{
								// The path is checked only for a non-empty uri; an empty uri also
								// counts as missing.
								final boolean fileExists = cleanup &&
									(owner.audioCacheService != null) &&
									(uri != null) && (uri.length() > 0) &&
									(new File(owner.audioCacheService.getFilePath(uri))).exists();
								if (!fileExists)
								{
									owner.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							final CacheState status = cacheItem.state;
							// A queued item starts downloading only if the network allows and the
							// item is downloadable and not live.
							if (allowQueue && (status == CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLive())
								{
									owner.audioCacheService.startDownload(item.uri, false, false);
								}
							}
							else if ((status == CacheState.PLAYING) ||
								(status == CacheState.STREAMING))
							{
								// A row still marked playing or streaming that is not the
								// service's current item is set to STOPPED.
								if (!isPlayingPlaylist || !isCurrentItem)
								{
									owner.audioCacheService.setStatus(uri, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item takes the service's live state: streaming or playing
						// while playing, paused while paused. A stopped service changes nothing.
						if (isPlayingPlaylist && isCurrentItem) 
						{
							CacheState newStatus = null;
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
									newStatus = CacheState.STREAMING;
								else
									newStatus = CacheState.PLAYING;
							}
							else if (owner.audioService.isPaused())
								newStatus = CacheState.PAUSED;
							if (newStatus != null)
							{
								owner.audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					final int size = owner.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++)
					{
						final AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;
						final String uri = item.uri;
						if (owner.audioCacheService.hasItem(uri))
						{
							final CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							if (cacheItem.downloaded)
							{
								final boolean fileExists = cleanup &&
									(owner.audioCacheService != null) &&
									(uri != null) && (uri.length() > 0) &&
									(new File(owner.audioCacheService.getFilePath(uri))).exists();
								if (!fileExists)
								{
									owner.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				final AudioCacheService service = owner.audioCacheService;
			}
			// The flag is boxed because AsyncTask passes an Object to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}		
		
		/**
		 * Redraws the list only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(final Object result)
		{
			final Boolean b = (Boolean)result;
			if (isCancelled())
				;
			else if (b)
			{
	            if (owner.recyclerView != null)
	            {
	                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
	                if (adapter != null)
	                	adapter.notifyDataSetChanged();
	            }
			}
		}
	}

    /** Called when the activity is first created */
    @Override
    public void onCreate(final Bundle savedInstanceState)
   	{
       	// super.onCreate runs first so the layout exists before the views are looked up.
       	super.onCreate(savedInstanceState);
	    setToolbarTitle(R.string.Audio229115_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
 		layoutManager = new LinearLayoutManager(this);
 		recyclerView.setLayoutManager(layoutManager);
   	    // -1 marks "not read yet", so the app index is looked up only once per instance.
   	    if (statusColor == -1)
   	    	statusColor = AppUtils.getAppIndex(this);

    	// True when an info dialog was open or a fetch was pending. It then picks a max age of 0
    	// rather than one day for loadPlaylist below.
    	boolean showingTrackInfo2 = false;
        if (savedInstanceState != null)
        { 
        	showingTrackInfo2 = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = showingTrackInfo2;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The activity shows managed dialog 3 again on restore, and onPrepareDialog reads this
            // item to restart the fetch.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            	showingTrackInfo2 = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            	setStatusText(statusText);
            progressStarted = savedInstanceState.getBoolean(
            	"StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A restored activity never auto-plays; only a fresh launch does.
        autoPlayPending = (savedInstanceState == null);
        // While the manager is already loading, no new request is made; the pending broadcast will
        // deliver the list.
        if (!Audio229115_PlaylistManager.isLoading(this))
        {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio229115_track_types, R.array.Audio229115_track_files);
    		// A list that is not expandable is built at once from the resource arrays and needs no
    		// service round trip or refresh action.
    		if (!playlistExpandable)
    		{
    			final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    			expander.folder = "Audio229115/playlist_711100_617121_229115";
    			final Playlist.PlaylistExpander expander2 = expander.withResources(this, 
    				R.array.Audio229115_track_files, 
    			    R.array.Audio229115_track_titles, 
					R.array.Audio229115_track_descriptions,
					R.array.Audio229115_track_types);
    			expander2.source = Playlist.PlaylistSource.MANUAL;
    			expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = getRepeatMode();
				expander2.className = getClass().getName();
				playlist = expander2.build();
				refreshList();
    		}
    		else
    		{
    			needRefresh = true;
    			// 86400000 ms is 24 hours, passed as the max age for the saved file.
    			loadPlaylist(showingTrackInfo2 ? 
        			0L : 86400000L);
    		}
        }
        else
        {
        	// On a restore the flags come from the bundle, so they are only computed for a fresh
        	// launch.
        	if (savedInstanceState == null)
        		needRefresh = playlistExpandable = 
        			Playlist.isExpandable(this, 
        				R.array.Audio229115_track_types, 
        				R.array.Audio229115_track_files);
        	// If an expand is under way, the spinner resumes; it starts when the menu is ready if
        	// needed.
        	if (Audio229115_PlaylistManager.isExpanding(this))
            	startRefreshSpinner();
        }
         
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentLayout = 
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
        
		final WindowManager wm = 
			(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The rotation at creation is kept for onPause, which compares it to tell rotation from
		// leaving.
		final Display display = wm.getDefaultDisplay();
		if (display != null)
		    lastRotation = display.getRotation();
    }
    
		/** Called by system when creating dialog */
	@Override
	protected Dialog onCreateDialog(int id)
	{
        // Builds the two managed dialogs: 2 shows track info, and 3 is the progress dialog while
        // info is fetched.
        switch (id)
        {
        case 2: // Track info
	        // The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
	        // reach into it later.
	        trackInfoView =
	            LayoutInflater.from(Audio229115.this).inflate(R.layout.audio_track_info, 
	               null);
        	return
	        	new AlertDialog.Builder(this)
	        		.setTitle(R.string.Audio229115_activity_title)
	        		.setView(trackInfoView)
	        		.setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener()
		            {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which)
	                    {
	                    	// Clearing the flag on Done or cancel stops a recreated activity from
	                    	// showing the dialog again.
	                    	showingTrackInfo = false;
	                    }
		            })
		            .setOnCancelListener(new DialogInterface.OnCancelListener()
		            {
		                    @Override
		                    public void onCancel(DialogInterface dialog)
		                    {
		                    	showingTrackInfo = false;
		                    }
		            })
		            .create();
        case 3: // Getting track info
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and discards the dialog, so the next
            // request builds a fresh one.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dlg)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true); 
                        trackInfoTask = null;
                    	pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        default:
        	break;
        }
        return super.onCreateDialog(id);
	}

		/** Called then creating the options menu */
	@Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
		// The share entry is either promoted to an always-visible action with an icon or removed,
		// depending on showShareAction.
		final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction)
        {
	        final MenuItem item = menu.findItem(R.id.share);
	        if (item != null)
	        {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (item != null)
	            {
	                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                item.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
        }
        else
        	menu.removeItem(R.id.share);
        // The refresh item is kept only for expandable lists; its reference lets the spinner start
        // and stop.
        if (needRefresh)
            refreshMenuItem = menu.findItem(R.id.refresh);
        else
        {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        // Starts a spinner deferred by startRefreshSpinner or restored from the bundle, now that
        // the menu item exists.
        if (needRefresh)
        {
        	if (progressStarted)
        		startRefreshSpinner();
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
		/** Called when delayed ads are set to be loaded */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
        final LinearLayout contentLayout = 
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
	}
	
    @Override
    protected void onDestroy() 
    {
        // Playback stops only when the destroy is not a configuration change, as retainingConfig
        // is set just before one.
        super.onDestroy();
            // Stop service if activity going away
        if ((audioService != null) && !retainingConfig && 
        	audioService.isPlaying())
        {
            startService(new Intent(audioService.getStopAction(),
                null, this, audioService.getClass()));
        }

        // Cancels a running info fetch so its callback does not reach a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true); 
            trackInfoTask = null;
        }
        
        pendingItem = null;
        audioService = null;
    }
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
	   // processed decides whether super also sees the item; unknown ids go to super.
	   final int itemId = item.getItemId();
	   boolean processed = false;
	   String analyticsEvent = null;
	   switch (itemId)
	   {
	   default:
	        break;
	    case R.id.goto_current_track:
	        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        processed = true;
	        break;
	   // Refresh saves the scroll position and then rebuilds the list from resources, ignoring any
	   // saved file.
	   case R.id.refresh:
            saveListIndex();
            expandPlaylist();
        	analyticsEvent = getAnalyticsEvent();
            processed = true;
            break;
	   case R.id.stop:
	       if (audioService != null)
	           startService(new Intent(audioService.getStopAction(),
	               null, this, audioService.getClass()));
	       processed = true;
	       break;
	   // Share text prefers the service's now-playing text. Example: "Wind" gives
	   // listening_to("Wind"), and a remote item adds " " plus its uri. Without a track the
	   // playlist's current item is described, and an empty result falls back to the app name.
	   case R.id.share:
	   {
	       String shareText = "";
	       if (audioService != null && audioService.hasTrack())
	       {
	           // The "no track" text is treated as empty, so it is never shared.
	           final String shareText2 = audioService.getNowPlayingText();
	           if ((shareText2 != null) && (shareText2.length() > 0) &&
	               !shareText2.equals(
	                   getString(R.string.no_track)))
	               shareText = getString(R.string.listening_to, shareText2);
               
               final AudioItem audioItem = audioService.getCurrentItem();
               if ((audioItem != null) && audioItem.isRemote())
               {
                   if (shareText.length() > 0)
                       shareText += " ";
                   shareText += audioItem.uri;
               }
	       }
	       else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
	           shareText = describeItem(playlist.getCurrentItem());
	       if (shareText.length() == 0)
	           shareText = getString(R.string.listening_to, 
	               AppUtils.getAppName(this, statusColor));
	       
	       Intent shareIntent = new Intent(Intent.ACTION_SEND);
	       shareIntent.setType("text/plain");
	       shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	       startActivity(shareIntent);
	       processed = true;
	       break;
	   }
	   // The repeat entries change the mode silently and only when a playlist exists; otherwise
	   // they go to super.
	   case R.id.repeat_mode_off:
	       if (playlist != null)
	       { 
        		setRepeatMode(RepeatMode.OFF, null);
               processed = true;
           }
           break;
	   case R.id.repeat_mode_single:
	       if (playlist != null)
            {	   
        		setRepeatMode(RepeatMode.ONE_TRACK, null);
               processed = true;
            }
	       break;
	   case R.id.repeat_mode_all:
	       if (playlist != null)
            {	   
        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
               processed = true;
            }
	       break;
        case R.id.shuffle_mode_off:
        {
        	// The shuffle mode is not changed from the menu
            final ShuffleMode mode = ShuffleMode.SEQUENTIAL;
            break;
        }
        case R.id.shuffle_mode_on:
        {
        	// The shuffle mode is not changed from the menu
            final ShuffleMode mode = ShuffleMode.SHUFFLE;
            break;
        }
	   }
	   if (analyticsEvent != null)	
	       getActivityTitleForAnalytics();
	   return
	       (processed ? true : super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() 
	{
		// Playback stops when the activity pauses with the display rotation unchanged. Example:
		// created at rotation 0 and now 1 means a rotation, so playback continues; still 0 means
		// the user left, so it stops.
		super.onPause();
            // Stop service if activity going away but not rotating
        if ((audioService != null) && audioService.isPlaying())
        {
    		final WindowManager wm = 
    			(WindowManager)getSystemService(Context.WINDOW_SERVICE);
    		final Display display = wm.getDefaultDisplay();
    		if (display != null)
    		{
    		    final int currentRotation = display.getRotation();
    		    if (lastRotation == currentRotation)
            		startService(new Intent(audioService.getStopAction(),
        			null, this, audioService.getClass()));
    		}
        }
        
		// The list position is saved on every pause so refreshList can restore it.
		saveListIndex();
    	// Cleared here so only a retain call after this pause marks the coming destroy as a
    	// configuration change.
    	retainingConfig = false;
	}

    // Called to update dialogs in case Strings need to be changed at runtime
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // Fills dialog 2 from the trackInfo fields, or starts the fetch that will later show it
        // for dialog 3.
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // A dialog restored after Done was pressed, or shown before inflation, is left
            // unchanged.
            if (!showingTrackInfo || 
            	(trackInfoView == null))
            	return;
                
            // An empty or null title shows the "no title" string instead.
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);        
            if (tv != null)
                tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? 
                    trackInfoTitle : getString(R.string.track_has_no_title)));
            // Artist, album, year, stream status and description each have a heading, a line and a
            // text view. All three are shown when the value is non-empty and hidden with GONE
            // otherwise, so empty sections take no space.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);        
            
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);        
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);        
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);        
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);        
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied through a post, after the text set above
                    // is in place. onSaveInstanceState keeps the offset.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    { 
                        scrollView.post(new Runnable()
                        {
                                @Override
                                public void run() 
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
        }
        else if (id == 3)
        {
        	// Nothing to fetch, for example after the pending item was cleared. The dialog is
        	// removed and a toast shown from a posted runnable, after the current show completes.
        	if (pendingItem == null)
        	{
        		if (handler != null)
        		{
        			handler.post(new Runnable()
        			{
        				@Override
        				public void run()
        				{
        					removeDialog(3);
        					Toast.makeText(Audio229115.this, R.string.unable_to_get_track_info, 
        						Toast.LENGTH_LONG).show();
        				}
        			});
        		}
        		return;
        	}
            final AudioItem item = pendingItem;
            // Live items fetch stream metadata; other items fetch tag info from an asset or a
            // remote address.
            if (item.type.isLive())
            {
            	// A uri equal to the recorded bad value skips the network fetch and shows the
            	// dialog with empty metadata at once.
            	if (hasNewLastBad(item.uri))
            	{
            		pendingItem = item;
                    final MetadataTask metadataTask = new MetadataTask(
                        new MetadataTask.MetadataCallback()
                    {
                        @Override
                        public final void onMetadata(final TrackMetadata metadata)
                        {
                            showTrackInfo(item, metadata);
                        }
                        @Override
                        public final void onError(final String html, final int code)
                        {
                            // Only error codes -3 and -1 record the html argument for later
                            // hasNewLastBad checks. Every error still shows the dialog with empty
                            // metadata.
                            switch (code)
                            {
                            default:
                            	break;
                            case -3:
                            case -1:
                                lastBadHtml = html;
                            	break;
                            }
                            showTrackInfo(item, TrackMetadata.empty());
                        }
	                });
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{item.uri});
            	}
            	else
            		showTrackInfo(item, TrackMetadata.empty());
            }
            else
            {
                pendingItem = item;
                // One callback serves both asset and remote tasks. It fills artist, album and year
                // from the result, or blanks them for a null result, and then shows dialog 2.
                final TrackInfoCallback callback = new TrackInfoCallback()
        		{
	                 @Override
	        		 public void onTrackInfo(TrackInfo info)
	            	 {
	            		 removeDialog(3);
	            		 pendingItem = null;
	                     trackInfoTitle = item.title;
	                     if (info != null)
	                     {
		                     trackInfoArtist = info.artist;
		                     trackInfoAlbum = info.album;
		                     trackInfoYear = info.year;
	                     }
	                     else
	                     {
		                     trackInfoArtist = "";
		                     trackInfoAlbum = "";
		                     trackInfoYear = "";
	                     }
	                     trackInfoShoutcast = "";
	                     trackInfoDescription = item.description;
	                     trackInfoScrollY = 0;
	                     showingTrackInfo = true;
	                     trackInfoTask = null;
	            		 showDialog(2);
	            	 }
        		};
                // Asset paths are the playlist folder plus "/" plus the item uri. Example: folder
                // "Audio229115/playlist_711100_617121_229115" and uri "track.mp3" open
                // "Audio229115/playlist_711100_617121_229115/track.mp3". An empty or null folder
                // uses the uri as it is.
                if (item.isAsset())
                {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if ((folder != null) && !"".equals(folder))
                        	uri = folder + "/" + uri;
                        // openFd throws IOException when the asset is missing.
                        AssetFileDescriptor afd = getAssets().openFd(uri);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                    	pendingItem = null;
                        if (handler != null)
                        {
                            // On failure the dialog still appears, with the title and description
                            // the item already carries.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                	pendingItem = null;
            		                trackInfoTask = null;
                                    trackInfoTitle = item.title;
    		                        trackInfoArtist = "";
    		                        trackInfoAlbum = "";
    		                        trackInfoYear = "";
    		                        trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Remote items are looked up by their uri in a background task.
                    final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
            }
        }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
	    // Ticks the repeat submenu entry that matches the stored mode; any mode other than
	    // ONE_TRACK or ALL_TRACKS ticks "off".
	    final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
	    if (repeatMenuItem != null)
	    {
	    	final SubMenu subMenu = repeatMenuItem.getSubMenu();
	    	if (subMenu != null)
	    	{
	    		final RepeatMode mode = getRepeatMode();
	    		int id = R.id.repeat_mode_off;
	    		switch (mode)
    			{
	    		case ONE_TRACK:	id = R.id.repeat_mode_single;
	    			break;
	    		case ALL_TRACKS: id = R.id.repeat_mode_all;
	    			break;
	    		default:
	    			break;
    			}
    			final MenuItem item = subMenu.findItem(id);
            	if (item != null)
            		item.setChecked(true);
 	    	}
	    }
	    return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public void onRequestPermissionsResult(final int requestCode, 
        final String permissions[], final int[] grantResults) 
    {
        // Codes 1 to 3 are the request codes sent by setRingtoneOrRequestPermission. A grant sets
        // the remembered item as that sound type; a denial or an empty result array does nothing.
        switch (requestCode)
        {
        case 1:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
            {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
            {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
            {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
         	// Other request codes go to super.
         	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending values are cleared whatever the outcome, so one grant serves one request.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // On return to the activity, an expandable list is brought up to date from the manager's
        // last status: EXPANDED triggers a fresh expand, SAVED a load with a one-day max age.
        super.onRestart();
		if (playlistExpandable)
		{
	        AdManager.refresh();
	        final PlaylistStatus status =
	        	Audio229115_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED)
	        	expandPlaylist();
	        else if (status == PlaylistStatus.SAVED)
		        loadPlaylist(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The system calls this during a configuration change before destroying the activity. The
        // flag tells onDestroy and onUserLeaveHint not to stop playback.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /** Called to save the state */
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        // Track info fields, the refresh flags and the status text are written so onCreate can
        // rebuild the same screen.
        super.onSaveInstanceState(outState);
        // A pending fetch item is saved only when present; onCreate treats its presence as "info
        // dialog in progress".
        if (pendingItem != null)
	        outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // left out and onCreate defaults to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding happens only if no bind exists or is in flight; onStop clears both flags so the
		// next start binds again.
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			// The START action and player type extra go with the bind intent, and the same
			// connection object handles the result.
			final Intent intent2 = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START", 
				null, this, SoundboardService.class);
			intent2.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
	        bindService(intent2, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is created and registered only when its field is null, which onStop
        // ensures after unregistering.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
            filter.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            	registerReceiver(audioServiceReceiver, filter);
        }
        
        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = 
            	new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        
        // Listens for every playlist manager outcome: loaded, not loaded, saved, expanded and
        // error.
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
            	"com.brametia.scaryringtonestodays.Audio229115.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229115.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametia.scaryringtonestodays.Audio229115.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
	}
    
    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless a save is already running, then releases everything
        // onStart acquired.
        super.onStop();
        
        if (playlistExpandable && !Audio229115_PlaylistManager.isSaving(this))
        	savePlaylist();

        // Cancelling with interruption stops the cache sync loop between items.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true); 
            cacheSyncTask = null;
        }
		
		// Unbinds only when bound, and resets both bind flags so onStart binds afresh.
		if (audioBound)
		{
	    	unbindService(audioServiceConnection);
	    	audioBound = false;
			audioBindRequested = false;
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
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
		
		// Stops the spinner with the activity; onRestart or onCreate start it again if work is
		// still running.
		stopRefreshSpinner();
    }

    /** Called when toolbar swatches ready */
    @Override
    protected void onToolbarSwatchReady(final int lightVibrantHex, final int darkVibrantHex)
    {
        // A value of -1 leaves the previous toolbar color in place.
        if (lightVibrantHex != -1)
        	toolbarColor = lightVibrantHex;
    }                               
    
    	/** Called when the user leaves the app without the back button */
	@Override
    protected void onUserLeaveHint()
    {
        // Stop service if activity going away
        if ((audioService != null) && !retainingConfig && 
            audioService.isPlaying())
        {
            // Leaving by home or another app stops playback, unless a configuration change is
            // being retained.
            startService(new Intent(audioService.getStopAction(),
                null, this, audioService.getClass()));
        }
    }
    
    @Override
    protected void setContentView()
    {
        // Supplies the layout whose views onCreate and the other handlers look up by id.
        setContentView(R.layout.audio_main);
    }
}

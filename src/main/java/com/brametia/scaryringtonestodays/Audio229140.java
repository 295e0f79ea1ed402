/*
 * Runs one soundboard screen: it shows a playlist of audio items in a RecyclerView and drives
 * playback by sending intents to a bound audio service. Its Playlist comes from one of two places.
 * Expandable lists are loaded or expanded by a separate playlist manager service, which answers
 * with broadcasts. Other lists are built at once from resource arrays. onStart binds the service
 * and registers three broadcast receivers, and onStop saves, unbinds and unregisters them, so
 * audioService is null until the connection callback runs. Long-pressing a row can set the track
 * as a ringtone, notification or alarm sound after a two-step permission flow, share it, manage
 * its cached download, or show a track-info dialog. The info dialog is filled by background
 * lookups whose results are posted back to the main thread.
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
import android.content.res.AssetFileDescriptor;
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
 * The activity passes itself to PlaylistAdapter three times in refreshPlaylistView: as the
 * context, as the row click listener and as the context-menu listener. Row taps therefore arrive
 * in onItemClick, and long presses arrive in onCreateItemContextMenu.
 */
public class Audio229140 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that brings the cache service's per-item records into line with the files on
     * disk and with what the audio service is playing. It returns Boolean.TRUE when at least one
     * record changed, and onPostExecute uses that to decide whether to redraw the list. It reads
     * the activity's playlist, cacheService and audioService fields from the worker thread, so any
     * of them may change while it runs.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services this task reads; it is passed in through the
         * constructor.
         */
        Audio229140 activity;

        public CacheSyncTask(Audio229140 paramAudio229140)
        {
            this.activity = paramAudio229140;
        }

        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject)
        {
            // A playlist and a bound cache service are both needed; when either is missing the
            // task returns false and the list is not redrawn.
            Playlist localPlaylist = this.activity.playlist;
            boolean bool1 = false;
            if ((localPlaylist != null) && (this.activity.cacheService != null))
            {
                // Read once per run so every item in the loop is judged against the same cache and
                // network state.
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                // Whether queued downloads may start during this pass; like cacheAvailable it is
                // read once, before the loop.
                boolean bool7 = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null)
                {
                    // The playing item is only meaningful when the service plays this same
                    // playlist; otherwise AudioItem.empty() is used, which no entry is expected to
                    // match.
                    boolean bool8 = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem localAudioItem2 = bool8 ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once, so entries added to the playlist during the pass are
                    // not visited.
                    int i = this.activity.playlist.size();
                    bool1 = false;
                    // The loop ends early once the task is cancelled (onStop calls cancel(true)).
                    // Records changed before that point stay changed, but the list is not redrawn
                    // for them.
                    for (int m = 0; (m < i) && (!isCancelled()); m++)
                    {
                        AudioItem localAudioItem3 = this.activity.playlist.getItem(m);
                        // Null playlist entries are skipped and leave the change flag as it was.
                        if (localAudioItem3 == null)
                            continue;
                        String str1 = localAudioItem3.uri;
                        // bool3 marks the row that holds the service's current item. It only
                        // counts when bool8 is also true, because otherwise localAudioItem2 is the
                        // empty item.
                        boolean bool3 = localAudioItem3.isSameAs(localAudioItem2);
                        if (this.activity.cacheService.hasItem(str1))
                        {
                            CacheItem localCacheItem = this.activity.cacheService.getItem(str1);
                            // An entry flagged downloaded is cleared unless the cache is
                            // available and the cached file is really on disk. With the cache
                            // unavailable every downloaded flag is cleared.
                            if ((localCacheItem.downloaded) && (!(cacheAvailable && this.activity.isCachedFileAvailable(str1))))
                            {
                                this.activity.cacheService.setDownloaded(str1, false);
                                bool1 = true;
                            }
                            // The state is taken from the record fetched before setDownloaded ran,
                            // so clearing the downloaded flag does not change which branch below
                            // is taken.
                            CacheItem.CacheState localCacheState = localCacheItem.state;
                            // Queued downloads start only when downloads are allowed, and only for
                            // downloadable items that are not live.
                            if ((bool7) && (localCacheState == CacheItem.CacheState.QUEUED))
                            {
                                if ((localAudioItem3.isDownloadable()) && (!localAudioItem3.type.isLive()))
                                    this.activity.cacheService.startDownload(localAudioItem3.uri, false, false);
                            }
                            else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!bool8) || (!bool3)))
                            {
                                this.activity.cacheService.setStatus(str1, CacheItem.CacheState.STOPPED);
                                bool1 = true;
                            }
                        }
                        // The row being played gets its state copied from the service. Traced
                        // through the code: playing and streaming gives STREAMING, playing but not
                        // streaming gives PLAYING, paused gives PAUSED. When the service is
                        // neither playing nor paused, continue skips setStatus and the change flag
                        // stays as it was.
                        if ((bool8) && (bool3))
                        {
                            CacheItem.CacheState localNewState;
                            if (this.activity.audioService.isPlaying())
                            {
                                if (this.activity.audioService.isStreaming())
                                    localNewState = CacheItem.CacheState.STREAMING;
                                else
                                    localNewState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                // Neither playing nor paused: the row keeps whatever status the
                                // earlier branches left it with.
                                if (!this.activity.audioService.isPaused())
                                    continue;
                                localNewState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.cacheService.setStatus(str1, localNewState);
                            bool1 = true;
                        }
                    }
                }
                else
                {
                    // Without an audio service there is no playing item to compare with, so only
                    // the downloaded-flag check from the first branch is applied.
                    int n = this.activity.playlist.size();
                    bool1 = false;
                    for (int i1 = 0; (i1 < n) && (!isCancelled()); i1++)
                    {
                        AudioItem localAudioItem3 = this.activity.playlist.getItem(i1);
                        if (localAudioItem3 == null)
                            continue;
                        String str1 = localAudioItem3.uri;
                        // Same rule as the first branch: a downloaded flag is cleared unless the
                        // cache is available and the file exists.
                        if ((this.activity.cacheService.hasItem(str1)) && (this.activity.cacheService.getItem(str1).downloaded) && (!(cacheAvailable && this.activity.isCachedFileAvailable(str1))))
                        {
                            this.activity.cacheService.setDownloaded(str1, false);
                            bool1 = true;
                        }
                    }
                }
            }
            // AsyncTask is used untyped here, so the flag is boxed and cast back in onPostExecute.
            return new Boolean(bool1);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object paramObject)
        {
            Boolean localBoolean = (Boolean)paramObject;
            // The list is redrawn only when the task was not cancelled, something changed, and the
            // RecyclerView exists.
            if ((!isCancelled()) && (localBoolean) && (this.activity.recyclerView != null))
            {
                RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
                if (localAdapter != null)
                    localAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives broadcasts from the audio service. Each one is ignored unless the service is
     * playing this activity's playlist, because the other branches refresh rows or labels that
     * belong to this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String str = paramIntent.getAction();
            // isPlayingPlaylist is also false while the service is unbound, so broadcasts that
            // arrive before the connection are dropped.
            if (!Audio229140.this.isPlayingPlaylist())
                return;
            if ("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED".equals(str))
            {
                paramIntent.getStringExtra("com.brametia.scaryringtonestodays.extra.STATE");
                paramIntent.getIntExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 0);
                // Every row is redrawn so the play, pause and stream markers follow the new
                // service state.
                RecyclerView.Adapter localAdapter = Audio229140.this.recyclerView.getAdapter();
                if (localAdapter != null)
                    localAdapter.notifyDataSetChanged();
                return;
            }
            // Position updates are applied only when the seek bar exists, and they move both the
            // bar and the time label.
            if ("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED".equals(str))
            {
                if (Audio229140.this.seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0, which TimeFormatter turns into the
                    // start-of-track time.
                    int i = paramIntent.getIntExtra("com.brametia.scaryringtonestodays.extra.SEEK_POSITION", 0);
                    Audio229140.this.seekBar.setProgress(i);
                    Audio229140.this.showCurrentTime(TimeFormatter.format(i));
                }
                return;
            }
            if ("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str))
                return;
            // Among the remaining actions, only ERROR has a visible effect: its message replaces
            // the track title text. A TRACK_CHANGED broadcast falls through this test without
            // doing anything.
            if ((!"com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED".equals(str))
                    && ("com.brametia.scaryringtonestodays.broadcast.ERROR".equals(str)))
            {
                // showStatusText also stores the message in statusText, so onSaveInstanceState
                // keeps it and onCreate shows it again after recreation.
                String str2 = paramIntent.getStringExtra("com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE");
                if (str2 != null)
                    Audio229140.this.showStatusText(str2);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
        }
    }

    /**
     * Handles the results that the playlist manager service broadcasts for this activity: loaded,
     * not loaded, expanded, saved and error. LOADED and EXPANDED replace the activity's playlist
     * with the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String str1 = paramIntent.getAction();
            if ("com.brametia.scaryringtonestodays.Audio229140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
            {
                // bool3 is computed before the playlist is replaced. It is true when the service
                // is bound and either holds no playlist or holds one that matches the old list.
                // Only in that case is the new list handed to the service below, so a service
                // playing some other list keeps it.
                boolean bool3 = (Audio229140.this.audioService != null) && ((Audio229140.this.audioService.getPlaylist() == null) || (Audio229140.this.audioService.getPlaylist().isSameAs(Audio229140.this.playlist)));
                // Repeat and shuffle modes are read before the switch and written onto the loaded
                // list, so the user's choice survives the reload; the loaded list's own mode
                // fields are overwritten.
                Playlist.RepeatMode localRepeatMode2 = Audio229140.this.getRepeatMode();
                Playlist.ShuffleMode localShuffleMode2 = Audio229140.this.getShuffleMode();
                Playlist localPlaylist3 = Audio229140_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist3 != null)
                {
                    Audio229140.this.playlist = localPlaylist3;
                    Audio229140.this.playlist.repeatMode = localRepeatMode2;
                    Audio229140.this.playlist.shuffleMode = localShuffleMode2;
                    // Order matters here. syncServicePlaylist first moves the new list's current
                    // index onto the playing track and hands it to the service. The view then
                    // redraws from that index, and savePlaylist makes the list the manager's
                    // current one again before it is written.
                    Audio229140.this.syncServicePlaylist(Audio229140.this.playlist);
                    Audio229140.this.refreshPlaylistView();
                    Audio229140.this.savePlaylist();
                    // syncServicePlaylist returns without handing the list over when the service
                    // holds a different list, and bool3 is false in that case too. When bool3 is
                    // true the call below sets the same list again.
                    if (bool3)
                    {
                        Audio229140.this.audioService.setPlaylist(Audio229140.this.playlist);
                        Audio229140.this.audioService.playerType = 1;
                    }
                }
                return;
            }
            if ("com.brametia.scaryringtonestodays.Audio229140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
            {
                // When the manager reports that nothing was loaded, the list is rebuilt from the
                // resource arrays through expandPlaylist. That in turn ends with a
                // PLAYLIST_EXPANDED broadcast.
                Audio229140.this.expandPlaylist();
                return;
            }
            // Same adoption as PLAYLIST_LOADED, but savePlaylist is not called, because
            // expandPlaylist asked the manager to save after expanding. The refresh indicator
            // started by expandPlaylist is stopped even when no playlist came back.
            if ("com.brametia.scaryringtonestodays.Audio229140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
            {
                boolean bool1 = (Audio229140.this.audioService != null) && ((Audio229140.this.audioService.getPlaylist() == null) || (Audio229140.this.audioService.getPlaylist().isSameAs(Audio229140.this.playlist)));
                Playlist.RepeatMode localRepeatMode1 = Audio229140.this.getRepeatMode();
                Playlist.ShuffleMode localShuffleMode1 = Audio229140.this.getShuffleMode();
                Playlist localPlaylist2 = Audio229140_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist2 != null)
                {
                    Audio229140.this.playlist = localPlaylist2;
                    Audio229140.this.playlist.repeatMode = localRepeatMode1;
                    Audio229140.this.playlist.shuffleMode = localShuffleMode1;
                    Audio229140.this.syncServicePlaylist(Audio229140.this.playlist);
                    Audio229140.this.refreshPlaylistView();
                    if (bool1)
                    {
                        Audio229140.this.audioService.setPlaylist(Audio229140.this.playlist);
                        Audio229140.this.audioService.playerType = 1;
                    }
                }
                Audio229140.this.stopRefreshing();
                return;
            }
            if ((!"com.brametia.scaryringtonestodays.Audio229140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1))
                    && ("com.brametia.scaryringtonestodays.Audio229140.PlaylistManager.broadcast.ERROR".equals(str1)))
            {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a status string that
                // is not one of the enum's names. A missing status extra is simply skipped.
                String str2 = paramIntent.getStringExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS");
                if (str2 != null)
                {
                    switch (PlaylistStatus.valueOf(str2))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error ends the refresh indicator; save and load errors
                        // leave the screen as it is.
                        case ERROR_EXPANDING:
                            Audio229140.this.stopRefreshing();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String str = paramIntent.getAction();
            if (!"com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET".equals(str))
                "com.brametia.scaryringtonestodays.SetRingtoneService.ERROR".equals(str);
        }
    }

    private static boolean firstLaunchFlag = true;
    /**
     * A single checker shared by every instance of this activity and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it when the playlist is
     * expandable, and it is restored from the saved state bundle.
     */
    private boolean needRefreshAction;
    /**
     * Decides whether the playlist is loaded or expanded through the manager service or built
     * directly from resources. It also decides whether onStop saves the list and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set when a bind has been requested but onServiceConnected has not yet run. This keeps
     * onStart from binding twice, and onStop clears it together with serviceBound.
     */
    private boolean serviceStartRequested = false;
    private boolean cacheBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance so that onDestroy and onUserLeaveHint do not
     * stop playback during a retained recreation; onPause clears it again.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh indicator should be running while the menu item does not exist yet.
     * onCreateOptionsMenu replays it, and it is also kept across recreation.
     */
    private boolean progressShowing;
    /**
     * True only on a fresh launch, that is when onCreate gets no saved state. Whichever comes
     * first, refreshPlaylistView or the service connection, seeing both a playlist and a service
     * may play track 0, and then clears the flag so playback starts at most once.
     */
    private boolean autoPlayPending;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Volatile because the MetadataTask error callback writes it. The stored error string is
     * compared with an item's URI by isNewErrorHtml, and a match skips the network lookup. It is
     * saved under LAST_BAD_METADATA_HTML_FILE_KEY.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, and onCreate treats a non-null value like an open info dialog when it picks the
     * load age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;

    /**
     * -1 means no request is pending. Values 1, 2 and 3 are the context-menu groups for ringtone,
     * notification and alarm; they also serve as the storage-permission request code, and
     * startSaveWithPermission maps them to sound types 1, 2 and 4.
     */
    private int pendingPermissionType = -1;
    /**
     * The playlist row the pending ringtone request applies to, or -1 when none is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Null until audioConnection connects, and set to null again in onDestroy; nearly every caller
     * checks for null before using it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    /**
     * Replaced in onStart with the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheStatusPoller;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    private Toast toast = null;
    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;
    /**
     * Tracks whether audioConnection is connected. onServiceDisconnected clears only this flag and
     * leaves audioService set, so playTrack binds again after a lost connection.
     */
    private boolean serviceBound = false;

    /**
     * Together with the next three flags, decides which set-as-sound and share entries
     * onCreateItemContextMenu adds and which onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    /**
     * The blinker flips this each run: true makes the time label visible on the next tick, false
     * hides it.
     */
    private boolean titleBlinkState = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background task callbacks run on the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; onPause compares it with the current rotation to
     * decide whether to stop playback.
     */
    private int initialRotation = -1;

    /**
     * Binding callbacks for the audio service. On connect it either adopts the service's matching
     * playlist instance or gives the service this activity's list, and then settles any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
        {
            // The service instance is taken from the binder's serviceRef; the null check below
            // allows for get() returning nothing.
            Audio229140.this.audioService = (AudioService) ((ServiceBinder) paramIBinder).serviceRef.get();
            Audio229140.this.serviceBound = true;
            if ((Audio229140.this.playlist != null) && (Audio229140.this.audioService != null))
            {
                Playlist localPlaylist = Audio229140.this.audioService.getPlaylist();
                // The service already holds a non-empty list. If it is this activity's list, the
                // activity switches to the service's instance so that both share one current index
                // and one playback state, and the adapter is pointed at it. If it is another list,
                // both are left alone.
                if ((localPlaylist != null) && (localPlaylist.size() != 0))
                {
                    if (Audio229140.this.playlist.isSameAs(localPlaylist))
                    {
                        Audio229140.this.playlist = localPlaylist;
                        Audio229140.this.audioService.playerType = 1;
                        Audio229140.this.audioService.setAutoPlay(false);
                        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) Audio229140.this.recyclerView.getAdapter();
                        if (localPlaylistAdapter != null)
                            localPlaylistAdapter.setPlaylist(localPlaylist);
                    }
                }
                else
                {
                    Audio229140.this.audioService.setPlaylist(Audio229140.this.playlist);
                    Audio229140.this.audioService.playerType = 1;
                    Audio229140.this.audioService.setAutoPlay(false);
                }
                // Fresh launch only: track 0 plays when the service is stopped, or when it is
                // paused on a different list. If it is paused on this same list, the pause is
                // kept. The flag is cleared in every case so refreshPlaylistView will not try
                // again.
                if (Audio229140.this.autoPlayPending)
                {
                    boolean bool = Audio229140.this.playlist.isSameAs(Audio229140.this.audioService.getPlaylist());
                    if ((Audio229140.this.audioService.isStopped()) || ((Audio229140.this.audioService.isPaused()) && (!bool)))
                        Audio229140.this.playTrack(0);
                    Audio229140.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramComponentName)
        {
            Audio229140.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
        {
            Audio229140.this.cacheService = (AudioCacheService) ((ServiceBinder) paramIBinder).serviceRef.get();
            Audio229140.this.cacheBound = true;
            // Asks the cache service to load the cache data file named for this activity once the
            // connection exists.
            Audio229140.this.cacheService.requestLoad("Audio229140_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramComponentName)
        {
            Audio229140.this.cacheBound = false;
            // The poller is dropped together with the connection.
            Audio229140.this.cacheStatusPoller = null;
        }
    };

    int themeColor = -1;

    private boolean shareMenuEnabled = false;
    private boolean shareActionVisible = false;

    // Toggles the current-time label on and off.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The label may not be looked up yet; showCurrentTime finds it lazily, and until then
            // the tick does nothing.
            if (Audio229140.this.timeCurrentView != null)
            {
                if (Audio229140.this.titleBlinkState)
                    Audio229140.this.timeCurrentView.setVisibility(View.VISIBLE);
                else
                    Audio229140.this.timeCurrentView.setVisibility(View.INVISIBLE);
                Audio229140.this.titleBlinkState = !Audio229140.this.titleBlinkState;
            }
        }
    });
    private int toolbarColor;

    /**
     * Polls the service for the playback position and shows it. It posts itself again after one
     * second through the seek bar, but only while the service is playing, so a pause or stop ends
     * the cycle after one more run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ((Audio229140.this.audioService != null) && (Audio229140.this.seekBar != null))
            {
                int i = Audio229140.this.audioService.getPosition();
                // A position of -1 means the service has none. ProgressBar clamps the -1 to its
                // minimum, and the label shows 0:00.
                if (i != -1)
                {
                    Audio229140.this.seekBar.setProgress(i);
                    Audio229140.this.showCurrentTime(TimeFormatter.format(i));
                }
                else
                {
                    Audio229140.this.seekBar.setProgress(i);
                    Audio229140.this.showCurrentTime("0:00");
                }
                if (Audio229140.this.audioService.isPlaying())
                    Audio229140.this.seekBar.postDelayed(Audio229140.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the analytics event name, "soundboard_event", from the activity type.
     */
    private static String getAnalyticsEvent()
    {
        String str = "Soundboard".toLowerCase() + "_event";
        return str;
    }

    /**
     * Applies a repeat mode to the service and to the playlist, whichever exist, then stores its
     * enum name under REPEAT_MODE so getRepeatMode reads it back later. When a message is given it
     * is shown in a single reused Toast, so quick repeated taps replace the text instead of
     * stacking toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(paramRepeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = paramRepeatMode;
        SharedPreferences localSharedPreferences = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", 0);
        SharedPreferences.Editor localEditor;
        if (localSharedPreferences != null)
        {
            localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
                // commit writes synchronously, so a later getRepeatMode call in the same event
                // sees the new value.
                localEditor.commit();
            }
        }
        // The options-menu callers pass null, so they change the mode without a toast; the repeat
        // indicator button passes a message.
        if ((paramString != null) && (paramString.length() > 0))
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", 0);
            if (this.toast != null)
            {
                this.toast.setText(paramString);
                this.toast.show();
            }
        }
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF when nothing is stored yet. Enum.valueOf
     * throws if the stored text is not a RepeatMode name. The playlist and service fallbacks are
     * used only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences localSharedPreferences = getSharedPreferences("com.brametia.scaryringtonestodays.SoundBoardActivity", 0);
        Playlist.RepeatMode localRepeatMode;
        if (localSharedPreferences != null)
            localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            localRepeatMode = null;
        if (localRepeatMode == null)
        {
            if (this.playlist != null)
                return this.playlist.repeatMode;
            if (this.audioService != null)
                return this.audioService.getRepeatMode();
            localRepeatMode = Playlist.RepeatMode.OFF;
        }
        return localRepeatMode;
    }

    /**
     * Callers always get SEQUENTIAL, the value set on the first line; this includes the expanders,
     * the playlist receiver and the shuffle indicator.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (localShuffleMode == null)
        {
            if (this.playlist != null)
                return this.playlist.shuffleMode;
            if (this.audioService != null)
                return this.audioService.getShuffleMode();
            localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return localShuffleMode;
    }

    /**
     * Shows progress on the refresh item by expanding its action view. Before the menu exists,
     * progressShowing records the request instead, and onCreateOptionsMenu calls this method
     * again.
     */
    private void startRefreshing()
    {
        boolean bool;
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            bool = false;
        }
        else
        {
            bool = true;
        }
        this.progressShowing = bool;
    }

    /**
     * Collapses the refresh item's action view and drops any pending request, so a menu created
     * later will not show progress.
     */
    private void stopRefreshing()
    {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.progressShowing = false;
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's private preferences,
     * and refreshPlaylistView scrolls back to it. When no row is fully visible the method gets -1
     * and stores 0.
     */
    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences localSharedPreferences = getPreferences(0);
            if (localSharedPreferences != null)
            {
                SharedPreferences.Editor localEditor = localSharedPreferences.edit();
                if (localEditor != null)
                {
                    localEditor.putInt("listIndex", i);
                    localEditor.commit();
                }
            }
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager service. It first sets the
     * manager's current playlist to one built with this activity's folder, source, modes and class
     * name. It then starts the manager with the EXPAND action and the ids of four resource arrays,
     * and shows the refresh indicator. The outcome arrives in PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent localIntent = new Intent("com.brametia.scaryringtonestodays.Audio229140.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio229140_PlaylistManager.class);
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.folder = "Audio229140/playlist_711100_617121_229140";
        localPlaylistExpander.source = Playlist.PlaylistSource.MANUAL;
        localPlaylistExpander.shuffleMode = getShuffleMode();
        localPlaylistExpander.repeatMode = getRepeatMode();
        localPlaylistExpander.className = getClass().getName();
        Audio229140_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
        // Only the resource ids go into the intent; the manager reads the arrays itself.
        localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229140_track_files);
        localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229140_track_titles);
        localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229140_track_descriptions);
        localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229140_track_types);
        localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229140_playlist.json");
        // Because saving is requested here, the EXPANDED handler in PlaylistManagerReceiver does
        // not call savePlaylist.
        localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        startRefreshing();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds.
     * onCreate and onRestart pass 86400000 (24 hours), and onCreate passes 0 when an info dialog
     * was open or pending. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long paramLong)
    {
        Intent localIntent = new Intent("com.brametia.scaryringtonestodays.Audio229140.PlaylistManager.action.LOAD", null, this, Audio229140_PlaylistManager.class);
        localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229140_playlist.json");
        localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
        startService(localIntent);
    }

    private void savePlaylist()
    {
        Intent localIntent = new Intent("com.brametia.scaryringtonestodays.Audio229140.PlaylistManager.action.SAVE", null, this, Audio229140_PlaylistManager.class);
        localIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", "Audio229140_playlist.json");
        // The manager saves its static current playlist, so that playlist is set to this
        // activity's list right before the service starts.
        Audio229140_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(localIntent);
    }

    /**
     * Shows the current playlist in the RecyclerView. It creates the adapter once and later only
     * swaps its playlist, so scroll state and view holders are kept. It then restores the saved
     * scroll row and settles any pending auto-play, using the same rule as audioConnection. With
     * no RecyclerView it returns before any of this, including auto-play.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null)
            return;
        if (this.recyclerView.getAdapter() == null)
        {
            PlaylistAdapter localPlaylistAdapter2 = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio229140);
            this.recyclerView.setAdapter(localPlaylistAdapter2);
        }
        else
        {
            PlaylistAdapter localPlaylistAdapter1 = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (localPlaylistAdapter1 != null)
                localPlaylistAdapter1.setPlaylist(this.playlist);
        }
        SharedPreferences localSharedPreferences = getPreferences(0);
        if (localSharedPreferences != null)
        {
            // Defaults to row 0 when nothing has been saved.
            int j = localSharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(j);
        }
        if ((this.autoPlayPending) && (this.playlist != null) && (this.audioService != null))
        {
            boolean bool = this.playlist.isSameAs(this.audioService.getPlaylist());
            if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool)))
                playTrack(0);
            this.autoPlayPending = false;
        }
    }

    // Makes the given playlist current in the audio service, keeping the playing track selected.
    private void syncServicePlaylist(Playlist paramPlaylist)
    {
        // Nothing happens without a service or a list. When the service holds no playlist, the
        // index transfer and the state copy are skipped, and the list is simply handed over.
        if ((this.audioService != null) && (paramPlaylist != null))
        {
            Playlist localPlaylist = this.audioService.getPlaylist();
            if (localPlaylist != null)
            {
                Playlist.prepare();
                // When the service's list equals the activity's current list, the index already
                // points at the playing item. The search is skipped, and only the state copy and
                // the hand-over remain.
                if (!localPlaylist.equals((Object) this.playlist))
                {
                    // The service plays an unrelated list, so it keeps that list and is not handed
                    // this one.
                    if (!localPlaylist.isSameAs(paramPlaylist))
                        return;
                    // The service's index is used directly when it points at the service's current
                    // item. Otherwise the item is looked up in the new list, first by item and
                    // then by URI. Example: the service plays the item at index 4 of the old list,
                    // and the new list holds it at index 2, so the new list's index becomes 2.
                    int i = localPlaylist.getCurrentIndex();
                    if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
                    {
                        AudioItem localAudioItem = this.audioService.getCurrentItem();
                        if (localAudioItem != null)
                        {
                            i = paramPlaylist.indexOf(localAudioItem);
                            if (i == -1)
                                i = paramPlaylist.indexOfUri(localAudioItem.uri);
                        }
                        else
                        {
                            i = -1;
                        }
                    }
                    // An index of -1 fails isValidIndex, and the new list keeps whatever index it
                    // already had.
                    if (paramPlaylist.isValidIndex(i))
                        paramPlaylist.setCurrentIndex(i);
                }
                // The service's playback state is copied over so the new list matches the player.
                paramPlaylist.playbackState = this.audioService.getState();
            }
            // Reached both after the transfer and when the service had no playlist.
            this.audioService.setPlaylist(paramPlaylist);
            this.audioService.playerType = 1;
        }
    }

    private boolean isCachedFileAvailable(String paramString)
    {
        // False when the cache service is unbound or the URI is null or empty; otherwise the
        // result is whether the service's file path for that URI exists on disk.
        return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.cacheService.getFilePath(paramString)).exists());
    }

    private void showCurrentTime(String paramString)
    {
        // The label is looked up on first use and kept until the activity is destroyed.
        if (this.timeCurrentView == null)
            this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
        if (this.timeCurrentView != null)
            this.timeCurrentView.setText(paramString);
    }

    private boolean isPlayingPlaylist()
    {
        // True when the service is present and holds a list that matches this activity's list. It
        // is also true while the service is stopped on that list, since only list identity is
        // checked.
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Plays one row. The current index is set even when nothing else can happen. The service is
     * told only when both the adapter's item and the service exist: it gets the list with
     * auto-play off and is started with the play action and the index. The RecyclerView must
     * already exist, because getAdapter is called on it without a check.
     */
    private void playTrack(int paramInt)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(paramInt);
        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem localAudioItem = null;
        if (localPlaylistAdapter != null)
            localAudioItem = (AudioItem)localPlaylistAdapter.getItem(paramInt);
        if ((localAudioItem != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            localIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", paramInt);
            startService(localIntent);
            // Dropping the cached title view makes showStatusText look it up again on its next
            // call.
            this.trackTitleView = null;
            // Binds again when the connection was lost but the service reference remains.
            if (!this.serviceBound)
            {
                this.serviceStartRequested = true;
                bindService(localIntent, this.audioConnection, 1);
            }
        }
    }

    /**
     * Builds the share text for one item, using only the parts that are not empty. Examples: title
     * T with artist R gives "T (R)"; title T with album A and year Y gives "T (A, Y)". A remote
     * item gets a space and its URI appended. An empty title falls back to the URI alone. The
     * result is wrapped in the listening_to string, and a null item gives listening_to with an
     * empty argument.
     */
    private String getNowPlayingText(AudioItem paramAudioItem)
    {
        String localObject = "";

        if (paramAudioItem != null) {
            String str1 = paramAudioItem.title;
            if ((str1 != null) && (str1.length() > 0)) {
                String str4 = paramAudioItem.artist;
                String str5 = paramAudioItem.album;
                String str6 = paramAudioItem.year;
                boolean bool1 = (str4 != null) && (str4.length() > 0);
                boolean bool2 = (str5 != null) && (str5.length() > 0);
                boolean bool3 = (str6 != null) && (str6.length() > 0);
                if ((bool1) || (bool2) || (bool3)) {
                    String str2 = str1 + " (";
                    if (bool1) {
                        str2 = str2 + str4;
                        if (bool2)
                            str2 = str2 + ", " + str5;
                        if (bool3)
                            str2 = str2 + ", " + str6;
                    }
                    else if (!bool2) {
                        if (bool3)
                            str2 = str2 + str6;
                    }
                    else {
                        str2 = str2 + str5;
                        if (bool3)
                            str2 = str2 + ", " + str6;
                    }
                    str1 = str2 + ")";
                }
                if (paramAudioItem.isRemote())
                    localObject = (str1.length() > 0 ? str1 + " " : str1) + paramAudioItem.uri;
                else
                    localObject = str1;
            }
            else {
                String str2 = paramAudioItem.uri;
                if ((str2 != null) && (str2.length() > 0))
                    localObject = paramAudioItem.uri;
            }
        }
        return getString(R.string.listening_to, localObject);
    }

    /**
     * Starts SetRingtoneService to install one playlist item as a system sound, where the type is
     * 1 for ringtone, 2 for notification or 4 for alarm. External storage must be mounted, a
     * playlist must exist and the index must be valid. Live streams are refused for every type,
     * and ringtones are refused on devices without telephony. Each refusal shows a long toast, and
     * the service reports its own result through broadcasts.
     */
    private void setTrackAsSound(int paramInt1, int paramInt2)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem localAudioItem;
                if (this.playlist.isValidIndex(paramInt1))
                    localAudioItem = this.playlist.getItem(paramInt1);
                else
                    localAudioItem = null;
                if (localAudioItem != null)
                {
                    if (localAudioItem.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(paramInt2)), 1).show();
                        return;
                    }
                    if ((!hasTelephony()) && (paramInt2 == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent localIntent = new Intent(this, SetRingtoneService.class);
                    localIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM", localAudioItem);
                    // The playlist folder goes along with the item, so the service can locate the
                    // item's file.
                    localIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    localIntent.putExtra("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE", paramInt2);
                    startService(localIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(paramInt2)), 1).show();
    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value throws IllegalArgumentException, so menu type 3 has to be mapped to 4 before it
     * reaches here, as startSaveWithPermission and onRequestPermissionsResult do.
     */
    private String getSoundTypeLabel(int paramInt) {
        int i;
        if (paramInt != 4)
        {
            switch (paramInt)
            {
                case 1:
                    i = R.string.ringtone;
                    break;
                case 2:
                    i = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + paramInt);
            }
        }
        else
        {
            i = R.string.alarm_sound;
        }
        return getString(i);
    }

    private boolean hasTelephony()
    {
        TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
        // True when the TelephonyManager is unavailable or the phone type is anything but
        // PHONE_TYPE_NONE (0). A Wi-Fi-only tablet therefore gets false, and the ringtone entry is
        // hidden.
        return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
    }

    /**
     * From API 23 on, writing system settings needs a grant the user gives in the system settings
     * screen. Earlier releases grant it with the install, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of the permission flow when WRITE_SETTINGS is missing. It remembers the requested
     * type and row, then explains the request in a dialog. Confirming opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int paramInt1, int paramInt2) {
        this.pendingPermissionType = paramInt1;
        this.pendingTrackIndex = paramInt2;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
            {
                switch (paramAnonymousInt)
                {
                    // -1 is DialogInterface.BUTTON_POSITIVE. The negative button shares this
                    // listener and arrives as a different value, which the default branch handles.
                    case -1:
                        Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        localIntent.setData(Uri.parse("package:com.brametia.scaryringtonestodays"));
                        Audio229140.this.startActivityForResult(localIntent, 50);
                        return;
                    default:
                        Audio229140.this.pendingPermissionType = -1;
                        Audio229140.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }
                , new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface paramAnonymousDialogInterface)
            {
                Audio229140.this.pendingPermissionType = -1;
                Audio229140.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of the flow: the external storage write permission. When it is missing, the user
     * either sees a rationale dialog first or is asked directly, with the menu type as request
     * code, and onRequestPermissionsResult finishes the job. When it is granted (0 is
     * PERMISSION_GRANTED), the type is mapped 1 to 1, 2 to 2 and 3 to 4, and setTrackAsSound runs
     * at once.
     */
    private void startSaveWithPermission(int paramInt1, int paramInt2)
    {
        this.pendingPermissionType = paramInt1;
        this.pendingTrackIndex = paramInt2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
                    {
                        switch (paramAnonymousInt)
                        {
                            case -1:
                                // The request code is read from pendingPermissionType when the
                                // button is clicked. It still holds the value stored at the top of
                                // startSaveWithPermission unless another request replaced it.
                                ActivityCompat.requestPermissions(Audio229140.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio229140.this.pendingPermissionType);
                                return;
                            default:
                                Audio229140.this.pendingPermissionType = -1;
                                Audio229140.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }
                        , new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface paramAnonymousDialogInterface)
                    {
                        Audio229140.this.pendingPermissionType = -1;
                        Audio229140.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
            return;
        }
        switch (paramInt1)
        {
            case 1:
                setTrackAsSound(paramInt2, 1);
                break;
            case 2:
                setTrackAsSound(paramInt2, 2);
                break;
            case 3:
                setTrackAsSound(paramInt2, 4);
                break;
            default:
                break;
        }
        // Cleared after a direct run, so a later permission callback cannot repeat the action.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener, and callers tell them apart by the button value.
     */
    private void showPermissionDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(R.string.confirm_ok_button, paramOnClickListener).setNegativeButton(R.string.confirm_cancel_button, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
    }

    /**
     * Bundle key for lastBadHtml, used by onSaveInstanceState and onCreate.
     */
    static final String LAST_BAD_METADATA_HTML_FILE_KEY = "LastBad7Html";

    private boolean isNewErrorHtml(String paramString)
    {
        // True for a non-null value that differs from the last failure string recorded by the
        // metadata error callback.
        return (paramString != null) && (!paramString.equals(this.lastBadHtml));
    }

    // Fills the track info fields from the stream metadata.
    private void setStreamInfo(AudioItem paramAudioItem, TrackMetadata paramTrackMetadata)
    {
        String str2;
        // The check against TrackMetadata.empty() compares references, so only that exact shared
        // instance counts as no metadata.
        if ((paramTrackMetadata != null) && (paramTrackMetadata != TrackMetadata.empty()))
        {
            String str1 = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Song" give "Station", a blank line,
            // then "Song"; an empty song title leaves just "Station".
            this.trackInfoTitle = paramTrackMetadata.getSongTitle().length() > 0 ? paramAudioItem.title + str1 + str1 + paramTrackMetadata.getSongTitle() : paramAudioItem.title;
            // Five lines: online or offline status (status 0 picks offline), current and unique
            // listeners, peak listeners, max listeners and bitrate, separated by the platform line
            // separator.
            str2 = new StringBuilder()
                    .append(getString(paramTrackMetadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(str1)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(paramTrackMetadata.currentListeners), Integer.valueOf(paramTrackMetadata.uniqueListeners))).append(str1)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(paramTrackMetadata.peakListeners))).append(str1)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(paramTrackMetadata.maxListeners))).append(str1)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(paramTrackMetadata.bitrate))).toString();
        }
        else
        {
            this.trackInfoTitle = paramAudioItem.title;
            str2 = "";
        }
        this.trackInfoShoutcast = str2;
        // Stream metadata carries no artist, album or year, so these fields are cleared; otherwise
        // the dialog would show those of an earlier track.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = paramAudioItem.description;
    }

    /**
     * Used by the metadata task callbacks, which may arrive on a background thread. The task and
     * the pending item are cleared at once. The dialog work is posted to the handler so it runs on
     * the main thread: close progress dialog 3, fill the fields, reset the scroll, and open info
     * dialog 2.
     */
    private void showTrackInfo(final AudioItem paramAudioItem, final TrackMetadata paramTrackMetadata)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null)
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio229140.this.removeDialog(3);
                    Audio229140.this.setStreamInfo(paramAudioItem, paramTrackMetadata);
                    Audio229140.this.trackInfoScrollY = 0;
                    Audio229140.this.showingTrackInfo = true;
                    Audio229140.this.showDialog(2);
                    Audio229140.this.isNewErrorHtml(paramAudioItem.uri);
                }
            });
    }

    private void showStatusText(String paramString) {
        // Stored before it is displayed, so it can be saved and shown again after recreation even
        // while the view is missing.
        this.statusText = paramString;
        if (this.trackTitleView == null)
            this.trackTitleView = ((TextView)findViewById(R.id.track_title));
        if (this.trackTitleView != null)
            this.trackTitleView.setText(paramString);
    }

    @Override
    public void onItemClick(int paramInt)
    {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (paramInt < 0)
            return;
        playTrack(paramInt);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each item's group id says which action it is (1
     * ringtone, 2 notification, 3 alarm, 4 share), and its item id is the row index.
     * onContextItemSelected reads both back. Invalid indexes give an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
    {
        if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
        {
            AudioItem localAudioItem = this.playlist.getItem(paramInt);
            if (localAudioItem != null)
                paramContextMenu.setHeaderTitle(localAudioItem.title);
            else
                paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony, matching the check in setTrackAsSound.
            if ((this.ringtoneMenuEnabled) && (hasTelephony()))
                paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationMenuEnabled)
                paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmMenuEnabled)
                paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareMenuEnabled)
                paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the shared activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio229140_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides this, using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present and a request is pending, the
     * flow moves on to the storage permission step. Without the grant the pending request is
     * dropped. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
    {
        if (paramInt1 == 50)
        {
            if (canWriteSettings())
            {
                if ((this.pendingPermissionType != -1) && (this.pendingTrackIndex != -1))
                    startSaveWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(paramInt1, paramInt2, paramIntent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons by view id. Every command reaches the service as an intent to
     * startService with the service's own action string. Prev and next go to the service only when
     * it is playing this list; otherwise they just move the local selection.
     */
    @Override
    public void onClick(View paramView)
    {
        if (paramView != null) {
            int i = paramView.getId();
            if (i == R.id.play) {
                if (this.audioService != null) {
                    // Play first hands over this activity's list, so the index below refers to it.
                    // With no playlist the index sent is 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;

                    Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int j;
                    if (this.playlist != null) {
                        j = this.playlist.getCurrentIndex();
                    } else
                        j = 0;
                    localIntent.putExtra("com.brametia.scaryringtonestodays.extra.TRACK_INDEX", j);
                    localIntent.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
                    startService(localIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (this.audioService != null) {
                    Intent localIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(localIntent);
                }
            } else if (i == R.id.stop) {
                if (this.audioService != null) {
                    Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(localIntent);
                }
            } else if (i == R.id.prev) {
                // The service is not playing this list, so only the highlighted row moves, and the
                // list is redrawn to show it.
                if (isPlayingPlaylist()) {
                    Intent localIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(localIntent);
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();
                    if (localAdapter1 != null) {
                        localAdapter1.notifyDataSetChanged();
                    }
                } else
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
            } else if (i == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent localIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(localIntent);
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter localAdapter2 = this.recyclerView.getAdapter();
                    if (localAdapter2 != null) {
                        localAdapter2.notifyDataSetChanged();
                    }
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (i == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                getString(R.string.audio_shuffle_is_off);
            } else if (i == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast naming the new mode.
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                switch(localRepeatMode) {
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
    }

    /**
     * Decodes context-menu choices: the item id is the row index, and the group id picks the
     * action. An id of -1 goes to super. Groups 1 to 3 and 11 to 19 act on the row; any other
     * group is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem paramMenuItem) {
        int i = paramMenuItem.getItemId();
        if (i == -1)
            return super.onContextItemSelected(paramMenuItem);
        int groupId = paramMenuItem.getGroupId();
        // Group 6 opens track info: the item is remembered and progress dialog 3 is shown.
        // onPrepareDialog for that dialog starts the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem localAudioItem1 = this.playlist.getItem(i);
                if (localAudioItem1 != null) {
                    localAudioItem1.type.isLive();
                    this.pendingTrackInfoItem = localAudioItem1;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId)
        {
            case 1:
                // The order is write-settings first, then external storage; the two steps are
                // chained through onActivityResult and onRequestPermissionsResult.
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        startSaveWithPermission(1, i);
                    else
                        requestWriteSettingsPermission(1, i);
                    return true;
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings())
                        startSaveWithPermission(2, i);
                    else
                        requestWriteSettingsPermission(2, i);
                    return true;
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings())
                        startSaveWithPermission(3, i);
                    else
                        requestWriteSettingsPermission(3, i);
                    return true;
                }
                break;
            case 4:
                // Shares the item's now-playing text as plain text. If that text were empty the
                // app name would be used, but getNowPlayingText always wraps its result in
                // listening_to.
                if (this.shareMenuEnabled) {
                    Intent localIntent = null;
                    if (this.playlist != null) {
                        AudioItem localAudioItem5 = this.playlist.getItem(i);
                        if (localAudioItem5 != null) {
                            String str2 = getNowPlayingText(localAudioItem5);
                            String str3 = str2.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor))
                                    : str2;
                            localIntent = new Intent("android.intent.action.SEND");
                            localIntent.setType("text/plain");
                            localIntent.putExtra("android.intent.extra.TEXT", str3);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (localIntent != null) {
                        startActivity(localIntent);
                        return true;
                    }
                }
                break;
            // Group 11 downloads the item with auto-play; group 12 below does the same without it.
            // When the cache service is not bound, the request goes through an intent to
            // AudioCacheService instead. Live and non-downloadable items are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem localAudioItem4 = this.playlist.getItem(i);
                    if ((localAudioItem4 != null) && (localAudioItem4.isDownloadable()) && (!localAudioItem4.type.isLive())) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(localAudioItem4.uri, false, true);
                        } else {
                            Intent localIntent5 = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            localIntent5.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", localAudioItem4.uri);
                            localIntent5.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", true);
                            startService(localIntent5);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem localAudioItem3 = this.playlist.getItem(i);
                    if ((localAudioItem3 != null) && (localAudioItem3.isDownloadable()) && (!localAudioItem3.type.isLive())) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(localAudioItem3.uri, false, false);
                            return true;
                        }
                        Intent localIntent4 = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        localIntent4.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", localAudioItem3.uri);
                        localIntent4.putExtra("com.brametia.scaryringtonestodays.extra.AUTOPLAY", false);
                        startService(localIntent4);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                if ((this.playlist != null) && (this.cacheService != null)) {
                    AudioItem localAudioItem2 = this.playlist.getItem(i);
                    if (localAudioItem2 != null) {
                        this.cacheService.cancelDownload(localAudioItem2.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrack(i);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause (16) and stop (17) act only when the chosen row is the current item of the
            // list the service is playing; otherwise the method ends at the final return true.
            case 16:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i))) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    Intent localIntent1 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(localIntent1);
                    return true;
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i))) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    Intent localIntent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(localIntent2);
                    return true;
                }
                break;
            // Group 18 seeks the service to the start when the row is the current one, and sets
            // the cache service's size for the row's URI to 0. The list is redrawn whenever either
            // action happened.
            case 18:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean bool7 = false;
                    if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i))) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null)
                            this.cacheService.setSize(this.playlist.getUri(i), 0);
                        bool7 = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setSize(this.playlist.getUri(i), 0);
                        bool7 = true;
                    }
                    if (bool7) {
                        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                        if (localAdapter != null) {
                            localAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, either directly or through an intent to AudioCacheService
            // when the service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem localAudioItem6 = this.playlist.getItem(i);
                    if (localAudioItem6 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(localAudioItem6.uri);
                            return true;
                        }
                        Intent localIntent3 = new Intent("com.brametia.scaryringtonestodays.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        localIntent3.putExtra("com.brametia.scaryringtonestodays.extra.FROM_URI", localAudioItem6.uri);
                        startService(localIntent3);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(paramMenuItem);
        }
        // Cases that break out, including options that are turned off or have nothing to act on,
        // still report the selection as handled.
        return true;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, and then gets a playlist. While
     * the manager is idle, an expandable list is requested from it and a fixed list is built on
     * the spot. While it is busy, its broadcast will arrive later. The rest sets the media volume
     * stream, the banner and the initial rotation.
     */
    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);

        setToolbarTitle(R.string.Audio229140_activity_title);

        this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks an unset theme color index, which is then taken from AppUtils.
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getAppIndex(this);
        }

        boolean bool2;
        // bool2 ends up true when the info dialog was showing or a lookup was pending, and it then
        // changes the load age below.
        if (paramBundle != null) {
            bool2 = paramBundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = bool2;
            this.lastBadHtml = paramBundle.getString(LAST_BAD_METADATA_HTML_FILE_KEY);
            this.pendingTrackInfoItem = ((AudioItem) paramBundle.getParcelable("GettingTrackInfo"));
            if (this.pendingTrackInfoItem != null) {
                bool2 = true;
            }
            this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
            this.trackInfoYear = paramBundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
            this.statusText = paramBundle.getString("StatusText");
            if (this.statusText != null) {
                showStatusText(this.statusText);
            }
            this.progressShowing = paramBundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
        } else {
            bool2 = false;
        }
        // Auto-play is armed only for a fresh launch; recreation after rotation keeps the current
        // playback.
        this.autoPlayPending = (paramBundle == null);
        if (!Audio229140_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio229140_track_types, R.array.Audio229140_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A normal start accepts a saved playlist up to 86400000 ms (one day) old. With an
                // info dialog involved the maximum age passed is 0.
                loadPlaylist((!this.showingTrackInfo) && (!bool2) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
                localPlaylistExpander.folder = "Audio229140/playlist_711100_617121_229140";
                Playlist.PlaylistExpander localPlaylistExpander2 = localPlaylistExpander.withResources(this, R.array.Audio229140_track_files, R.array.Audio229140_track_titles, R.array.Audio229140_track_descriptions, R.array.Audio229140_track_types);
                localPlaylistExpander2.source = Playlist.PlaylistSource.MANUAL;
                localPlaylistExpander2.shuffleMode = getShuffleMode();
                localPlaylistExpander2.repeatMode = getRepeatMode();
                localPlaylistExpander2.className = getClass().getName();
                // Fixed lists are built synchronously from the four resource arrays and shown at
                // once, without the manager.
                this.playlist = localPlaylistExpander2.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is still working from an earlier instance: the flags are recomputed only
            // on a fresh start (otherwise they came from the bundle), and the refresh indicator is
            // shown during an expansion.
            if (paramBundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio229140_track_types, R.array.Audio229140_track_files);
            }
            if (Audio229140_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume while
        // this screen is in front.
        setVolumeControlStream(3);

        LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, localLinearLayout);

        WindowManager localWindowManager = (WindowManager)getSystemService("window");
        Display localDisplay = localWindowManager.getDefaultDisplay();
        if (localDisplay != null) {
            // Recorded for onPause, which stops playback only when the rotation is unchanged.
            this.initialRotation = localDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int paramInt) {
        switch (paramInt)
        {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.Audio229140_activity_title).setView(this.trackInfoView).setPositiveButton(R.string.confirm_done_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                        Audio229140.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        Audio229140.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
            {
                ProgressDialog localProgressDialog = new ProgressDialog(this);
                String str = getString(R.string.getting_track_info);
                localProgressDialog.setMessage(str);
                localProgressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener local18 = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        if (Audio229140.this.trackInfoTask != null) {
                            Audio229140.this.trackInfoTask.cancel(true);
                            Audio229140.this.trackInfoTask = null;
                            Audio229140.this.pendingTrackInfoItem = null;
                            Audio229140.this.removeDialog(3);
                        }
                    }
                };
                localProgressDialog.setOnCancelListener(local18);
                return localProgressDialog;
            }
            default:
                return super.onCreateDialog(paramInt);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.soundboard_list_options_menu, paramMenu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which puts share on the toolbar; otherwise the
        // share item is removed from the menu.
        if (this.shareActionVisible) {
            MenuItem localMenuItem2 = paramMenu.findItem(R.id.share);
            if (localMenuItem2 != null) {
                localMenuItem2.setShowAsAction(2);
                localMenuItem2.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            paramMenu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            // The refresh item is kept for startRefreshing, and a request recorded before the menu
            // existed is replayed now.
            this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
            if (this.progressShowing) {
                startRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            paramMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, localLinearLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Playback stops when the activity is destroyed for good, but a retained recreation keeps
        // it playing.
        if ((this.audioService != null) && (!this.retainingInstance) && (this.audioService.isPlaying())) {
            Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(localIntent);
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        // The service reference is dropped here; onStop has already unbound it.
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem)
    {
        boolean bool;

        switch (paramMenuItem.getItemId())
        {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bool = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so that the rebuilt list can return to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                bool = true;
                break;
            // The repeat submenu items need a playlist; without one they fall through to super.
            // They change the mode without a toast.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bool = true;
                    break;
                }
                bool = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bool = true;
                    break;
                }
                bool = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bool = true;
                    break;
                }
                bool = false;
                break;
            case R.id.share:
            {
                String str1 = "";
                // Prefers the service's own now-playing text unless it equals the no_track
                // placeholder, and appends the URI for a remote current item. Without a service
                // track, the text comes from the playlist's current item. Empty text falls back to
                // the app name.
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String str4 = this.audioService.getNowPlayingText();
                    if ((str4 != null) && (str4.length() > 0) && (!str4.equals(getString(R.string.no_track)))) {
                        str1 = getString(R.string.listening_to, str4);
                    }
                    AudioItem localAudioItem = this.audioService.getCurrentItem();
                    if ((localAudioItem != null) && (localAudioItem.isRemote())) {
                        if (str1.length() > 0)
                            str1 = str1 + " ";
                        str1 = str1 + localAudioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    str1 = getNowPlayingText(this.playlist.getCurrentItem());
                }
                String str2 = str1.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor))
                        : str1;
                Intent localIntent3 = new Intent("android.intent.action.SEND");
                localIntent3.setType("text/plain");
                localIntent3.putExtra("android.intent.extra.TEXT", str2);
                startActivity(localIntent3);
                bool = true;
                break;
            }
            // Both shuffle items return false, so super handles them.
            case R.id.shuffle_mode_off:
                bool = false;
                break;
            case R.id.shuffle_mode_on:
                bool = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent localIntent4 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(localIntent4);
                }
                bool = true;
                break;
            default:
                bool = false;
                break;
        }
        if (bool) {
            return true;
        }
        return super.onOptionsItemSelected(paramMenuItem);
    }

    /**
     * Stops playback on pause when the display rotation matches the one recorded in onCreate.
     * Example: created at ROTATION_0 and still at ROTATION_0, so leaving the screen stops the
     * sound; after turning the device to ROTATION_90 the values differ and playback continues
     * through the recreation. The list position is saved and retainingInstance cleared in every
     * case.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if ((this.audioService != null) && (this.audioService.isPlaying())) {
            WindowManager localWindowManager = (WindowManager)getSystemService("window");
            Display localDisplay = localWindowManager.getDefaultDisplay();
            if (localDisplay != null) {
                int i = localDisplay.getRotation();
                if (this.initialRotation == i) {
                    Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(localIntent);
                }
            }
        }
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Each of artist, album, year, stream stats and
     * description has a heading, a divider line and a text view, and all three are hidden when the
     * value is empty. Dialog 3 starts the info lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int paramInt, Dialog paramDialog) {
        super.onPrepareDialog(paramInt, paramDialog);
        if (paramInt == 2) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView localTitleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (localTitleView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    localTitleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)
                            ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
                View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView localTextView1 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (localView1 != null)
                        localView1.setVisibility(View.VISIBLE);
                    if (localView2 != null)
                        localView2.setVisibility(View.VISIBLE);
                    if (localTextView1 != null) {
                        localTextView1.setText(this.trackInfoArtist);
                        localTextView1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (localView1 != null)
                        localView1.setVisibility(View.GONE);
                    if (localView2 != null)
                        localView2.setVisibility(View.GONE);
                    if (localTextView1 != null)
                        localTextView1.setVisibility(View.GONE);
                }
                View localView3 = this.trackInfoView.findViewById(R.id.album_heading);
                View localView4 = this.trackInfoView.findViewById(R.id.album_line);
                TextView localTextView2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (localView3 != null)
                        localView3.setVisibility(View.VISIBLE);
                    if (localView4 != null)
                        localView4.setVisibility(View.VISIBLE);
                    if (localTextView2 != null) {
                        localTextView2.setText(this.trackInfoAlbum);
                        localTextView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (localView3 != null)
                        localView3.setVisibility(View.GONE);
                    if (localView4 != null)
                        localView4.setVisibility(View.GONE);
                    if (localTextView2 != null)
                        localTextView2.setVisibility(View.GONE);
                }
                View localView5 = this.trackInfoView.findViewById(R.id.year_heading);
                View localView6 = this.trackInfoView.findViewById(R.id.year_line);
                TextView localTextView3 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (localView5 != null)
                        localView5.setVisibility(View.VISIBLE);
                    if (localView6 != null)
                        localView6.setVisibility(View.VISIBLE);
                    if (localTextView3 != null) {
                        localTextView3.setText(this.trackInfoYear);
                        localTextView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (localView5 != null)
                        localView5.setVisibility(View.GONE);
                    if (localView6 != null)
                        localView6.setVisibility(View.GONE);
                    if (localTextView3 != null)
                        localTextView3.setVisibility(View.GONE);
                }
                View localView7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView localTextView4 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (localView7 != null)
                        localView7.setVisibility(View.VISIBLE);
                    if (localView8 != null)
                        localView8.setVisibility(View.VISIBLE);
                    if (localTextView4 != null) {
                        localTextView4.setText(this.trackInfoShoutcast);
                        localTextView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (localView7 != null)
                        localView7.setVisibility(View.GONE);
                    if (localView8 != null)
                        localView8.setVisibility(View.GONE);
                    if (localTextView4 != null)
                        localTextView4.setVisibility(View.GONE);
                }
                View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
                View localView10 = this.trackInfoView.findViewById(R.id.description_line);
                TextView localTextView5 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (localView9 != null)
                        localView9.setVisibility(View.VISIBLE);
                    if (localView10 != null)
                        localView10.setVisibility(View.VISIBLE);
                    if (localTextView5 != null) {
                        localTextView5.setText(this.trackInfoDescription);
                        localTextView5.setVisibility(View.VISIBLE);
                        final ScrollView localScrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll happens after layout, once the content height is
                        // known; scrolling earlier would be limited by the old height.
                        if (localScrollView != null)
                            localScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    localScrollView.scrollTo(0, Audio229140.this.trackInfoScrollY);
                                }
                            });
                        // When the description text view exists, the method returns here;
                        // otherwise it continues past the description block to the outer return.
                        return;
                    }
                } else {
                    if (localView9 != null)
                        localView9.setVisibility(View.GONE);
                    if (localView10 != null)
                        localView10.setVisibility(View.GONE);
                    if (localTextView5 != null)
                        localTextView5.setVisibility(View.GONE);
                }
            }
            return;
        }
        if (paramInt == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams get stream metadata unless their URI matches the last recorded
                // failure, in which case the dialog opens at once with empty metadata.
                if (item.type.isLive()) {
                    if (isNewErrorHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MetadataTask localMetadataTask = new MetadataTask(new MetadataTask.MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata paramAnonymousTrackMetadata) {
                                Audio229140.this.showTrackInfo(item, paramAnonymousTrackMetadata);
                            }

                            @Override
                            public void onError(String paramAnonymousString, int paramAnonymousInt) {
                                // For error codes -3 and -1 the error string is stored, so a later
                                // request whose URI equals it skips the fetch. Both paths still
                                // open the info dialog through showTrackInfo.
                                if ((paramAnonymousInt == -3) || (paramAnonymousInt == -1)) {
                                    Audio229140.this.lastBadHtml = paramAnonymousString;
                                }
                                Audio229140.this.showTrackInfo(item, TrackMetadata.empty());
                            }
                        });
                        this.trackInfoTask = localMetadataTask;
                        localMetadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                // Shared by the asset and remote lookups. It closes the progress dialog, fills the
                // title and description from the item and artist, album and year from the result
                // (empty for a null result), clears the stream stats, and opens dialog 2.
                TrackInfoCallback local4 = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo paramAnonymousTrackInfo) {
                        Audio229140.this.removeDialog(3);
                        Audio229140.this.pendingTrackInfoItem = null;
                        Audio229140.this.trackInfoTitle = item.title;
                        if (paramAnonymousTrackInfo != null) {
                            Audio229140.this.trackInfoArtist = paramAnonymousTrackInfo.artist;
                            Audio229140.this.trackInfoAlbum = paramAnonymousTrackInfo.album;
                            Audio229140.this.trackInfoYear = paramAnonymousTrackInfo.year;
                        } else {
                            Audio229140.this.trackInfoArtist = "";
                            Audio229140.this.trackInfoAlbum = "";
                            Audio229140.this.trackInfoYear = "";
                        }
                        Audio229140.this.trackInfoShoutcast = "";
                        Audio229140.this.trackInfoDescription = item.description;
                        Audio229140.this.trackInfoScrollY = 0;
                        Audio229140.this.showingTrackInfo = true;
                        Audio229140.this.trackInfoTask = null;
                        Audio229140.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask localAssetInfoTask = new AssetInfoTask(local4);
                    this.trackInfoTask = localAssetInfoTask;
                    try {
                        String str = item.uri;
                        String localObject2 = this.playlist != null ? this.playlist.folder : null;
                        // Assets sit under the playlist folder: folder F and URI "a.mp3" give
                        // "F/a.mp3". With no playlist or an empty folder the URI is used alone.
                        String path = (localObject2 != null) && (!"".equals(localObject2)) ? localObject2 + "/" + str : str;
                        localAssetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio229140.this.removeDialog(3);
                                    Audio229140.this.pendingTrackInfoItem = null;
                                    Audio229140.this.trackInfoTask = null;
                                    Audio229140.this.trackInfoTitle = item.title;
                                    String s = "";
                                    Audio229140.this.trackInfoArtist = s;
                                    Audio229140.this.trackInfoAlbum = s;
                                    Audio229140.this.trackInfoYear = s;
                                    Audio229140.this.trackInfoShoutcast = s;
                                    Audio229140.this.trackInfoDescription = item.description;
                                    Audio229140.this.trackInfoScrollY = 0;
                                    Audio229140.this.showingTrackInfo = true;
                                    Audio229140.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item goes to the remote lookup, which receives its URI.
                RemoteInfoTask localRemoteInfoTask = new RemoteInfoTask(local4);
                this.trackInfoTask = localRemoteInfoTask;
                localRemoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is closed and a toast says the info could
            // not be fetched.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio229140.this.removeDialog(3);
                        Toast.makeText(Audio229140.this, R.string.unable_to_get_track_info, 1).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu paramMenu)
    {
        // Checks the repeat submenu entry that matches the stored mode; any mode other than
        // ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem localMenuItem1 = paramMenu.findItem(R.id.repeat_mode);
        if (localMenuItem1 != null) {
            SubMenu localSubMenu = localMenuItem1.getSubMenu();
            if (localSubMenu != null) {
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (localRepeatMode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem localMenuItem2 = localSubMenu.findItem(i);
                if (localMenuItem2 != null)
                    localMenuItem2.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(paramMenu);
    }

    /**
     * The request code is the menu type stored in startSaveWithPermission. When the grant is given
     * (0 is PERMISSION_GRANTED) the action runs for the pending row, with type 3 mapped to alarm
     * type 4. The pending values are cleared after every result, including denial and codes passed
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt) {
        switch (paramInt)
        {
            case 1:
                if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
                    setTrackAsSound(this.pendingTrackIndex, 1);
                break;
            case 2:
                if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
                    setTrackAsSound(this.pendingTrackIndex, 2);
                break;
            case 3:
                if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
                    setTrackAsSound(this.pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back from the stopped state, an expandable list is refreshed from the manager's last
     * status: after an expansion it is expanded again, and after a save it is loaded with the
     * one-day maximum age. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus localStatus = Audio229140_PlaylistManager.readStatus(this);
            if (localStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (localStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle paramBundle) {
        super.onRestoreInstanceState(paramBundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration-change recreation. The flag keeps onDestroy and
        // onUserLeaveHint from stopping playback.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle paramBundle) {
        super.onSaveInstanceState(paramBundle);

        // The pending item is saved only while a lookup runs; onCreate then treats its presence
        // like an open info dialog.
        if (this.pendingTrackInfoItem != null) {
            paramBundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        paramBundle.putString(LAST_BAD_METADATA_HTML_FILE_KEY, this.lastBadHtml);

        paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View localView = this.trackInfoView.findViewById(R.id.scrollview);
            if (localView != null) {
                // The scroll position is read from the live dialog, so the reopened dialog returns
                // to the same spot through onPrepareDialog.
                this.trackInfoScrollY = localView.getScrollY();
                paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
        paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
        paramBundle.putString("TrackInfoYear", this.trackInfoYear);
        paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
        paramBundle.putBoolean("StartProgressWhenActionReady", this.progressShowing);
        paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        paramBundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to SoundboardService with the START action and player type 1; flag 1 is
     * BIND_AUTO_CREATE, which creates the service if needed. The three receivers are registered
     * only when absent, so repeated onStart calls do not register them twice. onStop reverses each
     * step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStartRequested blocks a second bind while the first is still waiting for
        // onServiceConnected.
        if ((!this.serviceBound) && (!this.serviceStartRequested)) {
            this.serviceStartRequested = true;
            Intent localIntent4 = new Intent("com.brametia.scaryringtonestodays.soundboard.action.START", null, this, SoundboardService.class);
            localIntent4.putExtra("com.brametia.scaryringtonestodays.extra.PLAYER_TYPE", 1);
            bindService(localIntent4, this.audioConnection, 1);
        }
        if (this.audioReceiver == null) {
            IntentFilter localIntentFilter4 = new IntentFilter("com.brametia.scaryringtonestodays.broadcast.STATE_CHANGED");
            localIntentFilter4.addAction("com.brametia.scaryringtonestodays.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter4.addAction("com.brametia.scaryringtonestodays.broadcast.POSITION_CHANGED");
            localIntentFilter4.addAction("com.brametia.scaryringtonestodays.broadcast.TRACK_CHANGED");
            localIntentFilter4.addAction("com.brametia.scaryringtonestodays.broadcast.ERROR");
            // Every filter also requires the DEFAULT category, so the matching broadcasts must
            // carry it to be received.
            localIntentFilter4.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
                registerReceiver(this.audioReceiver, localIntentFilter4);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter localIntentFilter3 = new IntentFilter("com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET");
            localIntentFilter3.addAction("com.brametia.scaryringtonestodays.SetRingtoneService.ERROR");
            localIntentFilter3.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                registerReceiver(this.ringtoneReceiver, localIntentFilter3);
        }
        if (this.playlistReceiver == null) {
            IntentFilter localIntentFilter2 = new IntentFilter("com.brametia.scaryringtonestodays.Audio229140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter2.addAction("com.brametia.scaryringtonestodays.Audio229140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter2.addAction("com.brametia.scaryringtonestodays.Audio229140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter2.addAction("com.brametia.scaryringtonestodays.Audio229140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter2.addAction("com.brametia.scaryringtonestodays.Audio229140.PlaylistManager.broadcast.ERROR");
            localIntentFilter2.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                registerReceiver(this.playlistReceiver, localIntentFilter2);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved here unless the manager is already saving or expanding; that way
        // the current index and modes persist for onRestart and the next launch.
        if ((this.playlistExpandable) && (!Audio229140_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        if (this.cacheSyncTask != null)
        {
            // The cache sync is cancelled so the worker stops touching the cache service after the
            // activity leaves the screen.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound)
        {
            // Unbinding leaves the audioService reference set; onDestroy clears it later.
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.audioReceiver != null)
        {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped and looked up again on the next use.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
    {
        // A swatch color of -1 is ignored, and the previous toolbar color is kept.
        if (paramInt1 != -1)
            this.toolbarColor = paramInt1;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Leaving the app through a user action such as Home stops playback, unless the activity
        // is being retained across a recreation.
        if ((this.audioService != null) && (!this.retainingInstance) && (this.audioService.isPlaying()))
        {
            Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(localIntent);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}

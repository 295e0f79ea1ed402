/*
 * Runs queued LOAD, EXPAND and SAVE requests on the IntentService worker thread against one static
 * playlist, currentPlaylist, which other classes read and replace through the static getter and
 * setter. Each step writes a PlaylistStatus name to private shared preferences, so activities can
 * poll progress through readStatus and the isLoadingOrExpanding-style helpers even when no service
 * instance is running, and each outcome is sent as a broadcast carrying the filename, playlist ID
 * or status name. Expansion rebuilds the current playlist's tracks from four string-array
 * resources and can chain a save. ACTION_CANCEL skips the queue: onStartCommand sets the cancelled
 * flag, cancels any loader or expander and stops the service, and onDestroy also cancels
 * unfinished work.
 */
package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * Service that loads, expands and saves the static current playlist, which is available to other
 * classes in the application.
 * </p>
 * <p>
 * The status of the current operation is kept in shared preferences, and results are sent as
 * broadcasts.
 * </p>
 *
 */
public class Audio229113_PlaylistManager extends IntentService
{
    /**
     * Each action picks one branch of onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * and reaches onHandleIntent only as a no-op.
     */
    public static final String ACTION_LOAD = "com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast sent below also adds Intent.CATEGORY_DEFAULT, so receivers filter on the
     * action together with that category.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
    "com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
    "com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
    "com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = 
    "com.brametia.scaryringtonestodays.Audio229113.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries a PlaylistStatus name, which a receiver can turn back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file and key under which updateStatus stores the status name and readStatus
     * reads it back.
     */
    public static final String SHARED_PREFERENCES_NAME = "com.brametia.scaryringtonestodays.Audio229113.PlaylistManager";
    public static final String SHARED_STATUS = "STATUS";
    
    /**
     * Default maximum age for a LOAD intent without EXTRA_MAX_AGE_MILLISECS: 24 * 3600000L =
     * 86,400,000 ms.
     */
    private static final int    MAX_STALE_IN_HOURS = 24;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and cancel writes must be seen by the worker.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance and outlives the service; LOAD and EXPAND replace
     * it only on success.
     */
    private static Playlist currentPlaylist;
    
    public Audio229113_PlaylistManager()
    {
        super("Audio229113_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
        return Audio229113_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Returns the playlist only when the file opens, is fresh enough and reads without error;
     * otherwise null, with status NOT_FOUND, ERROR_LOADING or STALE, or left unchanged on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Note: loadPlaylist shouldn't be called by a non-worker thread
        Playlist loaded = null;
        // Kept in a field rather than a local so onStartCommand or onDestroy can mark it cancelled
        // from the main thread while open or read is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before open so the age is measured from the start of this call.
                long time = System.currentTimeMillis();
                loader.open(this, filename);
                // On cancel or failure null is returned. A cancel leaves the status as it was,
                // usually LOADING; a failure sets ERROR_LOADING.
                if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return loaded;
                long elapsed = time - loader.timestamp;
                // A maxAge of zero or less skips the check. With maxAge 86,400,000 and a stored
                // timestamp 90,000,000 ms before now, elapsed exceeds maxAge and the load ends
                // STALE; a timestamp later than now gives a negative elapsed and is stale too.
                if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge))
                {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Reading happens only after the age check, so a stale file is never read.
                loaded = loader.read(this);
                updateStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException, of which it is a subclass, so a missing file gets
                // NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }        
        return loaded;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper activity)
    {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_STATUS))
            readStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_STATUS, PlaylistStatus.UNKNOWN.name()));
        return readStatus;
    }
    
    /**
     * Lets other classes install the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio229113_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * <p>
     * Saves the specified playlist, which will usually be currentPlaylist, to a file having the 
     * specified filename.</p>
     * <p>
     * Broadcasts BROADCAST_PLAYLIST_SAVED on success, or BROADCAST_ERROR with status
     * PlaylistStatus.ERROR_SAVING on failure.
     * </p>
     * @param playlist the playlist to be saved.
     * @param filename the name of the file to which the playlist is to be saved.
     * @see PlaylistStatus
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename ends with ERROR_SAVING; the error broadcast
        // includes EXTRA_FILENAME only when filename is not null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null); 
            return;
        }
        
        // Set before writing so isSavingOrExpanding reports true and onDestroy leaves the loader
        // running during the save.
        updateStatus(PlaylistStatus.SAVING);  // broadcast nothing
        // Replacing the loader field means a cancel now reaches this saving loader rather than an
        // earlier one.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        
        try
        {
            loader.save(this, filename);
            // Status is updated before the broadcast so a receiver calling readStatus sees SAVED.
            updateStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the in-memory field, which broadcastError reads, and the persisted value; commit
     * writes synchronously, so a status read after a following broadcast already sees the new
     * value.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        SharedPreferences sharedPrefs = this.getSharedPreferences(SHARED_PREFERENCES_NAME, 
                Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(SHARED_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status field, so callers must call updateStatus first; for example, an
     * empty filename on LOAD sets ERROR_LOADING and this broadcast carries "ERROR_LOADING".
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * These helpers go through the persisted status, so they answer from any context without
     * binding to the service.
     */
    static boolean isExpanding(ContextWrapper activity)
    {
        return PlaylistStatus.EXPANDING == 
                Audio229113_PlaylistManager.readStatus(activity);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper activity)
    {
        PlaylistStatus readStatus = readStatus(activity);
        return PlaylistStatus.LOADING == readStatus || PlaylistStatus.EXPANDING == readStatus;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper activity)
    {
        PlaylistStatus readStatus = readStatus(activity);
        return PlaylistStatus.SAVING == readStatus || PlaylistStatus.EXPANDING == readStatus;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // Cancel an unfinished load unless a save is in progress, and any unfinished expansion.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // Set first so pollers see LOADING even if validation fails at once and overwrites it.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    MAX_STALE_IN_HOURS*3600000L);
            if (filename == null || "".equals(filename))
            {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Any of the three cancel signals discards the result, even a playlist already read,
            // and leaves currentPlaylist unchanged.
            if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            else if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on a successful, uncancelled load.
                    Audio229113_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING if it returned null without setting one.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            updateStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = Audio229113_PlaylistManager.getCurrentPlaylist();
            Playlist expanded = null;
            if (playlist != null)
            {
                final String playlistId = playlist.id;  // copied before expanding
                // A missing extra gives 0, which getStringArray rejects with
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the chained save; a null filename falls through to
                // the extra, and savePlaylist then ends with ERROR_SAVING.
                final boolean savePlaylistAferExpanding =
                        !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                // A cancel that arrived before expansion starts skips the resource reads entirely.
                if (cancelled)
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    final Resources resources = this.getResources();
                    if (resources != null)
                    {
                        // Stored in the field so onStartCommand or onDestroy can cancel it while
                        // expand runs.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null)
                        {
                            // Copy the current playlist's properties to the expander.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.folder = playlist.folder;
                            expander.source = playlist.source;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            // Only the folder, source and repeat and shuffle modes come from the
                            // old playlist; its tracks are rebuilt from the four resource arrays.
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation takes precedence over a built result, which is then discarded.
                if ((expander != null && expander.isCancelled()))
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null)
                {
                    updateStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Later LOAD, EXPAND or SAVE requests and other classes now see the
                        // expanded playlist.
                        Audio229113_PlaylistManager.currentPlaylist = expanded;  // replaces current playlist with new one
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread after the broadcast, moving the
                    // status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                    if (savePlaylistAferExpanding)
                        savePlaylist(expanded, filename);
                }
                else
                {
                    // Reached when no resources were available or the expander produced no
                    // playlist.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                // With no current playlist the error broadcast carries neither filename nor
                // playlist ID.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Set here as well as in savePlaylist so the status is SAVING from the start of the
            // request.
            updateStatus(PlaylistStatus.SAVING);  // broadcast nothing
            final Playlist playlist = Audio229113_PlaylistManager.getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }
    
    /**
     * <p>
     * Handles ACTION_CANCEL at once, rather than in the queue of onHandleIntent: marks the service
     * as cancelled, cancels any loader or expander and stops the service.
     * </p>
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                // Read by the LOAD and EXPAND branches on the worker thread.
                this.cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Ends the service, which leads to onDestroy and its own cancel of unfinished
                // work.
                this.stopSelf();
            }
        }
        // Every intent, including ACTION_CANCEL, is still handed to IntentService, which queues it
        // for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}

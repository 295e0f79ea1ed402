/*
 * Handles playlist load, expand and save requests in sequence on the IntentService worker thread,
 * picking the work by intent action and announcing each result by broadcast. The playlist in use
 * is kept in a static field visible to the whole process. LOAD and EXPAND set it before reporting
 * success, and EXPAND and SAVE use it as input, so they need a prior successful LOAD or EXPAND or
 * a setCurrentPlaylist call. Progress is recorded as a PlaylistStatus in a volatile field and in a
 * private preferences file read by the static query helpers. CANCEL is handled immediately on the
 * main thread, flagging the worker and the current loader and expander.
 */
package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads and manages playlists in a separate handler thread.
 */
public class Audio229142_PlaylistManager extends IntentService {

    /**
     * Holds the loader of the most recent load or save. It is volatile because the main thread
     * reads it in onStartCommand and onDestroy while the worker thread may swap it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Keeps the expander of the last EXPAND across later intents of this instance, so a LOAD also
     * reports a cancellation if that earlier expander was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirror of the last status passed to updateStatus. Error and PLAYLIST_NOT_LOADED broadcasts
     * send its name, and onDestroy uses it to detect a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets it, and nothing in this class clears it. From then on, every LOAD
     * or EXPAND handled by this service instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Visible to the whole process and to every instance of this service. LOAD and EXPAND put
     * their result here before broadcasting, and EXPAND and SAVE take their input from here.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist( Playlist pl ) { currentPlaylist = pl; }


    /** Load the playlist from the given file. Returns null if it is older than
     * maxAgeMillisecs (when that is positive), if loading fails or if the loader
     * stopped early.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {

        // A fresh loader per call, stored in the field so onStartCommand and onDestroy can reach
        // it while it works.
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;

        if ( loader != null ) {

            try {

                // Taken before open, so time spent opening is not counted in the age.
                long curTime = System.currentTimeMillis();
                loader.open( this, filename );

                // Don't continue if loading was cancelled!
                if ( loader.hasFailed() ) updateStatus( PlaylistStatus.ERROR_LOADING );
                // A failed open has just recorded ERROR_LOADING. A cancelled one keeps LOADING for
                // onHandleIntent to replace with CANCELLED_LOADING. If both hold, ERROR_LOADING is
                // still written before the return.
                if ( loader.isCancelled() || loader.hasFailed() ) return p;

                // Age of the stored playlist, taken from the timestamp the loader got in open. For
                // example, curTime 500,000,000 and timestamp 413,600,000 give 86,400,000, exactly
                // one day.
                long age = curTime - loader.timestamp;

                // A zero or negative maxAgeMillisecs skips the check. With 86,400,000, an age of
                // 86,400,001 is STALE and 86,400,000 is accepted. An age below zero, from a
                // timestamp after curTime, is also STALE.
                if ( maxAgeMillisecs > 0 ) {
                    if ( age < 0 || age > maxAgeMillisecs ) {
                        updateStatus( PlaylistStatus.STALE );
                        return null;
                    }
                }

                // Reached only after an open that neither failed nor expired. FRESH is recorded
                // once read returns without throwing.
                p = loader.read( this );

                updateStatus( PlaylistStatus.FRESH );

            } catch ( FileNotFoundException e ) {

                // Caught ahead of IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                updateStatus( PlaylistStatus.NOT_FOUND );

            } catch ( IOException e ) {

                e.printStackTrace();
                updateStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return p;
    }

    /**
     * Returns the status most recently persisted by updateStatus in any instance. UNKNOWN is
     * returned when the key is absent, and a stored name that matches no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus( ContextWrapper ctx ) {
        SharedPreferences pref = ctx.getSharedPreferences(
                "com.brametia.scaryringtonestodays.Audio229142.PlaylistManager", 0 );

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if ( pref != null && pref.contains( "STATUS" ) ) {
            String name = pref.getString( "STATUS",  PlaylistStatus.UNKNOWN.name() );
            status = PlaylistStatus.valueOf( name );
        }
        return status;
    }

    static boolean isExpanding( ContextWrapper ctx ) {
        return ( readStatus( ctx ) == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding( ContextWrapper ctx ) {
        PlaylistStatus status = readStatus( ctx );
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    /**
     * Based on the persisted status. For example, a stored SAVED gives false and a stored
     * EXPANDING gives true.
     */
    static boolean isSavingOrExpanding( ContextWrapper ctx ) {
        PlaylistStatus status = readStatus( ctx );
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    /**
     * The field is updated first because broadcastError reads it to name the outcome. commit is
     * synchronous, so readStatus sees the new value once this returns.
     */
    private void updateStatus( PlaylistStatus newStatus ) {
        this.status = newStatus;
        SharedPreferences pref = getSharedPreferences( "com.brametia.scaryringtonestodays.Audio229142.PlaylistManager", 0 );
        if ( pref != null ) {
            SharedPreferences.Editor editor = pref.edit();
            if ( editor != null ) {
                editor.putString( "STATUS", newStatus.name() );
                editor.commit();
            }
        }
    }

    /**
     * Records SAVING, writes p through a loader wrapping it, then broadcasts PLAYLIST_SAVED or
     * ERROR. A null playlist (for example SAVE with nothing loaded) or a null or empty filename
     * ends as ERROR_SAVING before any write.
     */
    private void savePlaylist( Playlist p, String outfilename ) {

        if ( p == null || outfilename == null || "".equals( outfilename ) ) {
            updateStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( outfilename, null );
            return;
        }

        // Recorded before the loader field is swapped, so onDestroy never sees the saving loader
        // without SAVING and does not cancel it.
        updateStatus( PlaylistStatus.SAVING );

        // Replaces the loader field, so it stops referring to the loader of the last load.
        loader = new Playlist.PlaylistLoader( p );
        if ( loader == null ) return;

        try {

            loader.save( this, outfilename );

            updateStatus( PlaylistStatus.SAVED );

            // Broadcast intent that playlist is saved
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( "com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            broadcastIntent.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", outfilename );
            sendBroadcast( broadcastIntent );


        } catch (IOException e) {
            e.printStackTrace();
            updateStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( outfilename, null );
        }
    }


    /**
     * Sends ERROR carrying the current status name, which is why callers set the status first, for
     * example ERROR_EXPANDING. FILENAME and PLAYLIST_ID extras are added only for non-null
     * arguments.
     */
    private void broadcastError( String filename, String playlistID ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( "com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.broadcast.ERROR" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name() );
        if ( filename != null ) {
            broadcastIntent.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename );
        }
        if ( playlistID != null ) {
            broadcastIntent.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlistID );
        }
        sendBroadcast( broadcastIntent );
    }

    public Audio229142_PlaylistManager() {
        // IntentService names its worker thread after this string.
        super( "Audio229142_PlaylistManager" );
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only cancel the loader if we are not in the middle of saving!
        if ( status != PlaylistStatus.SAVING ) {
            // The status test above matters because savePlaylist keeps its saving loader in this
            // same field.
            if ( loader != null && ( loader.isRunning() || loader.isPending() ) ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop an expansion that is still in progress
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the main thread for each start request before IntentService queues it, so a CANCEL
     * takes effect even while the worker thread is still on an earlier intent.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Handle cancel requests right away instead of queueing them for the worker thread.
        if ( intent != null ) {
            String action = intent.getAction();
            if ( "com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.action.CANCEL".equals( action ) ) {
                cancelled = true;
                // Cancel the loader so that a running load stops
                if ( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                // Stop any running expansion
                if ( expander != null ) expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent later treats it as a no-op.
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * Runs on the worker thread for one intent at a time and dispatches by action. Actions other
     * than LOAD, EXPAND, SAVE and CANCEL are ignored.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {

        if ( intent == null ) return;

        final String action = intent.getAction();
        if ( "com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.action.LOAD".equals(action) ) {

            // Recorded before the filename check, so isLoadingOrExpanding turns true as soon as
            // the intent is taken.
            updateStatus( PlaylistStatus.LOADING );

            String input_playlist_filename = intent.getStringExtra(
                    "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");
            // A MAX_AGE_MILLISECS extra of zero or below disables the age check in loadPlaylist.
            long cache_max_age = intent.getLongExtra(
                    "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L ); // 1 day by default
            if ( input_playlist_filename == null || "".equals( input_playlist_filename ) ) {
                updateStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( input_playlist_filename, null );
                return;
            }

            Playlist p = loadPlaylist( input_playlist_filename, cache_max_age );

            // Report a cancellation if the service, the loader or the expander was cancelled
            if ( cancelled ||
                    ( loader != null && loader.isCancelled() ) ||
                    ( expander != null && expander.isCancelled() ) ) {
                // Replaces whatever loadPlaylist recorded, even FRESH when the cancel came after
                // read finished. The loaded playlist is not published.
                updateStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( input_playlist_filename, null );
            }
            else {
                if ( p != null ) {

                    if ( p != null ) {
                        // Broadcast intent that playlist is loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist itself is kept in a static field rather than
                        // being sent as an extra of the broadcast.
                        Audio229142_PlaylistManager.setCurrentPlaylist( p );
                        broadcastIntent.putExtra("com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME",
                                input_playlist_filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null. The STATUS extra carries the status
                    // it left, for example STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( "com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcastIntent.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name() );
                    broadcastIntent.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", input_playlist_filename );
                    sendBroadcast( broadcastIntent );
                }
            }



        } else if ( "com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.action.EXPAND".equals(action) ) {

            // Builds a new playlist from four string-array resources named by the intent, taking
            // id, title, folder, source, shuffle and repeat mode from the current playlist. The
            // result becomes the current playlist.
            updateStatus( PlaylistStatus.EXPANDING );

            Playlist playlistToExpand = Audio229142_PlaylistManager.getCurrentPlaylist();

            String playlistID = null;
            Playlist expandedPlaylist = null;

            if ( playlistToExpand != null ) {

                playlistID = playlistToExpand.id;

                // Each resource ID is 0 when its extra is missing.
                int filesResID = intent.getIntExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID",
                        0);
                int titlesResID = intent.getIntExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                int descriptionsResID = intent.getIntExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                int trackTypesResID = intent.getIntExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);

                String outfilename = intent.getStringExtra(
                        "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");

                // A missing FILENAME extra is null, which is not equal to the empty string, so
                // save may still be true. savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals( outfilename ) &&
                        intent.getBooleanExtra(
                                "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false );


                // Don't expand if the service was cancelled
                if ( cancelled ) {
                    updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistToExpand.id );
                    // Returning here skips the result checks below, so exactly one
                    // CANCELLED_EXPANDING broadcast is sent and no expansion starts.
                    return;
                } else if ( playlistToExpand != null ) {

                    Resources res = getResources();

                    if ( res != null ) {

                        // Assigned to the field before the arrays are read, so a CANCEL or
                        // onDestroy can reach this expansion.
                        expander = new Playlist.PlaylistExpander( playlistToExpand.id, playlistToExpand.title );

                        if ( expander != null ) {

                            String[] playlistToLoadFiles = res.getStringArray( filesResID );
                            String[] playlistToLoadTitles = res.getStringArray( titlesResID );
                            String[] playlistToLoadDescriptions = res.getStringArray( descriptionsResID );
                            String[] playlistToLoadTrackTypes = res.getStringArray( trackTypesResID );

                            expander.folder = playlistToExpand.folder;
                            expander.source = playlistToExpand.source;
                            expander.shuffleMode = playlistToExpand.shuffleMode;
                            expander.repeatMode = playlistToExpand.repeatMode;

                            expandedPlaylist = expander.expand(
                                    playlistToLoadFiles, playlistToLoadTitles, playlistToLoadDescriptions, playlistToLoadTrackTypes )
                                    .build();

                        }
                    }
                }

                // Cancellation is tested before the result, so a cancelled expander counts as
                // cancelled even if build produced a playlist.
                if ( expander != null && expander.isCancelled() ) {
                    updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistID );
                } else {
                    if ( expandedPlaylist != null ) {
                        updateStatus( PlaylistStatus.EXPANDED );

                        if ( expandedPlaylist != null ) {
                            // Broadcast intent that playlist is expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( "com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Set before sending, so a receiver of PLAYLIST_EXPANDED can fetch the
                            // playlist with getCurrentPlaylist.
                            Audio229142_PlaylistManager.setCurrentPlaylist( expandedPlaylist );
                            broadcastIntent.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
                            sendBroadcast( broadcastIntent );
                        }
                        // The save follows the PLAYLIST_EXPANDED broadcast, so receivers get
                        // EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if ( save ) savePlaylist( expandedPlaylist, outfilename );

                    } else {
                        // Any null result without a cancelled expander ends as ERROR_EXPANDING,
                        // whatever the cancelled flag holds at this point.
                        updateStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError(null, playlistID );
                    }
                }
            } else {
                // There is nothing to expand, for example EXPAND before any successful LOAD, so
                // neither a filename nor an id is sent.
                updateStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
            }

        } else if ( "com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.action.SAVE".equals(action) ) {

            // savePlaylist either records SAVING again for valid input or replaces it with
            // ERROR_SAVING.
            updateStatus( PlaylistStatus.SAVING );

            Playlist playlistToSave = Audio229142_PlaylistManager.getCurrentPlaylist();

            String filename = intent.getStringExtra(
                    "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME");

            savePlaylist( playlistToSave, filename );

        } else if ( "com.brametia.scaryringtonestodays.Audio229142.PlaylistManager.action.CANCEL".equals(action) ) {

            // Cancellation is handled in onStartCommand.

        }
    }
}

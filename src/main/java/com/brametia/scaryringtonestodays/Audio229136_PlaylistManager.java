package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// ===================================================
// This IntentService manages & controls playlist data
// ===================================================
public class Audio229136_PlaylistManager extends IntentService
{
	// static data shared by PlaylistManager class objects
	
	private static Playlist currentPlaylist = null;
	
	
	// instance data
	
	private				volatile boolean							cancelled			= false;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private				volatile PlaylistStatus						status				= PlaylistStatus.UNKNOWN;
	
    private				volatile Playlist.PlaylistLoader			fileStore			= null;
    private				volatile Playlist.PlaylistExpander			expander			= null;
    
    
    // constructor
    
    public Audio229136_PlaylistManager()
    {
        super( "Audio229136_PlaylistManager" );
    }
    
    
    static Playlist getCurrentPlaylist()
    {
    	return( currentPlaylist );
    }
    
    
    private Playlist loadPlaylist( String filename, long maxAgeMillis )
    {
    	Playlist playlist = null;
    	
    	fileStore = new Playlist.PlaylistLoader();
    	
        if ( fileStore != null )
        {
        	try
    		{
        		// Try to load playlist from file
            	
            	// remember the time before loading so the playlist age can be checked
            	final long currentTime = System.currentTimeMillis();
        		// The clock is read before this call, so the time spent loading does not add to
        		// the playlist's age.
        		fileStore.open( this, filename );
        		
        		// if file store was cancelled or in error then we're finished
        		if ( ( fileStore.isCancelled() ) || ( fileStore.hasFailed() ) )
    			{
        			if ( fileStore.hasFailed() ) saveStatus( PlaylistStatus.ERROR_LOADING );
        			return( playlist );
    			}
        		
        		// check if stored playlist is stale
        		final long playlistAge = ( currentTime - fileStore.timestamp );
        		// A maxAgeMillis of zero or less turns off the age check. A negative age means the
        		// timestamp is later than now, and that is treated as stale too. With the default
        		// 86400000 ms (24 h), a playlist built 25 h ago is stale and one built 23 h ago is
        		// fresh.
        		if ( ( maxAgeMillis > 0L ) && ( ( playlistAge < 0 ) || ( playlistAge > maxAgeMillis ) ) )
        		{
                	saveStatus( PlaylistStatus.STALE );
                	
    	    		// flag to caller
    	    		return( null );
        		}
        		
        		// create playlist object from internal representation
        		playlist = fileStore.read( this );
        		saveStatus( PlaylistStatus.FRESH );
    		}
        	catch ( FileNotFoundException ex )
    		{
    			// do not print stack trace, this could easily be what's wanted
                saveStatus( PlaylistStatus.NOT_FOUND );
    		}
        	catch ( IOException ex )
    		{
    			ex.printStackTrace();
            	saveStatus( PlaylistStatus.ERROR_LOADING );
    		}
        }
        
        // flag to caller
        return( playlist );
   }
    
    /**
     * This is static so callers outside the service can ask about the state using only a context.
     * It returns UNKNOWN when no status has been saved yet.
     */
    static PlaylistStatus loadStatus( ContextWrapper context ) // NB: not instance method
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		// Each manager class uses its own preferences file, so the status of one manager never
		// hides the status of another.
		SharedPreferences preferences = context.getSharedPreferences( "com.brametia.scaryringtonestodays.Audio229136.PlaylistManager", Context.MODE_PRIVATE );
		if ( ( preferences != null ) && ( preferences.contains( "STATUS" ) ) )
		{
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return( status );
   }
    
    static void setCurrentPlaylist( Playlist playlist )
    {
    	currentPlaylist = playlist;
    }
    
    private void savePlaylist( Playlist playlist, String filename )
    {
    	// A null or empty filename, or a null playlist, skips the save. The method then records
    	// ERROR_SAVING and sends the error broadcast.
    	if ( ( playlist != null ) && ( filename != null ) && ( ! "".equals( filename ) ) )
    	{
	        // NB: keep saveStatus() call here so that state PlaylistStatus.SAVING can persist
        	saveStatus( PlaylistStatus.SAVING );
	        
        	fileStore = new Playlist.PlaylistLoader( playlist );
		   	if ( fileStore == null )
		   	{
		   		return;
		   	}
		   	try
    		{
		  		// write playlist to file
		   		fileStore.save( this, filename );
            	saveStatus( PlaylistStatus.SAVED );

            	// broadcast playlist saved intent
            	
    	        Intent broadcast = new Intent();
    	        broadcast.setAction( "com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.broadcast.PLAYLIST_SAVED" );
    	        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
    	        broadcast.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename );
    	        sendBroadcast( broadcast );
    	        
    	        return;
    		}
        	catch ( IOException ex )
    		{
    			ex.printStackTrace();
    		}
    	}
    	
    	saveStatus( PlaylistStatus.ERROR_SAVING );
    	
		// broadcast playlist not saved intent
		broadcastError( filename, null );
   }
    
    private void saveStatus( PlaylistStatus newStatus )
    {
    	// save so that instance methods can access
    	status = newStatus;
    	
    	// save so that static methods can access
        final SharedPreferences preferences = getSharedPreferences( "com.brametia.scaryringtonestodays.Audio229136.PlaylistManager", Context.MODE_PRIVATE );
        if ( preferences != null )
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null )
            {
            	editor.putString( "STATUS", newStatus.name() );
            	// commit() writes synchronously, so the static is...() queries, which read the
            	// preferences file, see the new status as soon as this method returns.
            	editor.commit();
            }
        }
    }
    
    private void broadcastError( String filename, String playlistId )
    {
        Intent broadcast = new Intent();
        broadcast.setAction( "com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.broadcast.ERROR" );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        // The STATUS extra is the most recently saved status, so every saveStatus call must come
        // before broadcastError for the right reason to be sent.
        broadcast.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name() );
        if ( filename != null )
        {
        	broadcast.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename );
        }
        if ( playlistId != null )
        {
        	broadcast.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        sendBroadcast( broadcast );
   }
    
    static boolean isExpanding( ContextWrapper context ) // NB: not instance method
    {
    	PlaylistStatus status = loadStatus( context );
    	boolean expanding = ( status == PlaylistStatus.EXPANDING );
    	
    	// flag to caller
    	return( expanding );
    }
    
    static boolean isLoadingOrExpanding( ContextWrapper context ) // NB: not instance method
    {
    	PlaylistStatus status = loadStatus( context );
    	boolean loadingOrExpanding = ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
    	
    	// flag to caller
    	return( loadingOrExpanding );
    }
    
    static boolean isSavingOrExpanding( ContextWrapper context ) // NB: not instance method
    {
    	PlaylistStatus status = loadStatus( context );
    	boolean savingOrExpanding = ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
    	
    	// flag to caller
    	return( savingOrExpanding );
    }
    
    
    // IntentService callback methods
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    /**
     * A save in progress is left to finish when the service stops, so a half-written file is
     * avoided. Loads and expansions are still cancelled here.
     */
    @Override
    public void onDestroy()
    {
    	// --------------------------------------------------------------
    	// ensure file and expand operations are stopped if service is stopped
    	// --------------------------------------------------------------
    	
    	if ( status != PlaylistStatus.SAVING )
    	{
	    	// Setting the state to CANCELLED is how the loader is asked to stop. The loader is
	    	// expected to check its state while it works.
	    	if ( fileStore != null )
	    	{
	    		// stop any file operation pending or in progress
				if ( ( fileStore.isRunning() ) || ( fileStore.isPending() ) )
	    		{
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	}
    	if ( expander != null )
    	{
    		// stop any expansion still in progress
			if ( ( expander.isPending() ) || ( expander.isRunning() ) )
    		{
				expander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent( Intent intent )
    {
    	if ( intent != null )
        {
            final String action = intent.getAction();
            
            if ( "com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.action.LOAD".equals( action ) )
            {
            	saveStatus( PlaylistStatus.LOADING );
            	
            	final String filename = intent.getStringExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME" );
            	// The default maximum age is 86400000 ms, which is 24 hours.
            	final long maxAgeMillis = intent.getLongExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                if ( ( filename == null ) || ( "".equals( filename ) ) )
                {
                	saveStatus( PlaylistStatus.ERROR_LOADING );
                	
            		// broadcast playlist not loaded intent
        			broadcastError( filename, null );
        			
                	return;
                }
                
                // load the playlist in this thread
                final Playlist playlist = loadPlaylist( filename, maxAgeMillis );
                
                // if cancelled or loading interrupted then report cancellation instead
                if ( ( cancelled ) || ( ( fileStore != null ) && ( fileStore.isCancelled() ) ) || ( ( expander != null ) && ( expander.isCancelled() ) ) )
                {
                	// A LOAD that was cancelled reports through the ERROR broadcast, not
                	// PLAYLIST_NOT_LOADED. It also counts as cancelled if an expander left over
                	// from an earlier EXPAND in this instance was cancelled.
                	saveStatus( PlaylistStatus.CANCELLED_LOADING );
                	
            		// broadcast playlist not loaded intent
        			broadcastError( filename, null );
                	
                	return;
                }
                
                // The STATUS extra carries the reason the load failed, such as STALE, NOT_FOUND or
                // ERROR_LOADING, because loadPlaylist records it before returning null.
                if ( playlist == null )
				{
		        	// broadcast playlist not loaded intent
                    Intent broadcast = new Intent();
                    broadcast.setAction( "com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcast.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.STATUS", status.name() );
                    broadcast.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename );
                    sendBroadcast( broadcast );
                    
                	return;
				}
                if ( playlist != null )
				{
					// set new current playlist
            		currentPlaylist = playlist;
            		
		        	// broadcast playlist loaded intent
            		Intent broadcast = new Intent();
            		broadcast.setAction( "com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
            		broadcast.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME", filename );
            		sendBroadcast( broadcast );
            		
					return;
				}
				
                return;
            }
            else if ( "com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.action.EXPAND".equals( action ) )
            {
            	Playlist playlist = null;
            	
            	// currentPlaylist is read only once so that a setCurrentPlaylist call from another
            	// thread cannot change the source partway through the expansion.
            	saveStatus( PlaylistStatus.EXPANDING );
            	
            	// work on a snapshot of the current playlist
            	final Playlist sourcePlaylist = currentPlaylist;
            	
            	// ensure a source playlist exists
                if ( sourcePlaylist == null )
				{
                	saveStatus( PlaylistStatus.ERROR_EXPANDING );
                	
            		// broadcast playlist not expanded intent
        			broadcastError( null, null );
        			
                	return;
				}
                
                // The id is kept separately so that the cancellation and error broadcasts below
                // can name the source playlist.
                final String playlistId = sourcePlaylist.id;
                
                // get the data required for new playlist
                final int filesId = intent.getIntExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILES_RES_ID", 0 );
                // Each of these resource ids defaults to 0 when the extra is missing.
                // getStringArray throws Resources.NotFoundException for an id that does not exist.
                final int titlesResId = intent.getIntExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.TITLES_RES_ID", 0 );
                final int descsResId = intent.getIntExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                final int trackTypesResId = intent.getIntExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                
                // get whether to save new expanded playlist to a file
            	String expandedFilename = intent.getStringExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME" );
                // "".equals(null) is false, so a missing filename still passes this test. In that
                // case savePlaylist rejects the null filename and reports ERROR_SAVING.
                final boolean saveToFile = ( ( ! "".equals( expandedFilename ) ) && ( intent.getBooleanExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) ) );
                
                // reality check - if cancelled before we start then don't even try to expand
                if ( cancelled )
                {
                	// Processing stops here, so the cancellation and result checks below are not
                	// reached.
                	saveStatus( PlaylistStatus.CANCELLED_EXPANDING );
                	
            		// broadcast playlist not expanded intent
        			broadcastError( null, sourcePlaylist.id );
                	return;
                }
                // expand the current playlist
                else if ( sourcePlaylist != null )
            	{
                	// get package resources
                    Resources res = getResources();
                    if ( res != null )
                    {
        	            // create expander object from the original playlist
                    	expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.title );
	                	if ( expander != null )
	                	{
	        	            // get string arrays from package resources
	        	            String[] files = res.getStringArray( filesId );
	        	            String[] titles = res.getStringArray( titlesResId );
	        	            String[] descs = res.getStringArray( descsResId );
	        	            String[] trackTypes = res.getStringArray( trackTypesResId );
	        	            
	                    	// now expand the playlist 
	        	            expander.folder = sourcePlaylist.folder;
	        	            expander.source = sourcePlaylist.source;
	        	    		expander.shuffleMode = sourcePlaylist.shuffleMode;
	        	    		expander.repeatMode = sourcePlaylist.repeatMode;
	        	            
	            	        // and build the expanded playlist
	                    	playlist = expander.expand( files, titles, descs, trackTypes ).build();
	                	}
                    }
            	}

	            // report cancellation if expanding was cancelled
	            if ( ( expander != null ) && ( expander.isCancelled() ) )
	            {
                	saveStatus( PlaylistStatus.CANCELLED_EXPANDING );
	            	
            		// broadcast playlist not expanded intent
        			broadcastError( null, playlistId );
        			
	            	return;
	            }
	            
	            // The new playlist becomes current and PLAYLIST_EXPANDED is sent before any save
	            // starts, so listeners learn of the expansion even if the later save fails.
	            if ( playlist != null )
				{
                	saveStatus( PlaylistStatus.EXPANDED );
                	
		        	// broadcast playlist expanded intent
	            	if ( playlist != null )
	            	{
	            		// set new current playlist
	            		currentPlaylist = playlist;
	            		
	                    Intent broadcast = new Intent();
	                    broadcast.setAction( "com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
	                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
	                    broadcast.putExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
	                    sendBroadcast( broadcast );
	            	}
	            	
	            	// now save expanded playlist to file if so required
	            	if ( saveToFile )
	            	{
	            		// The save runs on this same worker thread, so the next queued intent
	            		// waits until the file has been written.
	            		savePlaylist( playlist, expandedFilename );
	            	}
	            	
	            	return;
				}
                else
				{
                	saveStatus( PlaylistStatus.ERROR_EXPANDING );
                	
            		// broadcast playlist not expanded intent
        			broadcastError( null, playlistId );
        			
	            	return;
				}
            }
            else if ( "com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.action.SAVE".equals( action ) )
            {
            	// The status is set before savePlaylist runs so that isSavingOrExpanding already
            	// reports true while the filename is being checked.
            	saveStatus( PlaylistStatus.SAVING );
            	
            	final String filename = intent.getStringExtra( "com.brametia.scaryringtonestodays.PlaylistManager.extra.FILENAME" );
            	savePlaylist( currentPlaylist, filename );
            	
            	return;
            }
            else if ( "com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.action.CANCEL".equals( action ) )
            {
            	// see onStartCommand
            	
            	return;
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, while onHandleIntent
     * works through earlier intents on the worker thread. This is the only place where CANCEL can
     * reach work already in progress.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
    	// abort the playlist handling if cancelled
    	// if possible, cancel/don't begin any current/pending
    	// playlist file loading, expanding or saving actions;
    	// do NOT clear currentPlaylist in this method
    	if ( intent != null )
    	{
            if ( "com.brametia.scaryringtonestodays.Audio229136.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )
            {
            	// Once set, this stays true for the rest of this service instance, so any LOAD
            	// still queued reports CANCELLED_LOADING and any EXPAND still queued reports
            	// CANCELLED_EXPANDING.
            	cancelled = true;
            	if ( fileStore != null )
            	{
            		fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            	if ( expander != null )
            	{
            		expander.cancel();
            	}
            	// The CANCEL intent is still passed to super below, so it is queued and reaches
            	// onHandleIntent, which returns without doing anything.
            	stopSelf();
            }
    	}

    	return( super.onStartCommand( intent, flags, startId ) );
    }
}

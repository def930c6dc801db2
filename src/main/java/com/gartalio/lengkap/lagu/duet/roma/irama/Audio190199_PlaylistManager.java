/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. onHandleIntent dispatches on the intent action: load goes
 * through loadPlaylist, expand builds a new playlist from four resource string arrays using the
 * static currentPlaylist as its template, and save writes currentPlaylist through savePlaylist.
 * Each step records a PlaylistStatus through setStatus, which stores it both in a field and in
 * private shared preferences, so the static status helpers can read it from any ContextWrapper.
 * Cancel requests arrive in onStartCommand on the main thread and set flags that the worker thread
 * checks after each load or expand.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist load, expand
 * and save requests in a background thread.
 *
 */
public class Audio190199_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD_PLAYLIST = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.STATUS";
	/**
	 * Used when a load intent carries no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms. A
	 * value of zero or less passed in the extra turns the age check off entirely.
	 */
	public static final long DEF_MAX_AGE_MILLISECS = 86400000L; // 24 hrs
	private static final String PREFS_NAME = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio190199.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives any one service instance within the process. A successful load or
	 * expand replaces it, and expand and save read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Published before each load or save, so onStartCommand and onDestroy can mark a running store
	 * as cancelled from another thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value written to preferences by setStatus; broadcastError and the
	 * not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Audio190199_PlaylistManager()
    {
        super("Audio190199_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // A store in use for a save is left alone so the write can finish, while a load in
        // progress is marked cancelled. A pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING
         && playlistStore != null
         && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistStore.LoadMode.CANCELLED;
        }
        if (playlistExpander != null
         && (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Cancel must be handled here because onHandleIntent processes queued intents one at a time,
     * so a cancel would otherwise only be seen after the current work ends. The intent is still
     * passed on to super, which queues it, and onHandleIntent then ignores it.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
	    	final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (playlistStore != null) {
	    			playlistStore.state = Playlist.PlaylistStore.LoadMode.CANCELLED;
	    		}
	    		if (playlistExpander != null) {
	    			playlistExpander.cancel();
	    		}
	    		stopSelf();
	    	}
	    }
        return super.onStartCommand(intent, flags, startId);
	}
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
        		// Set before reading so isLoadingOrExpanding reports true for the whole read.
        		setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            			DEF_MAX_AGE_MILLISECS);
            	// A missing or empty filename skips loading and reports ERROR_LOADING.
            	if (filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	            	// Cancellation wins even if a playlist was read: it is discarded and an error
	            	// is broadcast with status CANCELLED_LOADING.
	            	if (cancelled
	            	 || (playlistStore != null && playlistStore.isCancelled())
	            	 || (playlistExpander != null && playlistExpander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
	            	else if (playlist != null) {
	            		// It will have set the error status if necessary
	            		if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the current playlist to this one
							Audio190199_PlaylistManager.currentPlaylist = playlist;
							// Put the filename in the broadcast
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
	            		}
	            	}
            		// Tell any listeners that the playlist load failed
	            	else {
						// loadPlaylist returned null, so the status it left (for example STALE,
						// NOT_FOUND or ERROR_LOADING) goes into the broadcast to let receivers
						// tell these cases apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
	            	}
            	}
            	else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Snapshot of the static field, so a setCurrentPlaylist call from elsewhere cannot
            	// change the template partway through expanding.
            	final Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist != null) {
	            	final String playlistId = sourcePlaylist.id;
	            	// A missing extra yields 0, which is not a valid resource id, so the matching
	            	// getStringArray call would throw Resources.NotFoundException.
	            	final int playlistFilesResId = intent.getIntExtra(
	            			EXTRA_FILES_RES_ID, 0);
	            	final int playlistTitlesResId = intent.getIntExtra(
	            			EXTRA_TITLES_RES_ID, 0);
	            	final int playlistDescriptionsResId = intent.getIntExtra(
	            			EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int playlistTrackTypesResId = intent.getIntExtra(
	            			EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String outputFilename = intent.getStringExtra(
	            			EXTRA_FILENAME);
	            	boolean saveAfterExpanding = false;
	            	// A null filename still passes this test; savePlaylist then rejects it and
	            	// reports ERROR_SAVING.
	            	if (!"".equals(outputFilename)) {
	            		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	}
	            	if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, sourcePlaylist.id);
	            	}
	            	else if (sourcePlaylist != null) {
	            		Resources resources = getResources();
	            		if (resources != null) {
		            		playlistExpander = new Playlist.PlaylistExpander(
		            				sourcePlaylist.id, sourcePlaylist.folder);
		            		if (playlistExpander != null) {
		            			final String[] audioFilenames = resources.getStringArray(
		            					playlistFilesResId);
		            			final String[] audioTitles = resources.getStringArray(
		            					playlistTitlesResId);
		            			final String[] audioDescriptions = resources.getStringArray(
		            					playlistDescriptionsResId);
		            			final String[] audioTrackTypeStrings = resources.getStringArray(
		            					playlistTrackTypesResId);
		            			// The expanded playlist inherits the source, shuffle mode, repeat
		            			// mode and owner class of the current playlist. expand consumes
		            			// the four parallel arrays and build produces the new Playlist.
		            			final Playlist.PlaylistExpander expander = playlistExpander;
		            			expander.source = sourcePlaylist.source;
		            			expander.shuffleMode = sourcePlaylist.shuffleMode;
		            			expander.repeatMode = sourcePlaylist.repeatMode;
		            			expander.ownerClassName = sourcePlaylist.ownerClassName;
		            			playlist = expander
		                        .expand(audioFilenames, audioTitles,
		                        		audioDescriptions, audioTrackTypeStrings)
		                        .build()
		                        ;
		            		}
	            		}
	            	}
	            	// A cancel that reached the expander during expand overrides any result it
	            	// produced.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
	            	else if (playlist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the current playlist to this one
							Audio190199_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
	            		}
	            		// Saving happens after the expanded broadcast, so receivers see EXPANDED
	            		// before SAVED or ERROR_SAVING, and the status then moves on to the save
	            		// outcome.
	            		if (saveAfterExpanding) {
	            			savePlaylist(playlist, outputFilename);
	            		}
	            	}
	            	else if (!cancelled) {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	}
            	else {
            		// With no current playlist there is no template to expand from.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist the last successful load or expand left, or reports
				// ERROR_SAVING if there is none.
				savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// The onStartCommand() method will have handled this
            }
        }
    }
    
    /**
     * Returns a playlist only when the file was read and is fresh; otherwise it returns null with
     * the reason left in status. Example: with maxAge 86,400,000 and a stored timestamp 90,000,000
     * ms ago, the age exceeds the limit, so the status becomes STALE and nothing is read. A
     * timestamp in the future gives a negative age, which is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
    	Playlist playlist = null;
    	final Playlist.PlaylistStore store = new Playlist.PlaylistStore();
    	// Assigned before load starts so a cancel arriving during the read can reach this store.
    	playlistStore = store;
    	if (store != null) {
    		try {
    			long fileUpdatedAtMilliSecs = 0L;
    			final long now = System.currentTimeMillis();
    			store.load(this, filename);
    			// Only check the age if reading was neither cancelled nor failed
    			if (!(store.isCancelled() || store.hasFailed())) {
	    			fileUpdatedAtMilliSecs = store.timestamp;
    				final long fileAgeMilliSecs = now - fileUpdatedAtMilliSecs;
	    			// See if the playlist file is stale, meaning
	    			// the timestamp has expired
					if (maxAgeMilliSecs > 0L
				     && (fileAgeMilliSecs < 0L
				         || fileAgeMilliSecs > maxAgeMilliSecs)) {
						// Playlist file is old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = store.readPlaylist(this);
	    				// We will presume that we succeeded
	    				setStatus(PlaylistStatus.FRESH);
					}
    			}
    			else if (store.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
	    return playlist;
    }
    
    /**
     * Reports SAVED plus a saved broadcast on success. An IOException, a null playlist or a
     * missing or empty filename each end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist != null
    	 && filename != null && !"".equals(filename)) {
    		boolean saved = false;
    		// SAVING is set before the store is published, so onDestroy sees SAVING and does not
    		// cancel the write.
    		setStatus(PlaylistStatus.SAVING);
    		final Playlist.PlaylistStore store = new Playlist.PlaylistStore(playlist);
        	playlistStore = store;
        	if (store != null) {
		    	try {
					store.save(this, filename);
					saved = true;
		    		setStatus(PlaylistStatus.SAVED);
					// Inform anyone that the playlist was saved
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
		    	}
				catch (IOException e) {
					e.printStackTrace();
				}
        	}
	    	if (!saved) {
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
	    	}
    	}
    	else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * commit writes synchronously, so another component calling getStatus right after this returns
     * reads the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
		final SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME,
    		Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Sends the current status field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio190199_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored yet. Stored values always come from setStatus
	 * writing status.name(), so valueOf can map them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME,
    		Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works without a reference
	 * to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
			 || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Combines SAVING with EXPANDING, since an expand may end by saving.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
			 || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
}

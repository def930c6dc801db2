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
 * Manages loading, saving, and expanding of playlists.  The work is done in the worker
 * thread of this {@link IntentService}, and the results are sent as broadcast intents.<p>
 * 
 * An intent started on this service may include, as extras in the intent: the filename of the
 * playlist to be loaded or saved; the maximum age, measured in milliseconds, of
 * a playlist file to be loaded; the IDs of the arrays of file names, titles, descriptions and
 * track types to be used in the expanded playlist; and whether the expanded playlist is to be
 * saved.  No extras are used by an intent to cancel loading or expanding of a playlist.<p>
 * 
 * This service uses {@link #status} to keep track of the status of loading, saving, or
 * expanding of playlists, and saves it in the shared preferences.
 */
public class Audio188967_PlaylistManager extends IntentService {
    
    /**
     * The current playlist, set when a playlist has been loaded or expanded.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Reads or writes the playlist file.
     */
    private volatile Playlist.PlaylistStore fileStore;
    
    /**
     * Expands the playlist.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Indicates whether loading or expanding of a playlist should be cancelled.
     * This is set to true by {@link #onStartCommand} and read by {@link #onHandleIntent}
     * 
     */
    private volatile boolean cancelled;
    
    /**
     * Status of the playlist manager.
     */
    private volatile PlaylistStatus status;
    
    /**
     * Creates a PlaylistManager object.
     */
    public Audio188967_PlaylistManager() {
        // The name passed to IntentService labels the worker thread that runs onHandleIntent.
        super("Audio188967_PlaylistManager");
        
        // This only sets the in-memory status. The shared preferences keep their last saved value
        // until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * The playlist is static, so every instance of the service and every caller sees the same one.
     * Only a successful load or expansion replaces it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Loads the specified playlist file.
     * 
     * @param filename In internal storage, the name of the playlist file to be loaded.
     * @param maxAgeMillis Maximum age, in milliseconds, of the playlist file to be loaded.  If
     *    this is zero or less, then there is no limit on age.
     *    
     * @return The playlist that was loaded, or null if no playlist was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistStore();
        /*
         * Attempt to read the playlist file.
         */
        if (fileStore != null) {
            try {
                // The time is taken before the read, so the time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                /*
                 * Check the age, if a maximum age is specified.
                 */
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long age = now - fileStore.timestamp;
                    // An age below zero means the file's timestamp is in the future, and that also
                    // counts as stale. With the default of one day (86400000 ms), a file written
                    // 25 hours ago has an age of 90000000 ms and is stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // A stale file yields a null playlist, so the caller broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                /*
                 * The playlist file doesn't exist.
                 */
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any IOException other than a missing file ends up here.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Reads the status of the playlist manager saved in the shared preferences.
     * 
     * @param context Context of the caller.
     * @return The saved status, or {@link PlaylistStatus#UNKNOWN} if none is saved.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Callers without a service instance read the status from here. The preferences name must
        // match the one used in setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sp = context.getSharedPreferences(
                "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager",
                Context.MODE_PRIVATE);
        
        // Without the contains check an absent key would still yield UNKNOWN. A stored name that
        // matches no constant makes valueOf throw IllegalArgumentException.
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Sets the current playlist that has been loaded.
     * 
     * @param pl Playlist that has been loaded.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    /** 
     * Saves a playlist to internal storage.
     * 
     * @param pl Playlist to be saved
     * @param filename In internal storage, the name of the file to be saved.
     */
    private void savePlaylist(Playlist pl, String filename) {
        /*
         * Write the playlist only if there is one and a filename to write it to.
         */
        if (pl != null && (filename != null && !"".equals(filename))) {
            // SAVING is set before the write. onDestroy checks for it and leaves fileStore running
            // while a save is under way.
            setStatus(PlaylistStatus.SAVING);

            // The store replaces fileStore, so onDestroy and onStartCommand act on the store that
            // is writing.
            fileStore = new Playlist.PlaylistStore(pl);
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                /*
                 * Broadcast playlist saved event.
                 */
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(
                        "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(
                        "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(playlistSavedIntent);
                
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            // A null playlist, a null filename or an empty filename all end as ERROR_SAVING with
            // an error broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        
    }
    /** 
     * Saves information about the status of the playlist manager.
     * 
     * @param playlistStatus Current status of the playlist manager.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // onDestroy and broadcastError read the in-memory copy.
        status = playlistStatus;
        
        /*
         * Save the current status in the preferences file, where it is read by readStatus().
         */
        SharedPreferences sp = getSharedPreferences(
                "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", playlistStatus.name());
                // commit writes synchronously, so once setStatus returns, readStatus in other
                // components sees the new value. This runs on the worker thread.
                spe.commit();
            }
        }
        
    }
    /**
     * Broadcasts an error with the current status and, if given, the filename and playlist ID.
     */
    private void broadcastError (String filename, String playlistId) {
        // The STATUS extra comes from the field, so setStatus must be called before this method.
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(
                "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.broadcast.ERROR");
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(
                "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null) {
            playlistErrorIntent.putExtra(
                    "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", filename);
        }                   
        
        if (playlistId != null) {
            playlistErrorIntent.putExtra(
                    "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        sendBroadcast(playlistErrorIntent);
    }
    
    /**
     * In the caller's context, checks whether playlist expansion is occurring.
     * 
     * @param context Context of the caller.
     * @return True if playlist expansion is occurring, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the saved status and does not need a running service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True while the saved status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus currentStatus = readStatus(context);
        
        return currentStatus == PlaylistStatus.LOADING ||
            currentStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True while the saved status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus currentStatus = readStatus(context);
        
        return currentStatus == PlaylistStatus.SAVING ||
            currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Performs necessary initialization of the PlaylistManager service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * If the playlist manager service is being destroyed, interrupt the loading or
     * expanding of the playlist if necessary.  Reading or writing of the playlist file is
     * not interrupted while a playlist is being saved.
     */
    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. Only a waiting or running load is cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null
                && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistStore.LoadMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // Cancellation is signalled before the base class shuts down the worker.
        super.onDestroy();
    }
    
    /**
     * Performs the requested loading or saving of a playlist, or playlist expansion.  The
     * application sends a broadcast intent when the work is done.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist=null;
        
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is saved first, even when the filename turns out to be missing.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                        "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, or 24 hours. Pass zero or less to accept
                // a file of any age.
                long maxAgeMillis = intent.getLongExtra(
                        "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // cancelled is never reset in this class. Once it is set, each later LOAD
                    // handled by this instance reports cancellation. A cancelled expander left
                    // from an earlier EXPAND also counts.
                    if (cancelled || (fileStore != null && fileStore.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    
                    } else {
                    
                        if (playlist != null) {
                            /*
                             * Broadcast playlist loaded event.
                             */
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(
                                        "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published before the broadcast, so receivers can
                                // fetch it with getCurrentPlaylist.
                                currentPlaylist=playlist;
                                playlistLoadedIntent.putExtra(
                                        "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(playlistLoadedIntent);
                            }
                            
                        } else {

                            /*
                             * Broadcast playlist not loaded (or stale)
                             * event.
                             */
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(
                                    "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The STATUS extra tells receivers why nothing was loaded, for example
                            // STALE or NOT_FOUND.
                            playlistNotLoadedIntent.putExtra(
                                    "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.STATUS",
                                    status.name());
                            playlistNotLoadedIntent.putExtra(
                                    "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                    
                } else {
                    
                    // A null or empty filename is treated as a load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
            } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean mustSaveAfterExpanding = false;
                String playlistId = null;
                String filename = null;
                // A local copy is taken, so a concurrent setCurrentPlaylist does not change the
                // source during the expansion.
                Playlist originalPlaylist = currentPlaylist;
                
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // The IDs default to 0, and all four are passed to getStringArray. An ID that
                    // is missing or does not name a string array makes it throw
                    // Resources.NotFoundException.
                    filesResId = intent.getIntExtra(
                             "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILES_RES_ID", 0);
                     titlesResId = intent.getIntExtra(
                             "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TITLES_RES_ID", 0);
                     descriptionsResId = intent.getIntExtra(
                             "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                     trackTypesResId = intent.getIntExtra(
                             "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                     filename = intent.getStringExtra(
                             "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME");
                     // A null filename passes this test. If the save flag is also set,
                     // savePlaylist then reports ERROR_SAVING.
                     mustSaveAfterExpanding = !"".equals(filename)
                         && intent.getBooleanExtra(
                             "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                             false);
                     
                    // A cancel received before the expansion starts skips building the expander.
                    if (cancelled) {
                        playlist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);

                    } else {
                        Resources res = null;

                        if (originalPlaylist != null && (res = getResources()) != null) {

                             // The expander is stored in the field before expand runs, so
                             // onStartCommand and onDestroy can cancel it from the main thread.
                             expander = new Playlist.PlaylistExpander(
                                     originalPlaylist.id, 
                                     originalPlaylist.folder);

                             if (expander != null) {
                                 String[] playlistFiles = res.getStringArray(filesResId);
                                 String[] playlistTitles = res.getStringArray(titlesResId);
                                 String[] playlistDescriptions = res.getStringArray(
                                         descriptionsResId);
                                 String[] playlistTrackTypes = res.getStringArray(trackTypesResId);

                                 // The expanded playlist keeps the header fields of the original.
                                 expander.source = originalPlaylist.source;

                                 expander.shuffleMode = originalPlaylist.shuffleMode;
                                 expander.repeatMode = originalPlaylist.repeatMode;
                                 expander.ownerClassName = originalPlaylist.ownerClassName;

                                 playlist = expander.expand(playlistFiles, playlistTitles,
                                         playlistDescriptions, playlistTrackTypes).build();
                            }
                         }
                    }

                     /*
                     * Report the result of the expansion.
                     */
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        /*
                         * Broadcast playlist expanded event.
                         */
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(
                                    "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers can fetch it.
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(
                                    "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs after the expanded broadcast and moves the status on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (mustSaveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    
                    }
                } else {
                    // An expansion needs a current playlist. Without one, no playlist ID is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME");
                
                // The playlist saved is whatever is current when this intent reaches the worker.
                savePlaylist(currentPlaylist, filename);
                
            } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                /*
                 * This case is handled in onStartCommand().
                 */
            }
        }
    }

    /**
     * On an intent to cancel, sets the cancellation flag read by {@link #onHandleIntent},
     * interrupts loading and expanding of the playlist, and stops the service.
     * 
     * @return Indicates the results of processing the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // onStartCommand runs on the main thread as soon as the intent arrives. onHandleIntent
            // would only see CANCEL after the running work finished.
            if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188967.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistStore.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any waiting or running load or
                // expansion.
                stopSelf();
            }
        }
        // CANCEL is also passed on and queued, and it does nothing when it reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time, and reports each outcome as a broadcast. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll it through readStatus and its helpers. The loaded or expanded playlist is
 * kept in a static field. EXPAND needs that field to be set already, and SAVE writes whatever it
 * holds. A CANCEL intent is acted on in onStartCommand on the main thread, which marks the live
 * store and expander cancelled so that the worker's checks after loading or expanding report a
 * cancelled result.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.gartalio.lengkap.lagu.duet.roma.irama.Playlist.PlaylistExpander;
import com.gartalio.lengkap.lagu.duet.roma.irama.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

// Asynchronous playlist loading, expanding and saving
public class Audio188971_PlaylistManager extends IntentService {

    public Audio188971_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio188971_PlaylistManager");
    }


    /**
     * Volatile because onStartCommand and onDestroy read or act on these fields from the main
     * thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load and save replaces store with a new instance, and each EXPAND replaces expander.
     * Keeping the live one here lets a cancel or onDestroy reach the work in progress.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so later intents handled by the same
     * service instance also see it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance. Only a successful LOAD or EXPAND writes it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }



    @Override
    public void onCreate () {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is left running while status is SAVING, so a save in progress is allowed to
        // finish. A pending or running load is marked cancelled. The expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
        	store.state = PlaylistStore.LoadMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
		
        super.onDestroy();
    } 

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
        	String action = intent.getAction();
    		// Cancelling happens here because onStartCommand runs at once on the main thread,
    		// while onHandleIntent would only see this intent after the current work finishes.
    		if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
                if (store != null) {
                	store.state = PlaylistStore.LoadMode.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                stopSelf(); // ask IntentService to stop itself
        	}
    	}
        // The super call still queues every intent, CANCEL included, for onHandleIntent, where
        // CANCEL falls into an empty branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	Playlist playlist;
    	if (intent != null) {
    		final String action = intent.getAction();
            if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.action.LOAD".equals(action)) {
            	// LOADING is stored before any work starts, so isLoadingOrExpanding returns true
            	// as soon as the intent is picked up.
            	setStatus(PlaylistStatus.LOADING);
            	// load playlist
            	final String fileName = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME");
            	// in milliseconds
            	long maxAgeMilliseconds = intent.getLongExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // default to 24 hours
            	// A null or empty file name goes straight to ERROR_LOADING without touching the
            	// store.
            	if (fileName != null && !"".equals(fileName)) { // must be non-empty String
                    // loadPlaylist leaves status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                    // at LOADING if the store was cancelled without failing. It returns a playlist
                    // only in the FRESH case.
                    playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                	// Success is reported only if no cancel arrived and neither worker was
                	// cancelled; otherwise it is treated as cancelled.
                	if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    	if (playlist != null) {
                    		// loading finished OK
                    		if (playlist != null) {
                    			Intent broadcast = new Intent();
                        		broadcast.setAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        		// The static playlist is set before sendBroadcast, so a receiver
                        		// that calls getCurrentPlaylist gets the new one.
                        		setCurrentPlaylist(playlist); // keep a reference to the loaded playlist
                        		broadcast.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", fileName);
                        		sendBroadcast(broadcast);
                    		}
                    	} else {
                    		//  playlist was not loaded (missing, too old or unreadable)
                    		Intent broadcast = new Intent();
                    		broadcast.setAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		// STATUS holds whatever loadPlaylist left: STALE, NOT_FOUND or
                    		// ERROR_LOADING.
                    		broadcast.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.STATUS", status.name());
                    		broadcast.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", fileName);
                    		sendBroadcast(broadcast);
                    	}
                	} else { // cancelled while loading
                		// This replaces whatever status loadPlaylist stored. The error broadcast
                		// carries the file name but no playlist id.
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(fileName, null);
                	}
            	} else { // file name is empty
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	// With a null name, the error broadcast has no FILENAME extra, because
                	// broadcastError skips null values.
                	broadcastError(fileName, null);
            	}
            } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // expand playlist
            	playlist = null;
            	String playlistId = null;
                // Expansion works on the playlist left by an earlier LOAD or EXPAND. Its id,
                // folder and playback settings seed the expander.
                Playlist builtinPlaylist = getCurrentPlaylist();
                if (builtinPlaylist != null) {
                    playlistId = builtinPlaylist.id;
                    // look for resource ids in the intent extras
                    int filesResId = intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null name passes this test because "".equals(null) is false. If
                    // SAVE_AFTER_EXPANDING is true, savePlaylist then rejects the null name and
                    // reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                    	saveAfterExpanding = intent.getBooleanExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    
                    // build playlist
                    if (cancelled) {
                    	// A cancel that arrived before expansion started is reported with the
                    	// current playlist's id, and nothing is built.
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, builtinPlaylist.id);
                    } else {
                    	if (builtinPlaylist != null) {
                    		Resources resources = getResources();
                    		if (resources != null) {
                    			// The new expander is stored in the field before expand() runs, so
                    			// a CANCEL or onDestroy during expansion can call cancel() on it.
                    			expander = new PlaylistExpander(builtinPlaylist.id, builtinPlaylist.folder);
                    			if (expander != null) {
                            		String[] urls = resources.getStringArray(filesResId);
                            		String[] titles = resources.getStringArray(titlesResId);
                            		String[] descriptions = resources.getStringArray(descriptionsResId);
                            		String[] trackTypes = resources.getStringArray(typesResId);
                            		  // id and folder are set in the constructor
                            		expander.shuffleMode = builtinPlaylist.shuffleMode;
                            		expander.repeatMode = builtinPlaylist.repeatMode;
                            		expander.source = builtinPlaylist.source;
                            		expander.ownerClassName = builtinPlaylist.ownerClassName;
                            		// The arrays are passed in the order files, titles,
                            		// descriptions, track types. build() then yields the Playlist
                            		// that is broadcast and stored.
                            		playlist = expander.expand(urls, titles, descriptions, trackTypes).build();
                    			}
                    		}
                    	}
                    }
                    
                    // An expander cancelled during expand() is reported as a cancelled
                    // expansion.
                    if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                        	// EXPANDED is committed before the broadcast, so a receiver that calls
                        	// readStatus no longer sees EXPANDING.
                        	setStatus(PlaylistStatus.EXPANDED);
                        	if (playlist != null) {
                        		Intent broadcast = new Intent();
                        		broadcast.setAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        		// As with LOAD, the static playlist is replaced before the
                        		// broadcast is sent.
                        		setCurrentPlaylist(playlist); // keep a reference to the expanded playlist
                        		broadcast.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        		sendBroadcast(broadcast);
                        	}
                        	// The save runs on the same worker thread after the EXPANDED
                        	// broadcast. It moves status through SAVING to SAVED or ERROR_SAVING.
                        	if (saveAfterExpanding) {
                        		savePlaylist(playlist, fileName);
                        	}
                        } else if (!cancelled) {
                        	// When nothing was built and the cancel flag is set, this branch sends
                        	// nothing further.
                        	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        	broadcastError(null, playlistId);
                        }
                    }
                } else {
                	// No current playlist exists, so playlistId is still null and the error
                	// broadcast has no PLAYLIST_ID.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.action.SAVE".equals(action)) {
            	// savePlaylist stores SAVING again itself. Setting it here first matters when the
            	// playlist or name is missing, because status then goes straight to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	// save current playlist
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME"));
            } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancelling is handled by onStartCommand()
            }
        }
    }
    
    /**
     * The age is measured from the moment before load() starts. Example: with the default maximum
     * age of 86,400,000 ms and a stored timestamp 90,000,000 ms earlier, loadAge exceeds the
     * limit, so status becomes STALE and null is returned. A timestamp in the future (negative
     * age) is also stale, and a maximum age of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // The store is assigned to the field before load() so that onStartCommand can mark it
        // cancelled mid-load.
        store = new PlaylistStore();
        if (store != null) {
            try {
                long now = System.currentTimeMillis();
                store.load(this, fileName);
                // A store that was cancelled without failing matches neither branch. Status stays
                // LOADING and null is returned, and the caller then sees store.isCancelled().
                if (!store.isCancelled() && !store.hasFailed()) {
                    long loadAge = now - store.timestamp;
                    if (maxAgeMilliseconds > 0 && (loadAge < 0 || loadAge > maxAgeMilliseconds)) { // file too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.readPlaylist(this);
                        // FRESH is stored only after readPlaylist returns, so an IOException
                        // thrown while reading ends in ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so it must be caught first
            	// to get NOT_FOUND.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * The field is set first for the broadcasts, then the value is persisted with commit(), which
     * writes synchronously. Readers of the preferences therefore see the new status before the
     * next step begins.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN if no status was ever stored. The stored string must be a PlaylistStatus name,
     * since valueOf throws IllegalArgumentException for any other value.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager", Context.MODE_PRIVATE);
        // The contains check keeps UNKNOWN for a file that never had a status written.
        if (prefs != null && prefs.contains("STATUS")) {
            loadStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return loadStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted value, not a live service. A status stays as last
        // written until the next setStatus, even after the service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus loadStatus = readStatus(context);
        return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus loadStatus = readStatus(context);
        return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A save succeeds only when store.save returns without an IOException. A null playlist or a
     * null or empty name skips straight to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // A new store wrapping the playlist replaces the field. While status is SAVING,
                // onDestroy does not cancel it.
                store = new PlaylistStore(playlist);
                if (store != null) {
                    try {
                        store.save(this, fileName);
                        success = true;
                        setStatus(PlaylistStatus.SAVED);
                        
                        Intent broadcast = new Intent();
                		broadcast.setAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.broadcast.PLAYLIST_SAVED");
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		broadcast.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", fileName);
                		sendBroadcast(broadcast);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    /**
     * STATUS is read from the field, so callers must call setStatus first, and every call site
     * does. FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188971.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcast.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
    }
}

/*
 * Runs playlist load, expand and save requests on a background worker and reports each outcome as
 * a broadcast with CATEGORY_DEFAULT. onHandleIntent takes one queued intent at a time, while
 * onStartCommand handles ACTION_CANCEL on the main thread so it can reach the store or expander
 * already in use. A successful load or expand puts its result in the static currentPlaylist, and
 * later SAVE and EXPAND requests work on it, so a LOAD or setCurrentPlaylist must come first.
 * Every step records a PlaylistStatus both in memory and in SharedPreferences, where the static
 * helpers read it back.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.gartalio.lengkap.lagu.duet.roma.irama.Playlist.PlaylistExpander;
import com.gartalio.lengkap.lagu.duet.roma.irama.Playlist.PlaylistStore;
import com.gartalio.lengkap.lagu.duet.roma.irama.Playlist.PlaylistStore.LoadMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio188970_PlaylistManager extends IntentService {
    
    /**
     * Also the name of the SharedPreferences file that setStatus writes and readStatus reads.
     */
    private static final String TAG = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Callers put these actions on intents that start the service; onHandleIntent dispatches on
     * them, and ACTION_CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.action.CANCEL";
    
    /**
     * Reply actions; every reply also carries CATEGORY_DEFAULT, and the failure replies carry the
     * status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188970.PlaylistManager.broadcast.ERROR";
    
    /**
     * Used both on incoming requests and on outgoing replies, for example EXTRA_FILENAME is read
     * from a LOAD request and echoed back in its reply.
     */
    private static final String EXTRA_FILENAME = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load, save or expand, so a cancel only reaches the most recent operation.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;
    /**
     * Kept in step with the stored preference by setStatus; broadcastError and the not-loaded
     * reply send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it is shared by every instance and outlives a stopped service for as long as the
     * process lives.
     */
    private static Playlist currentPlaylist;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio188970_PlaylistManager() {
        super("Audio188970_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The worker thread may be busy with the current job, so the cancel has to be applied
            // here: it flags the live store and expander, which the job checks when it returns.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes to super and is queued, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast omits the filename when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylistFromStore(filename, maxAge);
                    // A cancel seen from any of the three sources wins over the load result, so a
                    // playlist that did load is dropped and CANCELLED_LOADING is reported.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent intentReply = new Intent();
                                intentReply.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentReply.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful load, so a failed
                                // load keeps whatever was there before.
                                currentPlaylist = loadedPlaylist;
                                intentReply.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(intentReply);
                            }
                        } else {
                            Intent intentReply = new Intent();
                            intentReply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentReply.addCategory(Intent.CATEGORY_DEFAULT);
                            // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            intentReply.putExtra(EXTRA_STATUS, status.name());
                            intentReply.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intentReply);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared currentPlaylist; savePlaylist reports ERROR_SAVING when it is
                // null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Local copy, so a setCurrentPlaylist call during expansion does not change which
                // playlist is expanded.
                Playlist p = currentPlaylist;
                if (p != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = p.id;
                    // Missing extras default to 0, so each request must supply a real string-array
                    // resource id for all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename still passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING after the EXPANDED broadcast.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }
                    // A cancel that arrived before expansion started is reported here, and no
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if (p != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs; the copied source, shuffle, repeat and owner
                            // settings carry over into the built playlist.
                            expander = new PlaylistExpander(p.id, p.folder);
                            if (expander != null) {
                                String[]
                                    files = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId),
                                    descriptions = res.getStringArray(descriptionsResId),
                                    trackTypes = res.getStringArray(trackTypesResId);
                                expander.source = p.source;
                                expander.shuffleMode = p.shuffleMode;
                                expander.repeatMode = p.repeatMode;
                                expander.ownerClassName = p.ownerClassName;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns: a cancelled expander discards any result and
                    // reports CANCELLED_EXPANDING with the old playlist id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // On success the expanded playlist replaces currentPlaylist and EXPANDED
                        // is broadcast first, then any requested save sends its own SAVED or error
                        // reply.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent intentReply = new Intent();
                                intentReply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intentReply.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                intentReply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(intentReply);
                            }
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Nothing has been loaded or set yet, so the error carries neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only when the stored copy is fresh; otherwise it returns null with the
     * reason left in status. A cancelled load returns null and leaves status unchanged, and
     * onHandleIntent then reports the cancel.
     */
    private Playlist loadPlaylistFromStore(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading so that a cancel or onDestroy can mark this load as
        // cancelled.
        store = new PlaylistStore();
        if (store != null) {
            try {
                // Taken before load, so time spent loading does not count toward the age.
                long start = System.currentTimeMillis();
                store.load(Audio188970_PlaylistManager.this, filename);
                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long loadTime = store.timestamp;
                long age = start - loadTime;
                // With maxAge 86400000 and a timestamp 1000 ms before start, age is 1000 and the
                // playlist is fresh; a timestamp after start gives a negative age and counts as
                // stale, and maxAge 0 or less skips the age check.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = store.readPlaylist(Audio188970_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    // The playlist's stale.
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnf) {
                // Caught before IOException, which it extends, so that a missing file is reported
                // as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Writes p to filename through a new store, then broadcasts SAVED on success or an error reply
     * on an IOException or a null playlist or filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this store alone, so the save can finish.
            store = new PlaylistStore(p);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentReply = new Intent();
                    intentReply.setAction(BROADCAST_PLAYLIST_SAVED);
                    intentReply.addCategory(Intent.CATEGORY_DEFAULT);
                    intentReply.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intentReply);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Reads the current status, so callers must call setStatus before this; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentReply = new Intent();
        intentReply.setAction(BROADCAST_ERROR);
        intentReply.addCategory(Intent.CATEGORY_DEFAULT);
        intentReply.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentReply.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentReply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intentReply);
    }
    
    @Override
    public void onDestroy() {
        // Cancels a running or pending load or expansion when the service is destroyed, but spares
        // the store during a save.
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
            store.state = LoadMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Uses commit, which writes synchronously, so a readStatus from another component sees the new
     * value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Counts EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Counts EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE request works on, without
     * loading it first.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
}

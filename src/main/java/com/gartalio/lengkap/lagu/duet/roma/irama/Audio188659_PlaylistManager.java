/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. The playlist
 * is kept in a process-wide static slot, and each step's progress is written to a
 * SharedPreferences status entry that other components read through the static helpers. LOAD,
 * EXPAND and SAVE intents are handled one at a time in onHandleIntent, and each outcome goes out
 * as a broadcast carrying filename, playlist id or status extras. CANCEL is caught in
 * onStartCommand on the main thread, so it can flag the store or expander that the worker is using
 * at that moment. EXPAND and SAVE work on whatever currentPlaylist holds, so a successful LOAD or
 * a setCurrentPlaylist call must come first.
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

public class Audio188659_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance. It is replaced only by a successful load or
     * expansion, or by setCurrentPlaylist, and is read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    // Store used for the current load or save
    private volatile Playlist.PlaylistStore store;
    // Expander
    private volatile Playlist.PlaylistExpander expander;
    // Set once a cancel request has been received
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. Error and not-loaded broadcasts read
     * it, so a status must be set before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio188659_PlaylistManager() {
        super("Audio188659_PlaylistManager");
    }

    /**
     * Returns null until a load or expansion has succeeded or a playlist has been set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when it loaded and is fresh enough; otherwise it returns
     * null and the status explains why. A maxAge of zero or less turns off the age check. For
     * example, with maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds maxAge, so
     * the status becomes STALE and nothing is read. A timestamp in the future gives a negative age
     * and is also STALE. A cancelled load sets no status here; the caller checks for cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        store = new Playlist.PlaylistStore();

        if (store != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();

                store.load(this, filename);

                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = store.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status persisted by setStatus from the same preferences file, so any context can
     * query it without binding to the service. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context
                .getSharedPreferences(
                        "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Seeds the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio188659_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING without passing
     * through SAVING. A successful save returns early, after SAVED and the PLAYLIST_SAVED
     * broadcast. An IOException falls through to the error status and broadcast, which carry the
     * filename, possibly null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            store = new Playlist.PlaylistStore(playlist);

            if (store == null) {
                return;
            }

            try {
                store.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Notify receivers
                Intent intent = new Intent();
                intent.setAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a receiver that calls getStatus after a later broadcast
     * sees this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Update shared preferences with new status
        SharedPreferences preferences = getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the in-memory status, so every caller sets the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error together with the current status
        Intent intent = new Intent();
        intent.setAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A running or pending store is cancelled unless the status is SAVING, so a save in progress
     * is left to finish. A running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Tear-down working Store
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistStore.LoadMode.CANCELLED;
        }

        // Tear-down expander
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. The LOADING, EXPANDING or
     * SAVING status is set before any work starts, so the is* helpers report it while the work
     * runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load Playlist
            if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Parse data stored in the Intent; the maximum age defaults to one day
                String filename = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME");
                // The value is in milliseconds; 86400000 is 24 hours.
                long maxPlaylistAge = intent.getLongExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null &&  !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxPlaylistAge);

                    // A cancel can arrive through the service-wide flag, the store or the
                    // expander, and any one of them makes the load end as CANCELLED_LOADING, even
                    // if a playlist was read.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast result
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The slot is replaced only on success, so a failed load leaves
                                // the previous playlist in place.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else { // Could not load the Playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A missing or empty filename is reported as a load error; the FILENAME extra
                    // is omitted when the filename is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            // Expand Playlist
            } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Parse data stored in the Intent
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistID = playlist.id;
                    // Each id defaults to 0, which names no resource, so getStringArray throws
                    // Resources.NotFoundException unless all four array ids are supplied.
                    int tracksId = intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int tracksTypeId = intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check. If saving is requested with no
                    // filename, savePlaylist rejects it and reports ERROR_SAVING after the
                    // expansion has been broadcast.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    final Playlist expansion;

                    // A cancel that arrived before the expansion started is reported here. The
                    // later else-if on !cancelled keeps that same case from also being reported as
                    // an expansion error.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);

                        expansion = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(tracksId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(tracksTypeId);

                                // The source, shuffle and repeat modes and owner class are copied
                                // from the current playlist, so the built expansion keeps them.
                                Playlist.PlaylistExpander activeExpander = expander;
                                activeExpander.source = playlist.source;
                                activeExpander.shuffleMode = playlist.shuffleMode;
                                activeExpander.repeatMode = playlist.repeatMode;
                                activeExpander.ownerClassName = playlist.ownerClassName;

                                expansion = activeExpander
                                        .expand(files,
                                                titles,
                                                descriptions,
                                                trackTypes)
                                        .build();
                            } else {
                                expansion = null;
                            }
                        } else {
                            expansion = null;
                        }
                    } else {
                        expansion = null;
                    }

                    // Check if the thread was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                    } else if (expansion != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expansion != null) {
                            // Broadcast result
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expansion becomes the current playlist before the optional save,
                            // so PLAYLIST_EXPANDED is always sent before any PLAYLIST_SAVED or
                            // save error.
                            currentPlaylist = expansion;

                            broadcastIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.PLAYLIST_ID", expansion.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist if requested
                        if (save) {
                            savePlaylist(expansion, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            // Save Playlist
            } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                // Parse data stored in the Intent
                Playlist playlist = Audio188659_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            // Cancel requests are handled in onStartCommand
            } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    /**
     * Every start request passes through here on the main thread before IntentService queues it.
     * That lets CANCEL reach a store or expander the worker is already using. The cancelled flag
     * is never cleared, so any intents still queued for this instance also end as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistStore.LoadMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        // CANCEL intents are still passed on and queued, and they reach the empty CANCEL branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Background service that loads, expands and saves the one playlist held in the static
 * currentPlaylist, taking requests one at a time on the IntentService worker thread. A CANCEL
 * request is caught in onStartCommand on the main thread, so it can reach a loader or expander
 * that is still running. Every state change goes through setStatus into private shared
 * preferences, so the static getStatus and is... helpers can read progress from any context.
 * Results go out as default-category broadcasts. EXPAND and SAVE both work on whatever
 * currentPlaylist holds, so a LOAD or a setCurrentPlaylist call must come first.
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

public class Audio188969_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by callers of getCurrentPlaylist; the service replaces it only
   * after a load or expansion that was not cancelled and produced a playlist.
   */
  private static Playlist currentPlaylist = null;

  /**
   * These are volatile because the worker thread writes them while onStartCommand and onDestroy
   * read them on the main thread; storage holds the loader or saver that was created last.
   */
  private volatile Playlist.PlaylistStore storage = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Mirrors the last value passed to setStatus; broadcasts copy it into their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL request and not cleared anywhere in this class, so it lasts for the rest of
   * this service instance.
   */
  private volatile boolean cancelled = false;

  public Audio188969_PlaylistManager()
  {
    // The name is passed to IntentService, which uses it for its worker thread.
    super("Audio188969_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns null whenever the file is stale, missing, unreadable or cancelled, and leaves the
   * reason in status; it returns a playlist only on the FRESH path.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
  {
    storage = new Playlist.PlaylistStore();

    Playlist playlist = null;

    if (storage != null) {
      try {
        // The time is taken before the load, so the time the load itself takes does not count
        // toward the file's age.
        final long timeNow = System.currentTimeMillis();

        storage.load(this, filename);

        // If the loader was cancelled, no status is set here and null is returned. A read that
        // failed without an exception is ERROR_LOADING.
        if ((!storage.isCancelled()) && (!storage.hasFailed())) {
          // With the default maximum of 86400000 ms, a file saved 86400001 ms before timeNow is
          // STALE; a negative elapsed time means a timestamp later than now, and that file is also
          // treated as stale.
          final long elapsedTime = timeNow - storage.timestamp;

          // A non-positive maximum age disables the staleness check
          if ((maxAgeMilliseconds > 0) && ((elapsedTime < 0) || (elapsedTime > maxAgeMilliseconds))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = storage.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
          }
        } else if (storage.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return (playlist);
  }

  /**
   * Reads the persisted value, so it works while the service is not running; it is UNKNOWN if no
   * status was ever stored, and valueOf throws if the stored text is not a constant name.
   */
  static PlaylistStatus getStatus(final ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences prefs = context.getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return (status);
  }

  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
   * broadcast, and so does an IOException; after a successful save it broadcasts PLAYLIST_SAVED
   * with the filename and returns early.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);

      storage = new Playlist.PlaylistStore(playlist);

      if (storage == null) {
        return;
      }

      try {
        storage.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", filename);

        sendBroadcast(broadcastIntent);

        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so the new status is stored before the caller sends any broadcast
   * that reports it.
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;

    final SharedPreferences prefs = getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("STATUS", status.name());

        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the field, so every caller sets the specific error or cancel
   * status first.
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent broadcastIntent = new Intent();

    broadcastIntent.setAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.STATUS", status.name());

    if (filename != null) {
      broadcastIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", filename);
    }

    if (playlistId != null) {
      broadcastIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    sendBroadcast(broadcastIntent);
  }

  static boolean isExpanding(final ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);

    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);

    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A running or pending load is cancelled by marking its store CANCELLED; while status is
    // SAVING the store is left alone so the file write can finish.
    if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isRunning() || storage.isPending())) {
      storage.state = Playlist.PlaylistStore.LoadMode.CANCELLED;
    }

    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME");
        // The default maximum age is 86400000 ms, which is 24 hours.
        final long maxAgeMilliseconds = intent.getLongExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if ((filename != null) && !"".equals(filename)) {
          final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

          // Cancellation is checked before the result, so a cancelled request reports
          // CANCELLED_LOADING even if a playlist was read.
          if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(filename, null);
          } else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              final Intent broadcastIntent = new Intent();

              broadcastIntent.setAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The playlist is stored before the broadcast, so receivers that call
              // getCurrentPlaylist see the new one.
              currentPlaylist = loadedPlaylist;

              broadcastIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", filename);

              sendBroadcast(broadcastIntent);
            }
          } else {
            // The load failed without a cancel: the STATUS extra tells receivers whether it was
            // STALE, NOT_FOUND, ERROR_LOADING or FRESH with nothing read.
            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", filename);

            sendBroadcast(broadcastIntent);
          }
        } else {
          // A missing or empty filename is reported as a load error without touching storage.
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);
        }
      } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Taken once, so a setCurrentPlaylist call during expansion does not change which playlist
        // is expanded.
        final Playlist playlist = currentPlaylist;

        if (playlist != null) {
          final String playlistId = playlist.id;

          // Each resource id defaults to 0, so the caller has to supply all four for
          // getStringArray to find arrays.
          final int filesResId = intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME");
          // A null filename passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          Playlist expandedPlaylist = null;

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlist.id);
          } else if (playlist != null) {
            final Resources resources = this.getResources();

            if (resources != null) {
              // The expander gets the source playlist's id and folder, and the four fields copied
              // below carry its source, shuffle, repeat and owner into the built playlist.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                expander.source = playlist.source;
                expander.shuffleMode = playlist.shuffleMode;
                expander.repeatMode = playlist.repeatMode;
                expander.ownerClassName = playlist.ownerClassName;

                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // The id was captured before expansion, so a cancelled expansion still reports which
          // playlist it was working on.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            if (expandedPlaylist != null) {
              final Intent broadcastIntent = new Intent();

              broadcastIntent.setAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = expandedPlaylist;

              broadcastIntent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

              sendBroadcast(broadcastIntent);
            }

            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            broadcastError(null, playlistId);
          }
        } else {
          // There is no current playlist to expand, so neither a filename nor an id is sent.
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);
        }
      } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.action.SAVE".equals(action)) {
        // Setting SAVING before the save keeps onDestroy from cancelling the store during the
        // write.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(currentPlaylist, intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME"));
      } else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    if (intent != null) {
      final String action = intent.getAction();

      // The cancel is handled here because onHandleIntent would only see it after the current
      // request finished; the intent is still passed on to super and queued, and onHandleIntent
      // then does nothing with it.
      if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188969.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;

        if (storage != null) {
          storage.state = Playlist.PlaylistStore.LoadMode.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        this.stopSelf();
      }
    }

    return (super.onStartCommand(intent, flags, startId));
  }
}

/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService. Tracks come
 * either straight from resource arrays or from a playlist manager service, which loads or expands
 * them and answers with broadcasts. The activity keeps its own Playlist in the playlist field and
 * gives it to the service when the service's list is empty or is the same list, so most controls
 * first check isPlayingCurrentPlaylist. Service broadcasts update the seek bar, time labels, title
 * and play/pause buttons, while shuffle and repeat modes are stored in shared preferences and
 * copied into both playlists. Binding and receiver registration happen in onStart and are undone
 * in onStop.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio188659 extends AndromoActivity
		implements View.OnClickListener,
							PlaylistAdapter.TrackClickListener,
							PlaylistAdapter.TrackMenuListener {
	/**
	 * Name of the cache data file; the cache service is switched to it as soon as its binding
	 * connects.
	 */
	private static final String CACHE_FILENAME = "Audio188659_cache.dat";
	/**
	 * Prefix for the action strings of intents sent to the playlist manager service: LOAD, EXPAND
	 * and SAVE are appended to it.
	 */
	private static final String PLAYLIST_MANAGER_CLASSNAME = "com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager";

	/**
	 * Ids for showDialog and removeDialog; onCreateDialog builds each dialog once and
	 * onPrepareDialog fills or starts work for it each time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

    /**
     * Each request code stands for one sound type and is stored in pendingRequestCode;
     * requestStoragePermissionForSound and onRequestPermissionsResult map 1, 2 and 3 to the
     * ringtone, notification and alarm types of RingtoneManager.
     */
    private static final int PERMISSION_REQ_RINGTONE = 1;
    private static final int PERMISSION_REQ_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQ_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * Keys in the activity's private preferences: saveListPosition writes all three, and
     * refreshTrackList reads listIndex back to scroll the list.
     */
    private static final String KEY_TRACK_NUMBER = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle key that carries needRefreshAction across recreation.
     */
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String ACTIVITY_TYPE = "Audio";

	/**
	 * Worked value: "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private final static String KEY_ANALYTICS_EVENTNAME = ACTIVITY_TYPE.toLowerCase() + "_event";

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Set only from a vibrant swatch other than -1, and used as the music-controls background.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; it survives recreation and is compared with
	 * R.string.no_track to decide whether a stopped player clears the title.
	 */
	private String statusText;

	/**
	 * Set when the binding connects and cleared in onDestroy; it is null before the first
	 * connection, so each caller checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Filled by cacheServiceConnection; null until that binding connects.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Running cache reconciliation pass, if any; onStop cancels it.
	 */
	private CacheStateUpdateTask cacheStateTask;
	
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, saved on recreation and restored by a posted
	 * scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by setTrackInfo, saved and restored with the instance
	 * state, and each one shows its dialog section only when non-empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Track whose info lookup is in progress; choosing Track Info sets it before the progress
	 * dialog opens, and onPrepareDialog reads it to start the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Background lookup feeding the info dialog; cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup gave no metadata; isNewBadHtml stops that same uri
     * from being fetched again.
     */
    volatile String lastBadHtml;
	/**
	 * True when the resource track list must be expanded by the playlist manager; it picks the
	 * loading route in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the service and the playlist are ready, and
	 * the flag is then cleared.
	 */
	private boolean needsInitialTrackPlay;

	/**
	 * Raised while a non-configuration instance is being retained and lowered again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item of the options menu; null when the menu is not built yet or the action
	 * was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation asked for before refreshMenuItem existed, so
	 * onCreateOptionsMenu can start it.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh action at all.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog should be on screen; the dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The activity's own track list; after onServiceConnected it may be the very same object the
	 * service plays.
	 */
	private Playlist playlist;
	private CacheBinding cachedState;

	/**
	 * -1 means the app label id has not been looked up yet.
	 */
	int appLabelId = -1;

	/**
	 * A value of -1 marks no permission request in progress, for both pendingRequestCode and
	 * pendingItemPosition.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemPosition = -1;
	
	/**
	 * Views cached lazily by findViewById; onStop drops seekBar so it is looked up again after
	 * restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Replaced in onStart by the default play mode stored in podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused so that a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

	/**
	 * Tints for enabled and disabled controls; applyThemeColors replaces both with theme-based
	 * colors.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	
	/**
	 * serviceStarting is raised before bindService so onStart does not bind twice while a
	 * connection is pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	
	/**
	 * Flags that decide which context-menu entries are offered and acted on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Visibility the blink runnable will apply next; each tick flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so the runnables posted to it run on the thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Screen rotation read in onCreate; -1 means no display was available.
	 */
	private int lastRotationValue = -1;

    /**
     * Connection to the audio service; on connect it refreshes the controls and reconciles the two
     * playlists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		    public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
	            // The binder carries a reference to the running service, and get() yields the
	            // service object itself.
	            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
					
				serviceBound = true;

				refreshPlayerControls();

				// The current-time label blinks while the player is stopped or playing, so a
				// paused service stops the blink.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
			        if (blinkTimer != null) {
						blinkTimer.stop();
					}
				}

	            // An empty service list receives ours without auto-play; an equal list is adopted
	            // so both sides share one object, current index and playback state; any other list
	            // is left alone so it keeps playing.
	            if (playlist != null && audioService != null) {
		            Playlist servicePlaylist = audioService.getPlaylist();

		            if (servicePlaylist == null || servicePlaylist.size() == 0) {
			            audioService.setPlaylist(playlist);
			            audioService.startIndex = 0;
			            audioService.setAutoPlay(false);
		            }
		            else if (playlist.isSamePlaylist(servicePlaylist)) {
			            playlist = servicePlaylist;
			            audioService.startIndex = 0;
			            audioService.setAutoPlay(false);

			            // The adapter must point at the adopted object too, or rows would show the
			            // old list's current track.
			            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			            if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
			            }
		            }

					// Deferred play request: playlist and service are both known here, so it can
					// finally run.
					if (needsInitialTrackPlay) {
						playTrackAt(0);
						needsInitialTrackPlay = false;
					}
	            }

				// Both indicators read the stored modes, so they are repainted even when the
				// playlists were not touched.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
	        }

	        public final void onServiceDisconnected(ComponentName name) {
				// Only the flag changes; audioService keeps its reference until onDestroy.
				serviceBound = false;
	        }
	    };

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// The cache binder carries the service the same way as the audio binder.
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheServiceBound = true;

			// The cache service works on the file named by CACHE_FILENAME from here on.
			cacheService.switchCache(CACHE_FILENAME);
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;

			// Cached state belongs to the disconnected service, so it is dropped.
			cachedState = null;
		}
	};

	/**
	 * Background pass that checks the cache service's record for each playlist item against the
	 * files on disk and the player state, and returns a Boolean saying whether any record changed.
	 * The activity field must be set before execute; onPostExecute redraws the list only when a
	 * change was made.
	 */
	final class CacheStateUpdateTask extends AsyncTask {
		Audio188659 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean serviceStateChanged;

			// Without a playlist or a bound cache service there is nothing to compare, and the
			// result is false.
			if (activity.playlist != null && activity.cacheService != null) {
                // autoDelete comes from isCacheEnabled: a cached file only counts while caching is
                // on.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean queueCacheItems = CacheSettings.isQueueEnabled();

                if (activity.audioService != null) {
                    // playing is true only while the service plays this list; otherwise
                    // currentItem is the empty item, so no row matches as current.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	                AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					serviceStateChanged = false;
					// isCancelled is checked for each item so that a cancel in onStop ends the
					// loop early.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);

	                        if (activity.cacheService.containsItem(path)) {
	                            CacheItem cacheItem = activity.cacheService.getItem(path);
	                            // The cached flag is cleared unless caching is on and the file
	                            // still exists; for example, with caching on and the file deleted,
	                            // the flag is reset and serviceStateChanged becomes true.
	                            if (cacheItem.cached && !(autoDelete && activity.isCachedFileAvailable(path))) {
	                                activity.cacheService.setItemCached(path, false);
	                                serviceStateChanged = true;
	                            }

	                            CacheItem.CacheState cacheState = cacheItem.state;
	                            // With queueing on, queued items are sent for download again, but
	                            // only when they can be cached and are not live streams.
	                            if (queueCacheItems && cacheState == CacheItem.CacheState.QUEUED) {
	                                if (item.isCacheable() && !item.trackType.isLive()) {
	                                    activity.cacheService.downloadFile(item.uri, false, false);
	                                }
	                            } else if ((cacheState == CacheItem.CacheState.PLAYING
	                                    || cacheState == CacheItem.CacheState.STREAMING)
	                                    && (!playing || !currentTrack)) {
	                                // A row still marked playing or streaming that is no longer
	                                // the service's current track of this list is set to STOPPED.
	                                activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
	                                serviceStateChanged = true;
	                            }
	                        }

							// The current track mirrors the player: STREAMING or PLAYING while it
							// plays, PAUSED while paused, and each of these writes counts as a
							// change.
							if (playing && currentTrack) {
								if (activity.audioService.isPlaying()) {
	                                if (activity.audioService.isStreaming()) {
	                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
	                                    serviceStateChanged = true;
	                                }
	                                else {
	                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
	                                    serviceStateChanged = true;
	                                }
	                            }
								else if (activity.audioService.isPaused()) {
	                                activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
	                                serviceStateChanged = true;
	                            }
							}
						}
					}
                }
                else {
					// With no audio service, only the cached flag is checked, because there is no
					// playback state to copy.
					int n = activity.playlist.size();
					serviceStateChanged = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (activity.cacheService.containsItem(path)
									&& activity.cacheService.getItem(path).cached
									&& !(autoDelete && activity.isCachedFileAvailable(path))) {
								activity.cacheService.setItemCached(path, false);
								serviceStateChanged = true;
							}
						}
					}
                }
			}
			else {
				serviceStateChanged = false;
			}
			
			// Returned boxed; onPostExecute unboxes it.
			return serviceStateChanged;
		}

		@Override
		protected final void onCancelled() {
        }

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled pass or one with no changes leaves the list untouched.
			boolean serviceStateChanged = ((Boolean)result).booleanValue();
			if (!isCancelled() && serviceStateChanged) {
		        if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
		        }
			}
		}
	}

	/**
	 * Each tick of the timer toggles the current-time label between visible and invisible; the
	 * receiver starts it on Stopped, Preparing and Playing and stops it on Paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
                if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
                }

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the share text. For example, title "Song", artist "A" and year "1990" give "Song (A,
	 * 1990)" inside R.string.listening_to, with the path after a space when showsPath is true.
	 * Without a title only the path is used, and with neither, or a null item, the text is empty.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackInfoString = "";
		
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				trackInfoString = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses appear only if at least one of artist, album or year is set;
				// with only an album "B" and title "Song" the text is "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					trackInfoString += " (";

					if (hasArtist) {
						trackInfoString += artist;

						if (hasAlbum) {
							trackInfoString += ", " + album;
						}
						
						if (hasYear) {
							trackInfoString += ", " + year;
						}
					}
					else if (hasAlbum) {
						trackInfoString += album;

						if (hasYear) {
							trackInfoString += ", " + year;
						}
					}
					else if (hasYear) {
						trackInfoString += year;
					}
					
					trackInfoString += ")";
				}

				// The uri is appended only after a title, and only for items that have a display
				// URL.
				if (item.hasDisplayUrl()) {
					if (trackInfoString.length() > 0) {
						trackInfoString += " ";
					}
					
					trackInfoString += item.uri;
				}
			}
			else {
				// Without a title the uri alone is used, and an empty or null uri gives empty
				// text.
				String path = item.uri;
				trackInfoString = path != null && path.length() > 0 ? item.uri : "";
			}
		}

		return trackInfoString.length() > 0 ? getString(R.string.listening_to, trackInfoString) : "";
	}

	/**
	 * position is the track picked in the context menu, and setItemAsSound receives
	 * it as its position argument. Both values are parked in fields first so the dialog and
	 * permission callbacks can resume with them.
	 */
	private void requestStoragePermissionForSound(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingItemPosition = position;

		// Without the storage permission there are two routes: a rationale dialog first, or a
		// direct system request; either way the action resumes later from the stored fields.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field, which still
                                        // holds the value stored when this method began.
                                        ActivityCompat.requestPermissions(Audio188659.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining forgets the pending request so that a later
                                        // permission result cannot act on a stale position.
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            }
            else {
            	// The outcome arrives in onRequestPermissionsResult, which reads
            	// pendingItemPosition to find the track.
            	ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
		}
		else {
			// Permission already held: the stored code, which equals requestCode here, picks the
			// sound type, and the sound is set at once.
			switch (pendingRequestCode) {
				case PERMISSION_REQ_RINGTONE:
					setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQ_NOTIFICATION_SOUND:
					setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQ_ALARM_SOUND:
					setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			// The request is finished, so both fields return to -1.
			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file; maxAgeMS travels as the maximum
	 * age extra, and callers pass 0 or one day (24 × 60 × 60 × 1000 = 86,400,000 ms). The reply
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMS) {
		Intent intent = new Intent(PLAYLIST_MANAGER_CLASSNAME + ".action.LOAD", null,
				Audio188659.this, Audio188659_PlaylistManager.class);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME",
				"Audio188659_playlist.json");
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMS);
		startService(intent);
	}

	/**
	 * Fills the info-dialog strings from the item and optional stream metadata; null or the shared
	 * empty metadata, compared by identity, leaves only the title. Artist, album and year are
	 * cleared on every call, so their sections stay hidden.
	 */
	private void setTrackInfo(AudioItem trackItem, TrackMetadata trackMetaData) {
		if (trackMetaData == null || trackMetaData == TrackMetadata.empty()) {
			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		}
		else {
			String ln = System.getProperty("line.separator");

			if (trackMetaData.getStreamTitle().length() > 0) {
				// With a stream title the title text becomes the track title, a blank line, then
				// the stream title.
				trackInfoTitle = trackItem.title + ln + ln + trackMetaData.getStreamTitle();
			}
			else {
				trackInfoTitle = trackItem.title;
			}
			
			// A non-zero online value reads as online. Each value gets its own line.
			trackInfoShoutcast = (trackMetaData.online != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + ln
					+ getString(R.string.metadata_current_listeners, trackMetaData.currentListeners,
					trackMetaData.uniqueListeners) + ln
					+ getString(R.string.metadata_peak_listeners, trackMetaData.peakListeners) + ln
					+ getString(R.string.metadata_max_listeners, trackMetaData.maxListeners) + ln
					+ getString(R.string.metadata_bitrate, trackMetaData.bitrate);
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Ends the lookup state at once, then posts the dialog work: the progress dialog goes away
	 * before the info strings are set and the info dialog opens.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackMetadata trackMetaData) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					
					setTrackInfo(trackItem, trackMetaData);
					
					// A fresh info dialog always starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// A stream whose lookup gave no status is not fetched again.
					if (trackItem.trackType.isLive() && (trackMetaData == null || trackMetaData == TrackMetadata.empty())) {
						lastBadHtml = trackItem.uri;
					}
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// SHUFFLE changes only the tint and keeps the current icon; every other mode resets
			// the icon and uses the inactive tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
		            shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		            break;
				case SHUFFLE:
		            shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		            break;
				default:
		            shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		            break;
			}
		}
	}

	/**
	 * Sets the shuffle mode on the local list and on the service's list, shuffling each when
	 * turning shuffle on, then repaints the indicator and stores the mode name under PLAYLIST_MODE
	 * for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastTextOrNull) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
	            playlist.shuffle();
			}
		}
        
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            // The service list is shuffled only if its order differs from the local list; when
            // there is no local list it is always shuffled.
            servicePlaylist.shuffleMode = shuffleMode;
			// Shuffle the service playlist too, unless it is already equivalent to the local one
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
        }
        
        updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode sees the new value right away.
				editor.commit();
			}
		}

		// Menu callers pass null to change the mode without a toast.
		if (toastTextOrNull != null && toastTextOrNull.length() > 0) {
			showToast(toastTextOrNull);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			// ONE_TRACK is the only mode with its own icon; ALL_TRACKS keeps the plain repeat icon
			// and is told apart from OFF by the active tint alone.
			switch (repeatMode) {
				case OFF:
		            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
		            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
				case ALL_TRACKS:
		            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		            repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
				default:
		            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		            break;
			}
		}
	}

	/**
	 * Same pattern as setShuffleMode: service first, then the local list, indicator, and the
	 * REPEAT_MODE preference that getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastTextOrNull) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
        }

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastTextOrNull != null && toastTextOrNull.length() > 0) {
			showToast(toastTextOrNull);
		}
	}

	/**
	 * One listener handles both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
		// A playing service counts only when it plays this list; otherwise the play button stays
		// visible. Exactly one of play and pause is visible after this.
		playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and the file it maps to
	 * exists on disk.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}
	
	private boolean isNewBadHtml(String uri) {
		// A null uri gives false, so nothing is fetched for it.
		return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio188659.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

	/**
	 * Stores the request, then offers the system write-settings screen for this package; the
	 * result returns to onActivityResult under REQ_WRITE_SETTINGS, which continues with the
	 * storage step.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingItemPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
				    public final void onClick(DialogInterface dialog, int which) {
				    	switch (which) {
				            case DialogInterface.BUTTON_POSITIVE:
					            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					            intent.setData(Uri.parse("package:com.gartalio.lengkap.lagu.duet.roma.irama"));
									startActivityForResult(intent, REQ_WRITE_SETTINGS);
				                break;

				            case DialogInterface.BUTTON_NEGATIVE:
				            default:
					            pendingRequestCode = -1;
									pendingItemPosition = -1;
				                break;
				    	}
				    }
				}, 
				new DialogInterface.OnCancelListener() {
				    public final void onCancel(DialogInterface dialogInterface) {
				        pendingRequestCode = -1;
						pendingItemPosition = -1;
				    }
				});
	}

	/**
	 * Hands targetPlaylist to the service while keeping the service's current track. When the
	 * service plays another list entirely, it returns without changing anything; when it plays the
	 * same list under another object, the current index is found in the target and the playback
	 * state is copied.
	 */
	private void syncPlaylist(Playlist targetPlaylist) {
		if (audioService != null && targetPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
                Playlist.clearMatchCache();

				// If the service already holds our own playlist field, no index matching is
				// needed.
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(targetPlaylist)) {
						return;
					}

					// Find the index for the currently playing track
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item there is the current item;
					// otherwise the current item is searched in the target by item, then by uri.
					// If the service reports index 3 but a different track now sits at 3, the
					// search decides.
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = targetPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = targetPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					// A failed search leaves -1, which is not a valid index, so the target keeps
					// its own current index.
					if (targetPlaylist.isValidIndex(trackIndex)) {
						targetPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Copy the paused/playing state of the service
				targetPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached also when the service had no list, so the target is handed over unchanged.
			audioService.setPlaylist(targetPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Checks, in order, mounted external storage, a valid playlist position, not a live stream
	 * and, for ringtones, phone hardware, then asks SetRingtoneService to apply the track; each
	 * failed check shows its own toast.
	 */
	private void setItemAsSound(int position, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
                AudioItem selectedTrack = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			    if (selectedTrack != null) {
                    boolean live = selectedTrack.trackType.isLive();
                    if (live) {
						Toast.makeText(Audio188659.this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set as ringtone if there's no phone capability
                        Toast.makeText(Audio188659.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, its playlist folder and the RingtoneManager type travel as
                        // extras; results come back as broadcasts to SetRingtoneReceiver.
                        Intent intent = new Intent(Audio188659.this, SetRingtoneService.class);
						intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.AUDIO_ITEM", selectedTrack);
						intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
			    	Toast.makeText(Audio188659.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    }
			}
            else {
	            Toast.makeText(Audio188659.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else {
			Toast.makeText(Audio188659.this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * themeColor -1 takes the primary text color of the toolbar theme, when one is set;
	 * inactiveColor is the theme's secondary text color derived from it, or equals activeColor
	 * without a toolbar theme. Shuffle and repeat get the inactive tint here and are repainted by
	 * mode in the indicator methods.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
			}
		}
		else {
			activeColor = themeColor;
		}
        
		inactiveColor = activeColor;

        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.wrapTheme(this, toolbarThemeResId), activeColor);
    		}

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

		TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Moves the local current index to index and, when the adapter has an item there and the
	 * service is known, hands the list to the service and sends a play intent carrying the index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.TRACK_INDEX", index);
			startService(intent);

	        // Dropping the cached title view makes refreshPlayerControls look it up again and fill
	        // in the new now-playing text.
	        trackTitleView = null;
	        
	        // Binding with the same intent after startService connects the activity if it was not
	        // bound yet.
	        if (!serviceBound) {
				serviceStarting = true;
		    	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);                
	        }
	        else {
				refreshPlayerControls();
			}
		}
    }

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String soundName;

	    switch (ringtoneType) {
	        case RingtoneManager.TYPE_RINGTONE:
	            soundName = getString(R.string.ringtone);
	            break;
	        case RingtoneManager.TYPE_NOTIFICATION:
	            soundName = getString(R.string.notification_sound);
	            break;
	        case RingtoneManager.TYPE_ALARM:
	            soundName = getString(R.string.alarm_sound);
	            break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	    }
	    
        return soundName;
	}

	private static String getAnalyticsEventName() {
		return KEY_ANALYTICS_EVENTNAME;
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	private void setTrackTitle(String title) {
		// statusText is kept even when the title view cannot be found, so it still survives
		// recreation.
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist with folder, modes and owner, passes it to the manager through the
	 * static setCurrentPlaylist before starting the service, and sends the resource array ids to
	 * fill it. The manager saves the result and answers with PLAYLIST_EXPANDED or ERROR, which
	 * stop the refresh animation started here.
	 */
	private void startPlaylistExpansion() {
		Intent intent = new Intent(PLAYLIST_MANAGER_CLASSNAME + ".action.EXPAND", null,
				Audio188659.this.getApplicationContext(), Audio188659_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio188659/playlist_663724_341420_188659";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio188659_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio188659_track_files);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio188659_track_titles);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio188659_track_descriptions);
        intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio188659_track_types);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME",
				"Audio188659_playlist.json");
        intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and only swaps its playlist afterwards, then scrolls to
	 * the stored first row (0 when none was stored).
	 */
	private void refreshTrackList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new PlaylistAdapter(Audio188659.this, Audio188659.this, Audio188659.this, playlist,
						R.layout.audio_list_row_audio188659));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt(KEY_TRACK_NUMBER, 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (needsInitialTrackPlay && playlist != null && audioService != null) {
				boolean listMatches = playlist.isSamePlaylist(audioService.getPlaylist());

				// Play requested track, but it only matters if player is currently idle
				// or a different list is paused
				if (audioService.isStopped() || audioService.isPaused() && !listMatches) {
					playTrackAt(0);
				}

				needsInitialTrackPlay = false;
			}
		}
	}
	
	/**
	 * The stored name wins; because getString returns the OFF default when nothing is stored, the
	 * fallback chain below runs only when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
    }

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getSharedPreferences("com.gartalio.lengkap.lagu.duet.roma.irama.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as row 0.
			int trackNumber = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (trackNumber == -1) {
				trackNumber = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
            	SharedPreferences.Editor editor = settings.edit();
            	if (editor != null) {
					editor.putInt(KEY_TRACK_NUMBER, trackNumber);
					if (playlist != null) {
						// The playback state is stored by enum name and the current index as is,
						// which is -1 when there is no current track.
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
                    editor.commit();
            	}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing settings, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Audio188659.this);
		}
		else {
			return true;
		}
    }

	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
		// phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Replaces the refresh action with a progress view; before the menu exists it only records
	 * refreshPending for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			// A null action view restores the plain refresh icon.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		refreshPending = false;
	}

	/**
	 * Syncs the seek bar, time labels, title and buttons with the service; the bar is enabled only
	 * while the service plays this list.
	 */
	private void refreshPlayerControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Duration and position are read only from a prepared player; otherwise the bar
                // just goes back to 0.
                boolean trackExists = audioService.isPrepared();

				if (trackExists) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
	                    setTrackTitle(audioService.getNowPlayingText());
                    }

                    int curPosition = audioService.getPosition();
                    // -1 from the service means no position yet, shown as 0:00.
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);

						setCurrentTimeText(TimeFormatter.format(curPosition));
                    }
                    else {
                        seekBar.setProgress(0);

						setCurrentTimeText("0:00");
                    }

					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTimeText(TimeFormatter.format(totalDuration));
					}
					else {
						setTotalTimeText("0:00");
					}

                    if (audioService.isPlaying()) {
                        // The updater reposts itself each 1000 ms while the player keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags seek, and only on this list; the label follows the
							// thumb either way.
							if (fromUser && audioService != null) {
								if (isPlayingCurrentPlaylist()) {
								    audioService.seekTo(progress);
								}
								
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						public final void onStartTrackingTouch(SeekBar seekBar) {
						}

						public final void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
				
				updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
		}
    }

	/**
	 * Gives the playlist to the manager through the static field, then asks it to save under the
	 * same file name used for loading.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_CLASSNAME + ".action.SAVE", null,
				Audio188659.this, Audio188659_PlaylistManager.class);
		intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.FILENAME", "Audio188659_playlist.json");

		Audio188659_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
	/**
	 * Moves the seek bar and label to the current position and reposts itself after 1000 ms while
	 * playing; when playback stops it is not posted again.
	 */
	private Runnable progressUpdater = new Runnable() {
		    public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int curPosition = audioService.getPosition();
						if (curPosition != -1) {
							seekBar.setProgress(curPosition);
							setCurrentTimeText(TimeFormatter.format(curPosition));
						}
						else {
							seekBar.setProgress(curPosition);
							setCurrentTimeText("0:00");
						}

        					if (audioService.isPlaying()) {
        			    	    seekBar.postDelayed(progressUpdater, 1000);
        			    	}
					}
				}
		    }
		};

	// Receives state updates from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
				// Updates the controls from service broadcasts; every action is ignored while the
				// service plays another list.
				String action = intent.getAction();

				// Only react to updates for the playlist shown here
				if (isPlayingCurrentPlaylist()) {
					if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.STATE_CHANGED".equals(action)) {
							String state = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.STATE");
							intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE", 0);

							// The STATE extra holds a PlaybackState name, which valueOf turns back
							// into the enum.
							switch (AudioService.PlaybackState.valueOf(state)) {
								case Stopped:
									// Stopped rewinds the bar and label to zero and shows the play
									// button.
									if (seekBar == null) {
										seekBar = findViewById(R.id.seekbar);
									}
									if (seekBar != null) {
										seekBar.setProgress(0);
									}
									setCurrentTimeText("0:00");
									updatePlayPauseButtons(false);
									
									if (blinkTimer != null && currentTimeView != null) {
										blinkTimer.start();
										currentTimeView.setVisibility(View.VISIBLE);
									}
									
									// Don't overwrite the default title after the last track ends
									if (statusText != null
											&& !statusText.equals(getString(R.string.no_track))) {
										setTrackTitle("");
									}
									break;
								case Preparing:
									// Preparing already shows the pause button and the new title
									// before sound starts.
									if (audioService != null) {
										setTrackTitle(audioService.getNowPlayingText());
									}
									updatePlayPauseButtons(true);

									if (blinkTimer != null && currentTimeView != null) {
										blinkTimer.start();
										currentTimeView.setVisibility(View.VISIBLE);
									}

									if (seekBar != null) {
										seekBar.setProgress(0);
									}
									setCurrentTimeText("0:00");
									break;
								case Playing:
									// Playing re-reads duration and position, which also restarts
									// the one-second progress updates.
									refreshPlayerControls();
									
									updatePlayPauseButtons(true);

									if (blinkTimer != null && currentTimeView != null) {
										blinkTimer.start();
										currentTimeView.setVisibility(View.VISIBLE);
									}
									break;
								case Paused:
									updatePlayPauseButtons(false);

									if (blinkTimer != null) {
										blinkTimer.stop();
									}
									break;
								default:
									break;
							}
							
							// Redraw the playlist to reflect the change in player state
	                        RecyclerView.Adapter adapter = trackList.getAdapter();
	                        // The adapter redraws every row after each state change.
	                        if (adapter != null) {
	                            adapter.notifyDataSetChanged();
	                        }
					}
					else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.POSITION_CHANGED".equals(action)) {
							if (seekBar != null) {
								// The position extra defaults to 0 when absent.
								int seekPosition = intent.getIntExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.SEEK_POSITION", 0);
								seekBar.setProgress(seekPosition);

								setCurrentTimeText(TimeFormatter.format(seekPosition));
							}
					}
					else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
							String nowPlayingText = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.NOW_PLAYING_TEXT");

							if (nowPlayingText != null && nowPlayingText.length() != 0) {
								if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
										&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
									// Once the service has stopped, clear the title unless it shows R.string.no_track
									nowPlayingText = "";
								}
							}
							else {
								// Show R.string.no_track when there is no text
								nowPlayingText = getString(R.string.no_track);
							}

							setTrackTitle(nowPlayingText);
					}
					else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.TRACK_CHANGED".equals(action)) {
					}
					else if ("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.ERROR".equals(action)) {
							// A null error message leaves the title as it was.
							String errorMessage = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.ERROR_MESSAGE");
							if (errorMessage != null) {
								setTrackTitle(errorMessage);
							}
					}
				}
		    }
		}

	/**
	 * Registered in onStart for the two result broadcasts of the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_SET".equals(action)) {
				}
				else if ("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.ERROR".equals(action)) {
				}
		    }
		}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
				// Applies playlist manager results: a loaded or expanded list replaces the local
				// one, keeps the stored modes and is synced with the service.
				String action = intent.getAction();

				if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
						// Computed before playlist is replaced, because it compares the service's
						// list with the old local list.
						boolean serviceTakesNewList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
						Playlist.RepeatMode repeatMode = getRepeatMode();
						Playlist.ShuffleMode shuffleMode = getShuffleMode();

						Playlist updatedPlaylist = Audio188659_PlaylistManager.getCurrentPlaylist();
						if (updatedPlaylist != null) {
							playlist = updatedPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;

							syncPlaylist(playlist);

							refreshTrackList();

							updateShuffleIndicator(getShuffleMode());
							updateRepeatIndicator(getRepeatMode());

							// A loaded list is saved back at once; expanded lists are not, since
							// expansion was asked to save itself.
							savePlaylist();

							// The service takes the new object only if it held no list or the same
							// list before the swap.
							if (serviceTakesNewList) {
								audioService.setPlaylist(playlist);
								audioService.startIndex = 0;
							}

							refreshPlayerControls();

							if (audioService != null && isPlayingCurrentPlaylist()
									&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						        if (blinkTimer != null) {
									blinkTimer.stop();
								}
							}
						}
				}
				else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
						// No saved list is available, so the list is rebuilt from resources.
						startPlaylistExpansion();
				}
				else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				}
				else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						boolean serviceTakesNewList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
						Playlist.RepeatMode repeatMode = getRepeatMode();
						Playlist.ShuffleMode shuffleMode = getShuffleMode();

						Playlist updatedPlaylist = Audio188659_PlaylistManager.getCurrentPlaylist();
						if (updatedPlaylist != null) {
							playlist = updatedPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;

							syncPlaylist(playlist);

							refreshTrackList();

							updateShuffleIndicator(getShuffleMode());
							updateRepeatIndicator(getRepeatMode());

							if (serviceTakesNewList) {
								audioService.setPlaylist(playlist);
								audioService.startIndex = 0;
							}
						}

						// The animation stops even when the manager returned no playlist.
						stopRefreshAnimation();
				}
				else if ("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.broadcast.ERROR".equals(action)) {
						String status = intent.getStringExtra("com.gartalio.lengkap.lagu.duet.roma.irama.PlaylistManager.extra.STATUS");

						if (status != null) {
							// Only ERROR_EXPANDING stops the animation; other statuses are
							// ignored.
							PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
							switch (playlistStatus) {
								case ERROR_EXPANDING:
									stopRefreshAnimation();
									break;
								default:
									break;
							}
						}
				}
		    }
		}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
 		    }
		}

	/**
	 * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and each
	 * item id carries the row position, which onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				// Track info is offered only when an item exists at the position.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs phone hardware as well as its flag.
			if (ringtoneMenuEnabled && hasCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio188659_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with permission granted and a request still
		// pending, it continues with the storage step; otherwise the request is dropped.
		if (requestCode == REQ_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemPosition != -1) {
					requestStoragePermissionForSound(pendingRequestCode, pendingItemPosition);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		}
		
		// The superclass still sees every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
		// Play hands the list to the service and starts at its current index, or 0 without a list.
		// Prev and next go through the service only while it plays this list; otherwise they only
		// move the local selection and redraw, without sound.
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
                }
            }
		    else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		        }
	        }
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio188659.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio188659.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes, with a toast for each.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		
		// The item id is the row position set in onCreateTrackMenu; -1 and unknown groups go to
		// the superclass.
		int position = item.getItemId();
		if (position != -1) {
		    switch (item.getGroupId()) {
		        case 1: // Ringtone
					if (ringtoneMenuEnabled) {
			        	// Sound entries get write-settings permission first where it is missing,
			        	// then the storage permission.
			        	if (canWriteSettings()) {
							requestStoragePermissionForSound(PERMISSION_REQ_RINGTONE, position);
			        	}
			        	else {
			        		requestWriteSettingsPermission(PERMISSION_REQ_RINGTONE, position);
						}
					}
		            break;
		        case 2: // Notification sound
					if (notificationMenuEnabled) {
			        	if (canWriteSettings()) {
							requestStoragePermissionForSound(PERMISSION_REQ_NOTIFICATION_SOUND, position);
			        	}
			        	else {
			        		requestWriteSettingsPermission(PERMISSION_REQ_NOTIFICATION_SOUND, position);
						}
					}
		            break;
		        case 3: // Alarm sound
					if (alarmMenuEnabled) {
			        	if (canWriteSettings()) {
							requestStoragePermissionForSound(PERMISSION_REQ_ALARM_SOUND, position);
			        	}
			        	else {
		                    requestWriteSettingsPermission(PERMISSION_REQ_ALARM_SOUND, position);
		                }
					}
		            break;
		        case 4: // Share
					if (shareMenuEnabled) {
						Intent share = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String trackLabel = buildTrackLabel(audioItem);
								// An empty label falls back to a "listening to" text with the
								// app's name.
								if (trackLabel.length() == 0) {
									trackLabel = getString(R.string.listening_to, ActivityUtils.getAppLabel(Audio188659.this, appLabelId));
								}

								share = new Intent(android.content.Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
							}
							else {
								Toast.makeText(Audio188659.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Audio188659.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (share != null) {
						    startActivity(share);
						}
		        	}
		            break;
				case 6: // Track Info
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(position);
						if (selectedTrack != null) {
							selectedTrack.trackType.isLive();
							// Only stores the track and opens the progress dialog; onPrepareDialog
							// starts the lookup for it.
							pendingTrackInfoItem = selectedTrack;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				case 11: // Download track and play it
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(position);
						if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.trackType.isLive()) {
							// With the cache service bound, the download is asked for directly;
							// otherwise an intent starts AudioCacheService with the uri and the
							// autoplay choice.
							if (cacheService != null) {
								cacheService.downloadFile(selectedTrack.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DOWNLOAD", null,
										Audio188659.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI", selectedTrack.uri);
								intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.AUTOPLAY", true);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // Download track
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(position);
						if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.trackType.isLive()) {
							if (cacheService != null) {
								cacheService.downloadFile(selectedTrack.uri, false, false);
							}
							else {
								Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DOWNLOAD", null,
										Audio188659.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI", selectedTrack.uri);
								intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13: // Cancel track download
					if (playlist != null && cacheService != null) {
						AudioItem selectedTrack = playlist.getItem(position);
						if (selectedTrack != null) {
							cacheService.cancelDownload(selectedTrack.uri);
						}
					}
					break;
				case 14: // Play track
                    playTrackAt(position);

	                getAnalyticsEventName();
	                getActivityTitleForAnalytics();
                    break;
				case 15: // Play track
					playTrackAt(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // Pause
					// Pause and stop act only when the row is the service's current track of this
					// list.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17: // Stop
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18: // Reset track
					if (audioService != null && playlist != null) {
						boolean invalidatePlaylistAdapter;

						// Reset rewinds the current track and zeroes the stored cache size; for
						// other rows only the size is zeroed, and only with a bound cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(position), 0);
							}
							invalidatePlaylistAdapter = true;
						}
						else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(position), 0);
							invalidatePlaylistAdapter = true;
						}
						else {
							invalidatePlaylistAdapter = false;
						}

						if (invalidatePlaylistAdapter) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete cache
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(position);
						if (selectedTrack != null) {
							// Without a bound cache service, deletion is asked for with an intent
							// instead.
							if (cacheService != null) {
								cacheService.deleteCachedFile(selectedTrack.uri);
							}
							else {
								Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.AudioCache.action.DELETE", null,
										Audio188659.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.FROM_URI", selectedTrack.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			
			// Each handled group ends here; the default case has already returned.
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio188659_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			// The controls layout replaces the stub; if inflation gives nothing the stub is
			// hidden.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(android.view.View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(Audio188659.this);
		}
		
		pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Audio188659.this);
		}
		
		ImageButton prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(Audio188659.this);
		}

		ImageButton next = findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(Audio188659.this);
		}

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(Audio188659.this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(Audio188659.this);
        }

		// setHasFixedSize tells the RecyclerView that content changes do not change its own size.
		trackList = findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = ActivityUtils.getAppLabelId(this);
		}

		boolean restoredFromSaved = false;

		// Restores the info dialog, lookup and refresh state saved by onSaveInstanceState; a
		// pending lookup marks the start as restored.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoredFromSaved = true;
            }

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsInitialTrackPlay = false;

		// While the manager is already loading, its broadcast will deliver the list, so only the
		// flags and the animation are set here.
		if (!Audio188659_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio188659_track_types,
					R.array.Audio188659_track_files);

            if (playlistExpandable) {
				needRefreshAction = true;

				long maxAgeMS = 0;
				// A normal start accepts a saved list up to one day old; with the info dialog or a
				// pending lookup restored, 0 is passed instead.
				if (!showingTrackInfo && !restoredFromSaved) {
					maxAgeMS = 24 * 60 * 60 * 1000;
				}

				startPlaylistLoad(maxAgeMS);
			}
			else {
				// Lists that need no expansion are built straight from the resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio188659/playlist_663724_341420_188659";
				Playlist.PlaylistExpander resourcePlaylist = expander
						.addTracks(this, R.array.Audio188659_track_files, R.array.Audio188659_track_titles,
								R.array.Audio188659_track_descriptions, R.array.Audio188659_track_types);

				resourcePlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
				resourcePlaylist.shuffleMode = getShuffleMode();
				resourcePlaylist.repeatMode = getRepeatMode();
				resourcePlaylist.ownerClassName = getClass().getName();
				playlist = resourcePlaylist.build();

				refreshTrackList();
			}
		}
		else {
			// After recreation the flags came from the bundle, so they are computed only on a
			// fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio188659_track_types, R.array.Audio188659_track_files);
			}

			if (Audio188659_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Allow volume adjustments even when not playing a sound
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, bannerAdLayout);

		// Remember the current screen rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Rotation is read once here.
			lastRotationValue = display.getRotation();
		}

		// -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies swatch
		// colors.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// The info dialog only clears showingTrackInfo on OK or cancel; cancelling the progress
		// dialog also cancels the running lookup and removes the dialog so it is built fresh next
		// time.
		switch (id) {
			case DIALOG_TRACK_INFO: // Track Info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(Audio188659.this)
						.setTitle(R.string.info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When visible, the share item is always shown as an action with its icon; otherwise it is
		// removed.
		if (shareMenuVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists, and an animation asked for before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A lookup still running is cancelled so its callback does not touch the destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
		    case R.id.share: {
			        // The shared text comes from the prepared player's now-playing text plus
			        // display URL, or else from the list's current item, and finally from the app
			        // name.
			        String trackLabel = "";
			        
			        if (audioService != null && audioService.isPrepared()) {
			        	String trackName = audioService.getNowPlayingText();
			        	if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
			        		trackLabel = getString(R.string.listening_to, trackName);
			        	}

						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null && currentAudioItem.hasDisplayUrl()) {
							if (trackLabel.length() > 0) {
								trackLabel += " ";
							}

							trackLabel += currentAudioItem.uri;
						}
			        }
			        else if (playlist != null && playlist.getCurrentIndex() != -1) {
						trackLabel = buildTrackLabel(playlist.getCurrentItem());
			        }
			        
			        if (trackLabel.length() == 0) {
			        	trackLabel = getString(R.string.listening_to, ActivityUtils.getAppLabel(Audio188659.this, appLabelId));
			        }

			        Intent share = new Intent(android.content.Intent.ACTION_SEND);
			        share.setType("text/plain");
			        share.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
                    startActivity(share);
				}
                break;
            case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
                break;
			case R.id.refresh: {
					// The scroll position is saved before expansion replaces the list, so
					// refreshTrackList can restore it.
					saveListPosition();

					startPlaylistExpansion();

	                getAnalyticsEventName();
	                getActivityTitleForAnalytics();
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Shuffle choices return unhandled after the change, so the superclass also sees
				// them; repeat choices do so only without a playlist.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
                break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
                break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
        	default:
        		handled = false;
        		break;
    	}

    	return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
		super.onPause();

        // List position and playback state are stored each time the screen leaves the foreground.
        saveListPosition();

		retainingInstance = false;
    }
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// The info dialog is filled on every showing; each section's heading, divider and text
		// appear only when its string is non-empty.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
    						artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
						    albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
						    yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so that it runs after the new text has been
								// laid out.
								scrollView.post(new Runnable() {
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS) {
    		// Starts the lookup for the pending track: live streams fetch stream metadata unless
    		// their uri already gave none, asset tracks open their file descriptor, and other
    		// tracks are read from their uri.
    		final AudioItem item = pendingTrackInfoItem;
    		if (item != null) {
    			boolean live = item.trackType.isLive();
				if (live) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.ResultCallback() {
							public final boolean isDummy() {
								return false;
							}

							public final void onCancelled() {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_PROGRESS);
							}

							public final void onMetadata(TrackMetadata trackMetaData) {
								showTrackInfo(item, trackMetaData);
							}
						});
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					}
					else {
						// A stream that already gave no metadata is shown at once with empty
						// metadata.
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						public final boolean isDummy() {
							return false;
						}

						public final void onCancelled() {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}

						// The dialog is shown with empty metadata, so its text comes from the item
						// alone.
						public final void onTrackInfo(TrackInfo trackInfo) {
							showTrackInfo(item, TrackMetadata.empty());
						}
					};
					boolean asset = item.isAsset();
					if (asset) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String path = item.uri;
							// Asset paths are joined with the playlist folder, for example folder
							// "F" and uri "a.mp3" give "F/a.mp3".
							String folder = playlist != null ? playlist.folder : "Audio188659/playlist_663724_341420_188659";
							// Asset paths are relative to the playlist folder when one is set; while
							// the list is still loading, to the screen's own folder.
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e) {
							e.printStackTrace();

							// A failed open ends the lookup, then the progress dialog is closed
							// and an error toast is posted.
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(DIALOG_PROGRESS); Toast.makeText(Audio188659.this, R.string.error_asset, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						FileInfoTask fileTask = new FileInfoTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
    		}
    		else if (handler != null) {
    			// Without a pending track the progress dialog is closed with an error toast.
    			handler.post(new Runnable() {
					public final void run() {
    					removeDialog(DIALOG_PROGRESS); Toast.makeText(Audio188659.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    				}
    			});
    		}
		}
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entry that matches the stored shuffle mode.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int viewId = R.id.repeat_mode_off;

				// Any repeat mode other than the three known ones checks the off entry.
				switch (repeatMode) {
					case OFF:
						viewId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						viewId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						viewId = R.id.repeat_mode_all;
						break;
					default:
						viewId = R.id.repeat_mode_off;
						break;
				}

				MenuItem checkedItem = subMenu.findItem(viewId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
	        case PERMISSION_REQ_RINGTONE: {
	            // Each code sets the sound for the stored position only if the first result is a
	            // grant.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
	            }
                break;
            }
            case PERMISSION_REQ_NOTIFICATION_SOUND: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
	            }
                break;
            }
            case PERMISSION_REQ_ALARM_SOUND: {
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

		// Cleared after every result, granted or not, including codes handed to the superclass.
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on restart: an EXPANDED status repeats the
		// expansion, and a SAVED status reloads the saved file with a one-day age limit.
		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Audio188659_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpansion();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    	}
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise
		// trackInfoScrollY is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);

        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The START action intent only binds; BIND_AUTO_CREATE creates the service if needed, and
		// the connection callback fills audioService later.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

		    Intent intent = new Intent("com.gartalio.lengkap.lagu.duet.roma.irama.audio.action.START", null,
		    		this, AudioService.class);
		    intent.putExtra("com.gartalio.lengkap.lagu.duet.roma.irama.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
		    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if it is not registered yet, and onStop unregisters it
		// and clears the field.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.STATE_CHANGED");
			filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.POSITION_CHANGED");
	        filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.TRACK_CHANGED");
	        filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
        }

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	            registerReceiver(ringtoneReceiver, filter);
	        }
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.gartalio.lengkap.lagu.duet.roma.irama.Audio188659.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
		    	registerReceiver(playlistReceiver, filter);
            }
	    }

		// The service may still be connecting here, in which case the seek bar stays disabled
		// until onServiceConnected refreshes it.
		refreshPlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving it.
		if (playlistExpandable && !Audio188659_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbinds also while a connection is still pending, so no callback arrives after the
		// activity stops.
		if (serviceBound || serviceStarting) {
	        unbindService(audioServiceConnection);
	        serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
	    	unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
	        unregisterReceiver(playlistReceiver);
	        playlistReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
        
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantSwatch, int primarySwatch) {
		// -1 means no vibrant swatch, so the controls keep their background.
		if (vibrantSwatch != -1) {
			toolbarColor = vibrantSwatch;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

        // A primarySwatch of -1 falls back to the toolbar theme colors in applyThemeColors.
        applyThemeColors(primarySwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
